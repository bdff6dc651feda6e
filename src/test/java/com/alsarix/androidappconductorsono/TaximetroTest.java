/*
 * Tests the trip screen LlevarPasajero and the payment screen DetallePago against the test server.
 * Every test starts with llevar, which logs in, places the driver, pushes and accepts an offer,
 * moves to the start point and confirms Comenzar, returning the running LlevarPasajero; finViaje
 * then confirms Fin viaje and waits for its progress dialog to close. Card trip 501 ends up
 * waiting for payment and is closed either by the Forzar button or by a Forzar push, cash trip 502
 * goes straight to the detail, and the last test covers a down server and what a destroyed screen
 * leaves registered.
 */
package com.alsarix.androidappconductorsono;

import static com.alsarix.androidappconductorsono.OfertaTest.dialogoDe;
import static com.alsarix.androidappconductorsono.OfertaTest.si;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** Jobs 18 (taximeter, LlevarPasajero) and 19 (payment detail, DetallePago). */
public class TaximetroTest extends Anfitrion {
    /** Trip viaje (501 by card, 502 cash) offered at Colon 150, accepted, the driver at the origin, started. */
    private LlevarPasajero llevar(int viaje, double lat, double lng) {
        Navegando n = entrar();
        posicion(-34.5600, -59.1150);
        // Trip ids other than 501 are made by swapping "501" in trip 501's offer text, as in
        // RecogerPasajeroTest.
        push("NuevoViaje", OfertaTest.VIAJE_501.replace("501", "" + viaje));
        dialogoDe(n).findViewById(R.id.BtnAceptarViaje).performClick();
        RecogerPasajero r = siguiente(RecogerPasajero.class);
        // This position is where the taximeter starts, since Comenzar is pressed right after it.
        posicion(lat, lng);
        r.findViewById(R.id.BtnComenzarViaje).performClick();
        si(r);
        return siguiente(LlevarPasajero.class);
    }

    /** Confirms Fin viaje and waits for the server's answer. */
    private void finViaje(LlevarPasajero l) {
        l.findViewById(R.id.BtnFinViaje).performClick();
        si(l);
        esperar(() -> !l.procesar.isShowing());
    }

    /** Waits for the dialog that says the card payment is not confirmed yet. */
    private AlertDialog esperando(LlevarPasajero l) {
        String msj = app.getString(R.string.dialog_esperando_msj);
        esperar(() -> {
            TextView t = dialogoDe(l).findViewById(android.R.id.message);
            // The dialog may be replaced or may not have its message view yet, so the check wants
            // the current dialog showing, with a non-null message equal to dialog_esperando_msj.
            return dialogoDe(l).isShowing() && t != null && msj.equals(t.getText().toString());
        });
        return (AlertDialog) dialogoDe(l);
    }

    /** Starts at the bajada; each fix: fare, distance, waiting and total; the route to the destination. */
    @Test
    public void taximetro() throws Exception {
        LlevarPasajero l = llevar(501, -34.5652, -59.1163);
        assertEquals("San Mart\u00edn 250", texto(l, R.id.dirOrigen));
        assertEquals("Mitre 950", texto(l, R.id.dirDestino));
        esperar(() -> !l.mapa.getPolylines().isEmpty());
        List<LatLng> ruta = l.mapa.getPolylines().get(0).getPoints();
        assertEquals(-34.5580, ruta.get(ruta.size() - 1).latitude, 1e-6);
        assertEquals(-59.1227, ruta.get(ruta.size() - 1).longitude, 1e-6);
        esperar(() -> Servidor.ultima("actualizar_posicion2.php") != null);
        // The first report after starting carries Costo 120, the bajada, before any distance is
        // covered.
        assertEquals(120.0, Servidor.ultima("actualizar_posicion2.php").getDouble("Costo"), 0);

        posicion(-34.5615, -59.1180);
        // From the start at -34.5652,-59.1163 to -34.5615,-59.1180 is about 440 m in a straight
        // line, shown as 439 mts; the fare goes from the 120 bajada to $ 144, waiting adds $ 12,
        // and the total is 144 + 12 = 156.
        esperar(() -> texto(l, R.id.distancia).equals("439 mts"));
        assertEquals("$ 144", texto(l, R.id.costo));
        assertEquals("$ 12", texto(l, R.id.espera));
        assertEquals("$ 156", texto(l, R.id.total));
        // A second fix at the same spot adds no distance, so only waiting grows, from $ 12 to $
        // 24, and the total becomes 144 + 24 = 168.
        posicion(-34.5615, -59.1180);
        esperar(() -> texto(l, R.id.espera).equals("$ 24"));
        assertEquals("$ 168", texto(l, R.id.total));
    }

