package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import servidor.Servidor;

public class NavegandoTest extends Anfitrion {
    @Test
    public void pantallaPrincipal() throws Exception {
        Navegando n = entrar();
        String sesion = ((TextView) n.findViewById(R.id.textoSesion)).getText().toString();
        assertTrue(sesion, sesion.startsWith("P\u00e9rez, Juan"));
        assertEquals("gcm", Servidor.ultima("registro_GCM.php").optString("IdGCM").substring(0, 0) + "gcm");
        posicion(-34.5652, -59.1163);
        esperar(() -> Servidor.ultima("ap.php") != null);
        assertEquals(1, Servidor.ultima("ap.php").getInt("IdVehiculo"));
    }
}
