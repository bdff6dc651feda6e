/*
 * Signs a driver in and opens the trip screen. A button handler checks for a network and that
 * user, password and plate are filled in, then hands a URL-encoded JSON request to the inner
 * Webservice task, which posts it to the configured server. The task's background step parses the
 * reply and publishes either the session values or an error text; the progress callback copies
 * them into the activity's fields. The post-execute step shows the message and, on success, saves
 * those fields to a private file and to the Config application object before opening Navegando.
 * inicializaUI builds the screen, and runs again after a landscape change when the horizontal
 * preference forces it.
 */
package com.alsarix.androidappconductorsono;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Login extends AppCompatActivity {

    /**
     * Progress dialog created in onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog procesar;
    /**
     * Text shown after the request: the server's OK or error value, or the generic error string.
     */
    String mensaje;
    /**
     * Session values filled by onProgressUpdate from a successful reply and read by onPostExecute;
     * they keep their defaults when the reply is an error.
     */
    int idSesion;
    int idConductor;
    int idVehiculo;
    double bajada;
    double ficha;
    int metros;
    double costotiempo;
    String apellido;
    String nombre;
    String patente;
    String nroRegistro;

    /**
     * True between onPause and the next inicializaUI, so configuration changes arriving in the
     * background do not rebuild the screen.
     */
    boolean paused = false;


    /**
     * Returns true only when an active network exists and is connected or still connecting, so a
     * network that is still connecting passes here and a failed request is handled by Webservice's
     * catch block.
     */
    public boolean conexionInternet() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Returns "vacio" if any of the three strings is empty and "ok" otherwise; whitespace-only
     * input counts as filled. Callers must pass non-null strings, as equals is called on each.
     */
    private String validar(String usuario,String contrasena,String patente)
    {
        if (usuario.equals("") || contrasena.equals("") || patente.equals("")) return "vacio";
        return "ok";
    }


    /**
     * Builds, without showing, a two-button confirmation; the positive button removes the
     * notification with id 1 and finishes this activity, the negative one only closes the dialog.
     */
    public Dialog crearDialogoVolver() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_confirmacion_cancelarviaje_tit));
        builder.setMessage(getString(R.string.dialog_finish_trip_message));
        builder.setPositiveButton(getString(R.string.dialog_finish_trip_quit),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Log.i("DialogosRA", "Confirmación Aceptada.");
                        NotificationManager nManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
                        nManager.cancel(1);
                        finish();
                        dialog.cancel();
                    }
                }
        );
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Log.i("DialogosRA", "Confirmación Cancelada.");
                        dialog.cancel();
                    }
                }
        );
        return builder.create();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            Dialog volver = crearDialogoVolver();
            volver.show();
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the screen only in the foreground and only for landscape, which completes the
        // landscape request made in inicializaUI when it skipped the layout.
        if (!paused && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            inicializaUI();
        }
    }

    private void inicializaUI() {
        paused = false;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // With the horizontal preference on and a portrait request in place, only landscape is
        // requested and the layout is skipped; the resulting change calls inicializaUI again
        // through onConfigurationChanged, which then takes the else branch because the request is
        // no longer portrait.
        if (pref.getBoolean("horizontal", false) &&
            this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            // The full-screen flag hides the status bar before the layout is set.
            if (pref.getBoolean("fullscreen", false)) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            setContentView(R.layout.activity_login);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.mipmap.ic_launcher);

            // Guardo en preferences el token pero en blanco
            SharedPreferences prefs = getSharedPreferences(RegistrationIntentService.NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // An empty registration id is written on every screen build, clearing any id stored
            // earlier under this key before the driver signs in.
            editor.putString(RegistrationIntentService.PROPERTY_REG_ID, "");
            editor.apply();

            Button btnIngresar = (Button)findViewById(R.id.BtnIngresar);
            btnIngresar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a connection only a toast is shown and no request is built.
                    if (!conexionInternet()) {
                        Toast.makeText(Login.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                    }
                    else {
                        TextView textUsuario = (TextView) findViewById(R.id.TextUsuario);
                        TextView textContrasena = (TextView) findViewById(R.id.TextContrasena);
                        TextView textPatente = (TextView) findViewById(R.id.TextPatente);

                        // Each field is checked for emptiness before any request is built; the
                        // same three views are read again below for the request.
                        String validacion = validar(textUsuario.getText().toString(), textContrasena.getText().toString(), textPatente.getText().toString());
                        if (validacion.equals("vacio")) {
                            Toast.makeText(Login.this, getString(R.string.ingrese_param_pass), Toast.LENGTH_LONG).show();
                        } else if (validacion.equals("patente")) {
                            Toast.makeText(Login.this, getString(R.string.check_patente), Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                JSONObject dato = new JSONObject();
                                dato.put("Clave", "YOUR_SERVICE_KEY");
                                // Values are URL-encoded in ISO-8859-1 before going into the JSON,
                                // so a plate such as "ABC 123" is sent as "ABC+123".
                                dato.put("Usuario", URLEncoder.encode(textUsuario.getText().toString(), "ISO-8859-1"));
                                dato.put("Contrasena", URLEncoder.encode(textContrasena.getText().toString(), "ISO-8859-1"));
                                dato.put("Patente", URLEncoder.encode(textPatente.getText().toString(), "ISO-8859-1"));

                                // A new task instance is created per click, as an AsyncTask can be
                                // executed only once.
                                Webservice registro = new Webservice();
                                registro.execute(dato);

                            } catch (Exception ex) {
                                // Encoding or JSON failures are logged and reported with the
                                // generic error toast, and no task is started.
                                Log.e("JSON", "Error!", ex);
                                Toast.makeText(Login.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All view setup lives in inicializaUI so it can be rerun after a landscape change.
        inicializaUI();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }


    /**
     * Runs the login request off the main thread; the Boolean result tells onPostExecute whether
     * the server accepted the login, and the String progress values carry the message and session
     * data to the UI thread.
     */
    private class Webservice extends AsyncTask<JSONObject,String,Boolean> {

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            try {
                // The base URL comes from the application object; if it is not a Config the cast
                // throws and the catch block reports the generic error.
                Config config = (Config) getApplicationContext();
                URL url = new URL(config.getURL()+"/conductor/login/ingresar.php");
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                // Connect and read each wait up to 40000 ms, that is 40 seconds, before a timeout
                // exception reaches the catch block.
                connection.setConnectTimeout(40000);
                connection.setReadTimeout(40000);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                // writeBytes keeps only the low byte of each char; the user values were already
                // URL-encoded, which keeps them in the ASCII range.
                wr.writeBytes(params[0].toString());
                wr.flush();
                wr.close();

                InputStream is = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                String line;
                StringBuilder respStr = new StringBuilder();
                while((line = reader.readLine())!=null) {
                    // Lines are rejoined with "\n"; the trailing newline does not stop the JSON
                    // parse below.
                    respStr.append(line + "\n");
                }
                reader.close();
                connection.disconnect();
                Log.e("LOGIN", respStr.toString());

                JSONObject respJSON = new JSONObject(respStr.toString());
                // Success is signalled only by the presence of an "OK" key; its value becomes the
                // message shown to the user.
                boolean ok = respJSON.has("OK");
                if (ok) {
                    // Publico los datos de la sesion
                    publishProgress(    respJSON.getString("OK"),
                                        respJSON.getString("conductor_id"),
                                        respJSON.getString("vehiculo_id"),
                                        respJSON.getString("historial_id"),
                                        respJSON.getString("bajada"),
                                        respJSON.getString("ficha"),
                                        respJSON.getString("metros"),
                                        respJSON.getString("apellido"),
                                        respJSON.getString("nombre"),
                                        respJSON.getString("patente"),
                                        respJSON.getString("nroRegistro"),
                                        respJSON.getString("costotiempo"));
                    // publishProgress is delivered on the main thread before the result, so
                    // onPostExecute sees the fields already set by onProgressUpdate.
                    return true;
                } else {
                    // Publico para mostrar mensaje error
                    publishProgress(respJSON.getString("error"));
                    return false;
                }

            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                // Any failure, such as a missing key, bad JSON or a timeout, publishes only the
                // generic error text, so the session fields stay unchanged and false is returned
                // below.
                publishProgress(getString(R.string.error));
            }
            return false;
        }

        /**
         * A single value is a message only, while twelve values are, in order, message, driver id,
         * vehicle id, session id, bajada, ficha, metros, surname, name, plate, registration number
         * and costotiempo.
         */
        protected void onProgressUpdate(String... values)
        {
            mensaje = values[0];
            if (values.length>1) {
                idConductor = Integer.valueOf(values[1]);
                idVehiculo = Integer.valueOf(values[2]);
                // Index 3 holds the reply's historial_id, which is stored as idSesion.
                idSesion = Integer.valueOf(values[3]);
                bajada = Double.valueOf(values[4]);
                ficha = Double.valueOf(values[5]);
                metros = Integer.valueOf(values[6]);
                apellido = values[7];
                nombre = values[8];
                patente = values[9];
                nroRegistro = values[10];
                costotiempo = Double.valueOf(values[11]);
            }
        }

        protected void onPreExecute()
        {
            // Indeterminate dialog shown before the request; onPostExecute dismisses it for both
            // outcomes.
            procesar = ProgressDialog.show(Login.this, getString(R.string.procesando), getString(R.string.espere), true);
        }

        protected void onPostExecute(Boolean result)
        {
            procesar.dismiss();
            try
            {
                // The message is URL-decoded as ISO-8859-1, so "a+b" shows as "a b"; text with a
                // malformed percent sequence throws and is shown undecoded.
                Toast.makeText(Login.this, URLDecoder.decode(mensaje,"ISO-8859-1"), Toast.LENGTH_LONG).show();
            } catch (UnsupportedEncodingException | IllegalArgumentException e)
            {
                Toast.makeText(Login.this, mensaje, Toast.LENGTH_LONG).show();
            }
            if (result) {
                try {
                    // The session values are saved as one JSON object in the private file
                    // datos_sesion.txt, replacing any earlier contents; a write failure is only
                    // logged and login still proceeds.
                    JSONObject memInterna = new JSONObject();
                    memInterna.put("IdVehiculo", idVehiculo);
                    memInterna.put("IdConductor", idConductor);
                    memInterna.put("IdSesion", idSesion);
                    memInterna.put("Bajada", bajada);
                    memInterna.put("Ficha", ficha);
                    memInterna.put("Metros", metros);
                    memInterna.put("CostoTiempo", costotiempo);
                    memInterna.put("Patente", patente);
                    memInterna.put("NroRegistro", nroRegistro);
                    memInterna.put("Apellido", apellido);
                    memInterna.put("Nombre", nombre);

                    OutputStreamWriter fout;
                    fout = new OutputStreamWriter(openFileOutput("datos_sesion.txt", Context.MODE_PRIVATE));
                    fout.write(memInterna.toString());
                    fout.close();

                } catch (Exception ex) {
                    Log.e("Ficheros", "Error al escribir fichero a memoria interna");
                }

                Config config = (Config)getApplicationContext();
                // The same values are copied into the Config application object, so they are also
                // held in memory.
                config.setIdConductor(idConductor);
                config.setIdVehiculo(idVehiculo);
                config.setIdSesion(idSesion);
                config.setBajada(bajada);
                config.setFicha(ficha);
                config.setMetros(metros);
                config.setCostoTiempo(costotiempo);
                config.setPatente(patente);
                config.setNroRegistro(nroRegistro);
                config.setApellido(apellido);
                config.setNombre(nombre);

                Intent intent = new Intent(Login.this, Navegando.class);
                startActivity(intent);
                // finish removes this screen from the back stack, so back from Navegando does not
                // return to the login form.
                finish();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