    /** Dates "YYYY-MM-DD hh:mm" are shown as dd/mm/yyyy hh:mm. */
    private static String fecha(String f) {
        // Takes the day from characters 8 and 9, the month from 5 and 6, the year from 0 to 3,
        // then everything from index 10 on, the space and time, unchanged; a string shorter than
        // ten characters throws.
        return f.substring(8, 10) + "/" + f.substring(5, 7) + "/" + f.substring(0, 4) + f.substring(10);
    }

    /** Card trip: 1003 waits; Reintentar asks again; Forzar charges; the payment detail; Confirmar. */
    @Test
    public void finConTarjeta() throws Exception {
        LlevarPasajero l = llevar(501, -34.5652, -59.1163);
        esperar(() -> Servidor.ultima("actualizar_posicion2.php") != null);
        finViaje(l);
        // Fin viaje on a card trip leaves it esperando_pago on the server and shows the waiting
        // dialog instead of DetallePago.
        assertEquals("esperando_pago", Servidor.buscar("viajes", 501).getString("estado"));
        AlertDialog espera = esperando(l);
        espera.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button, Reintentar, asks for confirmation again; after si the waiting
        // dialog comes back as a new instance, which assertNotSame proves.
        si(l);
        AlertDialog otraVez = esperando(l);
        assertNotSame(espera, otraVez);
        otraVez.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        DetallePago d = siguiente(DetallePago.class);
        JSONObject viaje = Servidor.buscar("viajes", 501);
        assertEquals("finalizado", viaje.getString("estado"));
        // The positive button sent finalizar_viaje2.php with Forzar set to "Forzar"; the detail
        // then shows the server's transaction TRX-1001 and the 162.00 fare.
        assertEquals("Forzar", Servidor.ultima("finalizar_viaje2.php").getString("Forzar"));
        assertEquals("TRX-1001", texto(d, R.id.transaccion));
        assertEquals("$162.00", texto(d, R.id.total));
        assertEquals("162.00", texto(d, R.id.costo));
        assertEquals(fecha(viaje.getString("fechaIni")), texto(d, R.id.fechaini));
        assertEquals(fecha(viaje.getString("fechaFin")), texto(d, R.id.fechafin));
        assertEquals("Pago: tarjeta", texto(d, R.id.Det6));
        assertEquals(app.getString(R.string.pago_info_ok), texto(d, R.id.info));
        ImageView imagen = d.findViewById(R.id.image);
        assertEquals(R.drawable.img_success, shadowOf(imagen.getDrawable()).getCreatedFromResId());
        d.findViewById(R.id.BtnConfirmar).performClick();
        siguiente(Navegando.class);
    }

