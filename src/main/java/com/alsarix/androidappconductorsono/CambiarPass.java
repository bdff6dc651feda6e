/*
 * Runs a screen where the driver changes the account password, and it also listens for a panic
 * signal on the volume keys. inicializaUI builds the layout and copies the session ids from the
 * Config application object. It also wires the confirm button, which runs validar and, only when
 * that returns "ok", hands a JSON body with the old and new passwords to the GuardarDatos
 * background task. GuardarDatos shows a progress dialog, reports the server's message as a toast
 * and returns to Navegando on success. Five volume-key presses, each within two seconds of the
 * previous one, start the Panico task with the stored vehicle id.
 */
package com.alsarix.androidappconductorsono;

import android.app.ProgressDialog;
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
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CambiarPass extends AppCompatActivity {
    /**
     * Opened in GuardarDatos.onPreExecute and dismissed in its onPostExecute; it is a field so
     * both callbacks reach the same dialog.
     */
    ProgressDialog procesar;
    /**
     * Filled from Config in inicializaUI; idVehiculo is sent by the panic request and idConductor
     * by the password change.
     */
    int idVehiculo, idConductor, metros;
    double bajada, ficha;
    /**
     * contadorPanico counts consecutive volume presses; tiempoPanico holds the last counted press
     * in milliseconds, with 0 meaning no sequence is in progress.
     */
    int contadorPanico = 0;
    long tiempoPanico = 0;

    /**
     * Set by onPause and cleared by inicializaUI; while it is true, onConfigurationChanged does
     * not rebuild the screen.
     */
    boolean paused = false;

    /**
     * Returns a status string that the confirm button maps to a toast. The checks run in a fixed
     * order: "vacio" if any field is empty, "pass" if the new password fails the format rule,
     * "pass2" if the two new entries differ, otherwise "ok". Because of this order, "abc" with a
     * different repeat yields "pass", not "pass2". The old password is only checked for being
     * non-empty.
     */
    private String validar (String contrasenaAntigua, String contrasenaNueva, String contrasenaNueva2) {
        String valida = "";

        if (!contrasenaAntigua.equals("") && !contrasenaNueva.equals("") && !contrasenaNueva2.equals("")) {
            // String.matches must cover the whole string, so the new password needs at least six
            // ASCII letters or digits: "abc123" passes, while "abc12" and "abc 12" fail.
            if (contrasenaNueva.matches("[a-zA-Z0-9]{6,}"))
                if (contrasenaNueva.equals(contrasenaNueva2))
                    valida = "ok";
                else
                    valida = "pass2";
            else
                valida = "pass";
        } else {
            valida = "vacio";
        }

        return valida;
    }

    /**
     * Returns false on every path, so the key is never reported as consumed here.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // FUNCION DE BOTONES VOLUMEN
        // Maneja el panico con volumen +, volumen - o silencio
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            long nuevoTiempo = System.currentTimeMillis();

            // The first press after idle starts a new sequence with a count of 1.
            if (tiempoPanico == 0) {
                contadorPanico = 1;
                tiempoPanico = nuevoTiempo;
            } else {
                // The gap is measured from the previous press, not the first one. Five presses 1.5
                // s apart therefore trigger the panic, even though they span 6 s, while a 2.5 s
                // pause restarts the count at 1.
                if (nuevoTiempo - tiempoPanico <= 2000) {
                    contadorPanico += 1;
                    tiempoPanico = nuevoTiempo;
                } else {
                    contadorPanico = 1;
                    tiempoPanico = nuevoTiempo;
                }
            }

            // State returns to idle before the task starts, so a sixth quick press begins a fresh
            // count instead of firing again.
            if (contadorPanico == 5) {
                contadorPanico = 0;
                tiempoPanico = 0;

                // A new task object is needed for each trigger, because an AsyncTask instance can
                // only be executed once.
                new Panico().execute(idVehiculo);
            }
        }  else if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent navegando = new Intent(this, Navegando.class);
            startActivity(navegando);
            finish();
        }
        return false;
    }

    /**
     * Sends a PUT to panico.php with the app key and vehicle id as JSON. It reports true only when
     * the reply JSON contains the key "OK", and vibrates the phone in that case.
     */
    private class Panico extends AsyncTask<Integer, Void, Boolean> {
        protected void onPreExecute() {

        }

        protected void onProgressUpdate (Void... valores) {

        }

        protected Boolean doInBackground(Integer... params) {
            Boolean retorno = false;

            try {
                int idVehiculo = params[0];
                HttpResponse resp;
                // Obtiene la direccion del servidor
                Config appConductor = (Config) getApplicationContext();

                HttpClient httpClient = new DefaultHttpClient();
                // Crea el objeto put con los datos
                HttpPut put = new HttpPut(appConductor.getURL() + "/conductor/navegando/panico.php");
                put.setHeader("content-type", "application/json");
                // Socket and connection timeouts are 40 seconds here, twice the limit used for the
                // password change.
                put.getParams().setParameter("http.socket.timeout", 40000);
                put.getParams().setParameter("http.connection.timeout", 40000);
                JSONObject dato = new JSONObject();
                dato.put("Clave", "PLACEHOLDER_CLAVE_APP");
                dato.put("IdVehiculo", idVehiculo);

                StringEntity entity = new StringEntity(dato.toString());
                put.setEntity(entity);
                resp = httpClient.execute(put);
                // Obtiene datos de la respuesta
                String respStr = EntityUtils.toString(resp.getEntity());
                // Analiza respuesta
                JSONObject respJSON = new JSONObject(respStr);
                // Network failures, timeouts and non-JSON replies all end in the catch block and
                // give false, so the vibration only follows a reply with "OK".
                if (respJSON.has("OK")) // ok
                    retorno = true;
                else
                    retorno = false;

            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                retorno = false;
            }

            return retorno;
        }

        /**
         * Runs on the UI thread once doInBackground returns.
         */
        protected void onPostExecute(Boolean result) {
            if (result) {
                Vibrator vibrar = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrar.vibrate(1000);
                vibrar.vibrate(1000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Only a switch to landscape while the screen is not paused locks landscape and rebuilds the
     * layout; portrait changes fall through with no action.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (paused == false) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                inicializaUI();
            }
        }
    }

    /**
     * If the "horizontal" preference is on and portrait is currently requested, this only requests
     * landscape and builds nothing. The layout is then built on the next call, when portrait is no
     * longer requested. With the default unspecified orientation, this branch is skipped and the
     * layout is built right away.
     */
    private void inicializaUI() {
        paused = false;
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean horizontal = SP.getBoolean("horizontal", false);

        if (horizontal && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // The fullscreen flag is applied before setContentView, so the first layout pass
            // already uses the full window.
            if (SP.getBoolean("fullscreen", false)) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            setContentView(R.layout.activity_cambiar_pass);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            toolbar.setNavigationIcon(R.mipmap.ic_launcher);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent navegando = new Intent(CambiarPass.this, Navegando.class);
                    startActivity(navegando);
                    finish();
                }
            });

            // Keeps the display awake while this screen is in front.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Config appConductor = (Config) getApplicationContext();

            idVehiculo = appConductor.getIdVehiculo();
            idConductor = appConductor.getIdConductor();
            bajada = appConductor.getBajada();
            ficha = appConductor.getFicha();
            metros = appConductor.getMetros();

            Button btnConfirmar = (Button) findViewById(R.id.BtnConfirmar);
            btnConfirmar.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    // The fields are looked up on each click, so the text current at the moment of
                    // the click is validated and sent.
                    EditText textContrasenaNueva = (EditText) findViewById(R.id.TextContrasenaNueva);
                    EditText textContrasenaNueva2 = (EditText) findViewById(R.id.TextContrasenaNueva2);
                    EditText textContrasenaAntigua = (EditText) findViewById(R.id.TextContrasenaAntigua);

                    String validacion = validar(textContrasenaAntigua.getText().toString(), textContrasenaNueva.getText().toString(), textContrasenaNueva2.getText().toString());

                    if (validacion.equals("vacio")) {
                        Toast errores = Toast.makeText(CambiarPass.this, getString(R.string.ingrese_param_pass), Toast.LENGTH_LONG);
                        errores.show();
                    } else if (validacion.equals("pass")) {
                        Toast errores = Toast.makeText(CambiarPass.this, getString(R.string.verifique_password), Toast.LENGTH_LONG);
                        errores.show();
                    } else if (validacion.equals("pass2")) {
                        Toast errores = Toast.makeText(CambiarPass.this, getString(R.string.pass_no_coinciden), Toast.LENGTH_LONG);
                        errores.show();
                    } else {
                        // Both passwords are URL-encoded as ISO-8859-1 before going into the JSON.
                        // The new one passes validar only as letters and digits, so encoding
                        // leaves it unchanged. The old one may change, for example "a b" becomes
                        // "a+b".
                        JSONObject datos = new JSONObject();
                        try {
                            datos.put("Clave", "PLACEHOLDER_CLAVE_APP");
                            datos.put("IdConductor", idConductor);
                            datos.put("ContrasenaAntigua", URLEncoder.encode(textContrasenaAntigua.getText().toString(), "ISO-8859-1"));
                            datos.put("ContrasenaNueva", URLEncoder.encode(textContrasenaNueva.getText().toString(), "ISO-8859-1"));
                        } catch (Exception ex) {
                            Toast errores = Toast.makeText(CambiarPass.this, getString(R.string.error), Toast.LENGTH_LONG);
                            errores.show();
                            return;
                        }

                        // A new task is created for each confirmed click.
                        GuardarDatos datosNuevos = new GuardarDatos();
                        datosNuevos.execute(datos.toString());
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inicializaUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cambiar_pass, menu);
        return true;
    }

    /**
     * Takes the prepared JSON string, PUTs it to confirmar.php and shows whatever message the
     * server returns. It yields true only for a reply carrying "ok", which sends the user back to
     * Navegando.
     */
    private class GuardarDatos extends AsyncTask<String, String, Boolean> {
        protected void onPreExecute() {
            // Passing true makes the dialog indeterminate; it stays up until onPostExecute
            // dismisses it.
            procesar = ProgressDialog.show(CambiarPass.this, getString(R.string.procesando), getString(R.string.espere), true);
        }

        /**
         * publishProgress calls from doInBackground arrive here on the UI thread, which is where
         * the Toast is shown.
         */
        protected void onProgressUpdate(String... mensaje) {
            Toast error = Toast.makeText(CambiarPass.this, mensaje[0].toString(), Toast.LENGTH_LONG);
            error.show();
        }

        protected Boolean doInBackground(String... datos) {
            Boolean retorno = false;

            try {
                // Obtiene la direccion del servidor
                Config appConductor = (Config) getApplicationContext();
                HttpResponse resp;

                HttpClient httpClient = new DefaultHttpClient();
                // Crea el objeto put con los datos
                HttpPut put = new HttpPut(appConductor.getURL() + "/conductor/cambiar_contrasena/confirmar.php");
                put.setHeader("content-type", "application/json");
                // Timeout de lectura en milisegundos = 20 segundos
                put.getParams().setParameter("http.socket.timeout", 20000);
                // Establece timeout de conexion en milisegundos = 20 segundos
                put.getParams().setParameter("http.connection.timeout", 20000);

                // El StringEntity SOLO acepta ISO-8859-1. para otro tipo puede generar errores o caracteres ignorados
                StringEntity entity = new StringEntity(datos[0].toString());
                put.setEntity(entity);
                resp = httpClient.execute(put);

                // Obtiene datos de la respuesta
                String respStr = EntityUtils.toString(resp.getEntity());
                // Analiza respuesta
                JSONObject respJSON = new JSONObject(respStr);

                // Keys are tested in the order "contrasena", "error", "ok", and the first one
                // present supplies the toast text. A reply with none of these keys returns false
                // and shows no message.
                if (respJSON.has("contrasena")) {
                    publishProgress(respJSON.getString("contrasena"));
                    retorno = false;
                }
                else if (respJSON.has("error")) {
                    publishProgress(respJSON.getString("error"));
                    retorno = false;
                }
                else if (respJSON.has("ok")) {
                    publishProgress(respJSON.getString("ok"));
                    retorno = true;
                }
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                publishProgress(getString(R.string.verifique_password));
                retorno = false;
            }

            return retorno;
        }

        /**
         * The dialog is always dismissed; only on success does the screen switch to Navegando and
         * close.
         */
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();

            if (result) {
                Intent navegando = new Intent(CambiarPass.this, Navegando.class);
                startActivity(navegando);
                finish();
            }
        }

        protected void onCancelled () {

        }
    }
}
