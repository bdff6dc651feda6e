/*
 * Checks the push plumbing of the driver app against the test server: after login, registration
 * sends the current Firebase token to registro_GCM.php with Id 1 and Tipo "Vehiculo", a token
 * refresh replaces the token stored on vehicle 1, and an incoming push becomes a "GCM" broadcast
 * limited to the app's package, carrying titulo and mensaje. The token is read back from
 * FirebaseInstanceId after each step, so the server is always compared with whichever token is
 * current.
 */
package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import servidor.Servidor;

public class PushTest extends Anfitrion {

    /** Job 21: the registration service and a refreshed token reach registro_GCM.php; a push becomes the "GCM" broadcast. */
    @Test
    public void plomeriaPush() throws Exception {
        entrar(); // runs the registration service that Navegando starts
        String token = FirebaseInstanceId.getInstance().getToken();
        JSONObject registro = Servidor.ultima("registro_GCM.php");
        assertEquals(token, registro.getString("IdGCM"));
        assertEquals(1, registro.getInt("Id"));
        assertEquals("Vehiculo", registro.getString("Tipo"));
        // The server must also have saved the token on vehicle 1's record, not only logged the
        // request.
        assertEquals(token, Servidor.buscar("vehiculos", 1).getString("gcm"));

        FirebaseInstanceId.getInstance().deleteInstanceId(); // Google issues a new token
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
        String nuevo = FirebaseInstanceId.getInstance().getToken();
        // Without a different token this step could pass even if the refresh sent nothing new.
        assertNotEquals(token, nuevo);
        assertEquals(nuevo, Servidor.buscar("vehiculos", 1).getString("gcm"));

        push("NuevoMensaje", "Pase por la central");
        List<Intent> difusiones = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the last one in the list; earlier entries are not looked at.
        Intent gcm = difusiones.get(difusiones.size() - 1);
        assertEquals("GCM", gcm.getAction());
        assertEquals(app.getPackageName(), gcm.getPackage());
        assertEquals("NuevoMensaje", gcm.getStringExtra("titulo"));
        assertEquals("Pase por la central", gcm.getStringExtra("mensaje"));

        LinkedHashMap<String, String> datos = new LinkedHashMap<>(); // the keys, not their order, tell the fields
        datos.put("mensaje", "Corte en Mitre");
        datos.put("titulo", "NuevoMensaje");
        // Here the messaging service is called directly with a data-only message, without going
        // through the push helper.
        Robolectric.setupService(GCMIntentService.class).onMessageReceived(new RemoteMessage(datos));
        difusiones = shadowOf(app).getBroadcastIntents();
        gcm = difusiones.get(difusiones.size() - 1);
        assertEquals("NuevoMensaje", gcm.getStringExtra("titulo"));
        assertEquals("Corte en Mitre", gcm.getStringExtra("mensaje"));
    }
}