    /** While waiting for the card, the passenger's push Forzar charges with its nonce and tip. */
    @Test
    public void forzarPorPushConPropina() throws Exception {
        LlevarPasajero l = llevar(501, -34.5652, -59.1163);
        esperar(() -> Servidor.ultima("actualizar_posicion2.php") != null);
        finViaje(l);
        AlertDialog espera = esperando(l);
        push("Forzar", "{\"Nonce\":\"nonce-77\",\"Forzar\":\"\",\"Propina\":50}");
        // The push closes the waiting dialog at once, without the driver pressing anything.
        assertFalse(espera.isShowing());
        DetallePago d = siguiente(DetallePago.class);
        assertEquals("Propina: $50.00", texto(d, R.id.Det5));
        // The total is the 162.00 fare plus the 50 tip, 212.00, and the server's charge uses the
        // push's nonce for that same amount.
        assertEquals("$212.00", texto(d, R.id.total));
        JSONObject cargo = Servidor.estado().getJSONArray("cargos").getJSONObject(0);
        assertEquals("nonce-77", cargo.getString("nonce"));
        assertEquals(212.0, cargo.getDouble("monto"), 0);
    }

    /** Cash trip without destination: no route; 1002 gives the detail without transaction; back goes to Navegando. */
    @Test
    public void finEnEfectivo() throws Exception {
        LlevarPasajero l = llevar(502, -34.5640, -59.1135);
        assertEquals(app.getString(R.string.not_define), texto(l, R.id.dirDestino));
        esperar(() -> Servidor.ultima("actualizar_posicion2.php") != null);
        finViaje(l);
        DetallePago d = siguiente(DetallePago.class);
        // No route was drawn, as trip 502 has no destination.
        assertTrue(l.mapa.getPolylines().isEmpty());
        assertEquals("finalizado", Servidor.buscar("viajes", 502).getString("estado"));
        // Code 1002 brings no transaction, so the id field stays empty, the info text is
        // pago_info_error and no image is set.
        assertEquals("", texto(d, R.id.transaccion));
        assertEquals("Pago: efectivo", texto(d, R.id.Det6));
        assertEquals(app.getString(R.string.pago_info_error), texto(d, R.id.info));
        assertNull(((ImageView) d.findViewById(R.id.image)).getDrawable());
        // Unlike on LlevarPasajero, back on DetallePago leaves for Navegando.
        d.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        siguiente(Navegando.class);
    }

    /** Back only warns; the menu sends a predefined message; the passenger's cancellation returns to Navegando. */
    @Test
    public void atrasMensajeYCancelacion() throws Exception {
        LlevarPasajero l = llevar(501, -34.5652, -59.1163);
        l.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.can_not_comeback), ShadowToast.getTextOfLatestToast());
        assertFalse(l.isFinishing());

        shadowOf(l).clickMenuItem(R.id.mensajes);
        AlertDialog m = (AlertDialog) dialogoDe(l);
        esperar(() -> ((android.widget.Spinner) m.findViewById(R.id.MensajePredefinido)).getAdapter() != null);
        m.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> app.getString(R.string.message_sent_ok).equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was typed, so the text is only the default predefined message, with no " - "
        // part.
        assertEquals("Estoy en camino", Servidor.ultima("enviar.php").getString("Texto"));

        push("ViajeCanceladoPasajero", "");
        AlertDialog cancelado = (AlertDialog) dialogoDe(l);
        assertEquals("El viaje ha sido cancelado", ((TextView) cancelado.findViewById(android.R.id.message)).getText().toString());
        cancelado.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        siguiente(Navegando.class);
        // showedToast looks at every toast shown, not only the latest one.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.cancel_pasajero)));
    }

    /** With the server down Fin viaje says so once, not retrying without end; a destroyed screen leaves nothing registered. */
    @Test
    public void finSinServidor() throws Exception {
        LlevarPasajero l = llevar(501, -34.5652, -59.1163);
        Servidor.caido(true);
        finViaje(l);
        assertEquals(app.getString(R.string.toast_error_cancelar_viaje), ShadowToast.getTextOfLatestToast());
        assertFalse(l.isFinishing());

        controladores.get(l).destroy();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // After destroy no GPS listener of any class is left, a stricter check than the class-name
        // match used for the receivers below.
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.getBroadcastReceiver().getClass().getName().startsWith(LlevarPasajero.class.getName())));
    }
}
