package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** Jobs 9 (trip offer by push) and 10 (pushed message on the three trip screens). */
public class OfertaTest extends Anfitrion {
    static final String VIAJE_501 = "{\"IdViaje\":501,\"Observaciones\":\"Pasajera con valijas, tocar bocina\","
            + "\"IdCercanos\":\"1,4\",\"IdGCMCercanos\":\"gcm-vehiculo-1,gcm-vehiculo-4\","
            + "\"IdGCMPasajero\":\"gcm-pasajero-501\"}";

    static String texto(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The last dialog shown by screen a (finished screens are not destroyed here, so their receivers still answer). */
    static Dialog dialogoDe(Activity a) {
        List<Dialog> l = ShadowDialog.getShownDialogs();
        for (int i = l.size() - 1; i >= 0; i--) {
            Context c = l.get(i).getContext();
            while (c != a && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (c == a) return l.get(i);
        }
        throw new AssertionError("sin dialogo de " + a);
    }

    /** Navegando with a fix at Colon 150, the offer of trip 501 pushed and accepted: the pick-up screen. */
    static RecogerPasajero recoger(Anfitrion t) {
        Navegando n = t.entrar();
        t.posicion(-34.5600, -59.1150);
        t.push("NuevoViaje", VIAJE_501);
        dialogoDe(n).findViewById(R.id.BtnAceptarViaje).performClick();
        return t.siguiente(RecogerPasajero.class);
    }

    /** Confirms the last AlertDialog of screen a. */
    static void si(Activity a) {
        ((AlertDialog) dialogoDe(a)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The offer: observations and countdown; Aceptar takes the trip and opens the pick-up. */
    @Test
    public void aceptarOferta() throws Exception {
        Navegando n = entrar();
        push("NuevoViaje", VIAJE_501);
        Dialog oferta = dialogoDe(n);
        assertTrue(oferta.isShowing());
        assertEquals("Pasajera con valijas, tocar bocina", texto(oferta, R.id.textObservaciones));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int quedan = Integer.parseInt(texto(oferta, R.id.textSegundos));
        assertTrue("" + quedan, quedan >= 10 && quedan <= 12);

        oferta.findViewById(R.id.BtnAceptarViaje).performClick();
        RecogerPasajero r = siguiente(RecogerPasajero.class);
        assertEquals("San Mart\u00edn 250", ((TextView) r.findViewById(R.id.dirOrigen)).getText().toString());
        assertEquals("Mitre 950", ((TextView) r.findViewById(R.id.dirDestino)).getText().toString());
        assertEquals("aceptado", Servidor.buscar("viajes", 501).getString("estado"));
        assertFalse(oferta.isShowing());
    }

    /** Delegar hands the trip to the next nearby vehicle (4 after 1). */
    @Test
    public void delegarOferta() throws Exception {
        Navegando n = entrar();
        push("NuevoViaje", VIAJE_501);
        Dialog oferta = dialogoDe(n);
        oferta.findViewById(R.id.BtnDelegarViaje).performClick();
        esperar(() -> !oferta.isShowing());
        assertEquals("4", Servidor.ultima("delegar_viaje.php").getString("IdVehiculoCerca"));
        assertEquals(4, Servidor.buscar("viajes", 501).getInt("vehiculo"));
        assertEquals("esperando", Servidor.buscar("viajes", 501).getString("estado"));
        assertFalse(n.isFinishing());
    }

    /** The offer closes when its 15 s run out, and when the passenger cancels it. */
    @Test
    public void ofertaSeCierra() throws Exception {
        Navegando n = entrar();
        push("NuevoViaje", VIAJE_501);
        Dialog oferta = dialogoDe(n);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(oferta.isShowing());

        push("NuevoViaje", VIAJE_501);
        Dialog otra = dialogoDe(n);
        assertTrue(otra != oferta && otra.isShowing());
        push("ViajeCanceladoPasajero", "");
        assertFalse(otra.isShowing());
        assertEquals(app.getString(R.string.cancel_pasajero), ShadowToast.getTextOfLatestToast());
        assertEquals(null, Servidor.ultima("aceptar_viaje.php"));
    }

    /** Job 10: a pushed NuevoMensaje shows its text on Navegando, RecogerPasajero and LlevarPasajero. */
    @Test
    public void mensajeEnLasTresPantallas() throws Exception {
        Navegando n = entrar();
        push("NuevoMensaje", "Pase por la central");
        assertEquals("Pase por la central", texto(dialogoDe(n), R.id.textoMje));

        push("NuevoViaje", VIAJE_501);
        dialogoDe(n).findViewById(R.id.BtnAceptarViaje).performClick();
        RecogerPasajero r = siguiente(RecogerPasajero.class);
        push("NuevoMensaje", "Corte en Mitre");
        assertEquals("Corte en Mitre", texto(dialogoDe(r), R.id.textoMje));

        r.findViewById(R.id.BtnComenzarViaje).performClick();
        si(r);
        LlevarPasajero l = siguiente(LlevarPasajero.class);
        push("NuevoMensaje", "Tr%E1nsito lento");
        assertEquals("Tr\u00e1nsito lento", texto(dialogoDe(l), R.id.textoMje));
    }
}
