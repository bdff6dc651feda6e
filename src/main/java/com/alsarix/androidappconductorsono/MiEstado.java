/*
 * Lets the driver switch between available and not available, and raises a panic alert from the
 * volume keys. inicializaUI builds the screen from stored preferences and from vehicle data held
 * by Config. It is called from onCreate, and again from onConfigurationChanged when a landscape
 * change arrives while the activity is not paused. The confirm button broadcasts a "GCM" action
 * titled "CambiarEstado" only when the chosen state differs from the one the screen opened with,
 * then closes. Five quick volume-key releases start the Panico task, which sends a PUT to the
 * server and vibrates on success. Back and the toolbar icon return to Navegando, carrying the
 * not-available extra when it is set.
 */
package com.alsarix.androidappconductorsono;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MiEstado extends AppCompatActivity
{
    /**
     * paused is true between onPause and the next onResume or inicializaUI. noDisponible is the
     * current not-available state: it is seeded from the launching intent and flipped by the
     * confirm button.
     */
    boolean paused = false, noDisponible;
    ProgressDialog procesar;
    /**
     * These are copied from the application-wide Config in inicializaUI; idVehiculo is the value
     * the panic request sends.
     */
    int idVehiculo, idConductor, metros;
    double bajada, ficha;
    /**
     * Panic key state: contadorPanico is the number of presses in the current burst and
     * tiempoPanico is the time of the last press in milliseconds, with 0 meaning no burst is
     * running.
     */
    int contadorPanico = 0;
    long tiempoPanico = 0;

    @Override
    public boolean onKeyUp(int codigo, KeyEvent evento)
    {
        // Returns false for every key, so the event is reported as not consumed here.
        switch(codigo)
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // Five presses, each within 2 seconds of the previous one, trigger the panic alert
                long tiempoActual = System.currentTimeMillis();
                if (tiempoPanico == 0)
                {
                    contadorPanico = 1;
                    tiempoPanico = tiempoActual;
                }
                else
                if(tiempoActual - tiempoPanico <= 2000)
                {
                    contadorPanico++;
                    tiempoPanico = tiempoActual;
                }
                else
                {
                    contadorPanico = 1;
                    tiempoPanico = tiempoActual;
                }

                // On the fifth press both counters are reset before the task starts, so a sixth
                // press begins a new burst instead of firing again.
                if(contadorPanico==5){
                    contadorPanico = 0;
                    tiempoPanico = 0;
                    new Panico().execute(idVehiculo);
                }

            break;
            // A Back release returns to Navegando and closes this screen. When noDisponible is
            // set, it passes the not-available string resource as both key and value.
            case KeyEvent.KEYCODE_BACK:
                Intent i = new Intent(this, Navegando.class);
                if(noDisponible) i.putExtra(getString(R.string.not_abailable), getString(R.string.not_abailable));
                startActivity(i);
                finish();
                break;
        }
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        paused = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rebuilds only for a landscape change while in the foreground. The requested orientation
        // is set to landscape first, so the portrait check in inicializaUI does not request it
        // again and the layout gets built.
        if (!paused && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            inicializaUI();
        }
    }

    private void inicializaUI()
    {

        paused = false;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // When the horizontal preference is on and the activity still asks for portrait, only
        // landscape is requested and the layout is not built here. It is built when the landscape
        // change reaches onConfigurationChanged.
        if (pref.getBoolean("horizontal", false) && this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            if(pref.getBoolean("fullscreen", false))
            {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setContentView(R.layout.activity_mi_estado);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.mipmap.ic_launcher);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The toolbar icon does the same as Back, but passes the flag through a Bundle.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Intent i = new Intent(MiEstado.this, Navegando.class);
                    Bundle b = new Bundle();
                    if(noDisponible){
                        b.putString(MiEstado.this.getString(R.string.not_abailable), MiEstado.this.getString(R.string.not_abailable));
                    }
                    i.putExtras(b);
                    startActivity(i);
                    finish();
                }
            });

            // Keeps the screen on while this activity's window is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // noDisponible is reset, then set only if the launching intent carries the
            // not-available extra. getExtras() must return a bundle for this lookup.
            noDisponible = false;
            Config config = ((Config) getApplicationContext());
            idVehiculo = config.getIdVehiculo();
            idConductor = config.getIdConductor();
            bajada = config.getBajada();
            ficha = config.getFicha();
            metros = config.getMetros();
            Bundle bundle = getIntent().getExtras();

            if(bundle.getString(getString(R.string.not_abailable))!=null){
                noDisponible = true;
            }

            // Preselects the not-available radio button so the screen shows the current state.
            if(noDisponible){
                RadioGroup grupoPos = (RadioGroup) findViewById(R.id.grupoEstado);
                grupoPos.check(R.id.RadNoDisponible);
            }

            Button btnConfirmar = (Button) findViewById(R.id.BtnConfirmar);
            btnConfirmar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                   // send becomes true only when the selection differs from noDisponible. For
                   // example, a screen opened as not available and confirmed with RadDisponible
                   // sends; confirming the same state again just closes the screen.
                   boolean send = false;
                   RadioGroup grupoPos = (RadioGroup) findViewById(R.id.grupoEstado);
                   if(grupoPos.getCheckedRadioButtonId()==R.id.RadDisponible){
                       if(noDisponible) {
                           send = true;
                           noDisponible = false;
                       }
                   }
                   else {
                       if(!noDisponible) {
                           send = true;
                           noDisponible = true;
                       }
                   }
                   if(send) {
                       Intent intent = new Intent();
                        intent.setAction("GCM");
                        intent.putExtra("titulo", "CambiarEstado");
                        // mensaje is the new availability as a boolean: true when the driver is
                        // now available, false when not available.
                        intent.putExtra("mensaje", noDisponible ? false:true );
                        sendBroadcast(intent);
                   }
                   // finish() runs whether or not anything was sent.
                   finish();
                }
            });

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        inicializaUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mi_estado, menu);
        return true;
    }

    /**
     * Background panic request. It takes the vehicle id as its only parameter and yields true only
     * when the server's JSON reply has an OK key.
     */
    private class Panico extends AsyncTask<Integer, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Integer... param)
        {
            Boolean b;
            try
            {
                int idVehiculo = param[0];

                // The server base URL comes from Config; both the socket and the connection
                // timeouts are 40 seconds.
                Config config = ((Config) getApplicationContext());
                HttpClient httpClient = new DefaultHttpClient();
                HttpPut put = new HttpPut(config.getURL() + "/conductor/navegando/panico.php");
                put.setHeader("content-type", "application/json");
                put.getParams().setParameter("http.socket.timeout", 40000);
                put.getParams().setParameter("http.connection.timeout", 40000);

                JSONObject dato = new JSONObject();
                dato.put("Clave", "YOUR_SERVER_KEY");
                dato.put("IdVehiculo", idVehiculo);

                StringEntity entity = new StringEntity(dato.toString());
                put.setEntity(entity);

                // Ejecuto y Obtengo la respuesta HTTP
                HttpResponse resp = httpClient.execute(put);
                String respStr = EntityUtils.toString(resp.getEntity());
                // The client is shut down after the body is read, so each task run uses its own
                // client.
                httpClient.getConnectionManager().shutdown();

                // Obtengo el JSON con la informacion del Servidor
                JSONObject respJSON = new JSONObject(respStr);

                // Only the presence of the OK key matters, not its value. A body that is not JSON
                // throws, lands in the catch and gives false.
                if (respJSON.has("OK")) {
                    b = true;
                } else {
                    b = false;
                }
            }
            catch(Exception ex)
            {
                Log.e("ServicioRest", "Error!", ex);
                b = false;
            }
            return b;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Vibration is the only feedback on success; a failed request gives the driver no
            // signal.
            if(result) {

                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                long milliseconds = 1000;
                v.vibrate(milliseconds);
                v.vibrate(milliseconds);
            }
        }

        @Override
        protected void onProgressUpdate(Void... valores)
        {
        }
    }
}
