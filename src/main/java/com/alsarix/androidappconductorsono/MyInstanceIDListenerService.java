package com.alsarix.androidappconductorsono;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Sends a new registration token to the server whenever it changes.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService
{
    private static final String TAG = "";

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Runs synchronously and the result is discarded, so a failed send is not retried here.
        sendRegistrationToServer(refreshedToken);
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
            // The server identifies this device as a vehicle by its id.
            dato.put("Clave", "YOUR_SERVER_KEY");
            dato.put("IdGCM", regId);
            dato.put("Id", config.getIdVehiculo());
            dato.put("Tipo", "Vehiculo");

            //Agregamos los datos del Objeto JSON a la conexion
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the JSON body must be ASCII.
            wr.writeBytes(dato.toString());
            wr.flush();
            wr.close();

            // Obtago la respuesta del servidor Web
            InputStream is = new BufferedInputStream(connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String linea;
            StringBuilder respStr = new StringBuilder();
            // Reads to end of stream. A body that is not JSON throws and leaves the result false.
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
                // Only the presence of an "OK" key is checked.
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
