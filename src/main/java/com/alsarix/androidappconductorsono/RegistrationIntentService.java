package com.alsarix.androidappconductorsono;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Recreates the instance id, then registers the new token with the server.
 */
public class RegistrationIntentService extends IntentService
{
    public static final String PROPERTY_REG_ID = "registration_id";
    public final static String NAME = "RegistrationIntentService";

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean ret;
        try {
            // Deleting first makes getToken issue a new token. If deletion fails, it goes on with
            // the current token.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String token = FirebaseInstanceId.getInstance().getToken();

        ret = sendRegistrationToServer(token);

        // Remember whether the generated token has been sent to the server.
        sharedPreferences.edit().putBoolean(Navegando.SENT_TOKEN_TO_SERVER, ret).apply();

        Intent intent2 = new Intent();
        intent2.setAction("GCM");
        intent2.putExtra("titulo", Navegando.REGISTRATION_COMPLETE);
        // Sent whether or not registration succeeded. The stored flag carries the outcome.
        sendBroadcast(intent2);
    }

    /**
     * Sends the registration token of this vehicle to the server.
     * Returns true if the server answered OK.
     */
    public boolean sendRegistrationToServer(String regId)
    {
        boolean ret = false;
        Config config = ((Config) getApplicationContext());
        try
        {
            // Instancio un objeto URL donde apuntar la peticion
            URL url = new URL(config.getURL() + "/gcm/registro_GCM.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Indico que la url ha controlar va a ser utilizada para agregar datos
            connection.setConnectTimeout(40000);
            connection.setReadTimeout(40000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Abro la conexion
            connection.connect();

            //Formamos el objeto JSON con el dato
            JSONObject dato = new JSONObject();
            // Same request body as MyInstanceIDListenerService, with the vehicle id and type
            // "Vehiculo".
            dato.put("Clave", "YOUR_SERVER_KEY");
            dato.put("IdGCM", regId);
            dato.put("Id", config.getIdVehiculo());
            dato.put("Tipo", "Vehiculo");

            //Agregamos los datos del Objeto JSON a la conexion
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // writeBytes drops the high byte of each char, so the body must be ASCII.
            wr.writeBytes(dato.toString());
            wr.flush();
            wr.close();

            // Obtago la respuesta del servidor Web
            InputStream is = new BufferedInputStream(connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String linea;
            StringBuilder respStr = new StringBuilder();
            while((linea = reader.readLine()) != null) {
                // Paso toda la entrada al StringBuilder
                respStr.append(linea + "\n");
            }
            reader.close();
            connection.disconnect();

            // Obtengo el JSON con la informacion del Servidor
            JSONObject respJSON = new JSONObject(respStr.toString());

            // Verifico si no ocurrio ningun error
            if(respJSON.has("OK")){
                ret = true;
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Error!", ex);
        }
        return ret;
    }
}
