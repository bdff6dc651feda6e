/*
 * Tests Inicio's start-up check. The terms and session files in the app's private storage, and the
 * server's answer for the session, decide whether Inicio opens Login or Navegando, shows a debt
 * dialog, or shows a toast and closes. A session comes either from a real login through entrar or
 * from a session file written directly with sesion, which relies on a conductor, vehicle and
 * session set up in the server's data.
 */
package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import java.io.OutputStreamWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** Job 1: the splash check of Inicio. */
public class InicioTest extends Anfitrion {

    /** After a real login, the next start asks the server and opens Navegando with the tariff in Config. */
    @Test
    public void arranqueConSesion() throws Exception {
        // entrar leaves both files behind, so the next launch takes the path that asks the server.
        entrar();
        Config config = (Config) app;
        int sesion = config.getIdSesion();
        lanzar();
        Navegando n = siguiente(Navegando.class);
        // The check sends the conductor and vehicle ids read from the session file.
        JSONObject pedido = Servidor.ultima("verifica_habilitacion.php");
        assertEquals(1, pedido.getInt("IdConductor"));
        assertEquals(1, pedido.getInt("IdVehiculo"));
        // The start reuses the stored session instead of opening a new one.
        assertEquals(sesion, config.getIdSesion());
        assertEquals(10.0, config.getCostoMinuto(), 0);
        assertEquals(50.0, config.getCostoPenalidad(), 0);
        assertEquals(5.0, config.getServiceFee(), 0);
        assertEquals(150.0, config.getCostoMinimo(), 0);
        String texto = ((TextView) n.findViewById(R.id.textoSesion)).getText().toString();
        assertTrue(texto, texto.startsWith("P\u00e9rez, Juan"));
        assertFalse(n.findViewById(R.id.BtnIngresarViaje).isEnabled());
    }

    /** Terms but no session -> Login; session closed -> Login; debt -> dialog; not enabled -> toast. */
    @Test
    public void ramasDelArranque() throws Exception {
        // Terms accepted but no session file: Inicio must go to Login without asking the server.
        archivo("terminos.txt", "Acepto");
        lanzar();
        siguiente(Login.class);
        assertNull(Servidor.ultima("verifica_habilitacion.php"));

        sesion(1, 1, 100);
        // Closes session 100 in the server's data, so the check answers that the session is no
        // longer open.
        Servidor.buscar("sesiones", 100).put("abierta", false);
        lanzar();
        siguiente(Login.class);
        assertEquals(1, Servidor.ultima("verifica_habilitacion.php").getInt("IdConductor"));

        // Conductor 2 has a debt, so Inicio stays open behind a dialog.
        sesion(2, 2, 101);
        Inicio inicio = lanzar();
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog deuda = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(deuda.isShowing());
        assertEquals("Usted posee una deuda de $1500.50", shadowOf(deuda).getMessage().toString());
        // The dialog cannot be dismissed with Back.
        assertFalse(shadowOf(deuda).isCancelable());
        assertFalse(inicio.isFinishing());

        // Conductor 3 is not enabled: a toast, Inicio finishes and no screen is opened.
        sesion(3, 3, 102);
        inicio = lanzar();
        esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Conductor no habilitado. Comun\u00edquese con la central.", ShadowToast.getTextOfLatestToast());
        assertTrue(inicio.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The session file as Login writes it, for a session of the data file. */
    private void sesion(int conductor, int vehiculo, int sesion) throws Exception {
        // Same keys as the session file Login writes; only the ids point at server data, the
        // tariff values are filler.
        JSONObject s = new JSONObject().put("IdVehiculo", vehiculo).put("IdConductor", conductor)
                .put("IdSesion", sesion).put("Bajada", 120.0).put("Ficha", 12.0).put("Metros", 200)
                .put("CostoTiempo", 12.0).put("Patente", "X").put("NroRegistro", "1").put("Apellido", "A")
                .put("Nombre", "N");
        archivo("datos_sesion.txt", s.toString());
    }

    /**
     * MODE_PRIVATE replaces any existing file, so each sesion call overwrites the previous
     * session.
     */
    private void archivo(String nombre, String texto) throws Exception {
        try (OutputStreamWriter w = new OutputStreamWriter(app.openFileOutput(nombre, Context.MODE_PRIVATE))) {
            w.write(texto);
        }
    }
}
