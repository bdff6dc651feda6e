/*
 * Drives the pick-up screen against the test server: each test reaches RecogerPasajero through
 * OfertaTest's helpers or by accepting a pushed trip, presses its buttons, confirms with si, and
 * checks the server's records, toasts, dialogs, map objects and the next started screen. Server
 * state is reached through Servidor's static calls, so a change to a trip or taking the server
 * down holds for the requests that follow within the test. GPS fixes are given with posicion, and
 * asynchronous results are awaited with esperar before asserting.
 */
package com.alsarix.androidappconductorsono;

import static com.alsarix.androidappconductorsono.OfertaTest.dialogoDe;
import static com.alsarix.androidappconductorsono.OfertaTest.recoger;
import static com.alsarix.androidappconductorsono.OfertaTest.si;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** Job 17: the pick-up screen (RecogerPasajero), reached by accepting trip 501 on Navegando. */
public class RecogerPasajeroTest extends Anfitrion {
    /**
     * Compares a map point to the expected coordinates within 1e-6 degrees, well under a metre, so
     * tiny rounding in the stored doubles does not fail the check.
     */
    private static void cerca(LatLng p, double lat, double lng) {
        assertEquals(lat, p.latitude, 1e-6);
        assertEquals(lng, p.longitude, 1e-6);
    }

    /** Addresses, markers, route, fixes, He llegado, Comenzar. */
    @Test
    public void recogerYComenzar() throws Exception {
        RecogerPasajero r = recoger(this);
        assertEquals("San Mart\u00edn 250", texto(r, R.id.dirOrigen));
        assertEquals("Mitre 950", texto(r, R.id.dirDestino));
        assertEquals("Pasajera con valijas, tocar bocina", texto(r, R.id.TextObsRP));
        // The first marker is at -34.5600,-59.1150 and the second at -34.5652,-59.1163; the route
        // below must start and end at these same two points.
        List<Marker> marcas = r.mapa.getMarkers();
        assertEquals(2, marcas.size());
        cerca(marcas.get(0).getPosition(), -34.5600, -59.1150);
        cerca(marcas.get(1).getPosition(), -34.5652, -59.1163);
        // The route polyline shows up after the markers, so the test waits for it before reading
        // its points.
        esperar(() -> !r.mapa.getPolylines().isEmpty());
        List<LatLng> ruta = r.mapa.getPolylines().get(0).getPoints();
        cerca(ruta.get(0), -34.5600, -59.1150);
        cerca(ruta.get(ruta.size() - 1), -34.5652, -59.1163);

        // The fix must both reach the server and move the vehicle marker; checking the latitude
        // makes sure the request seen belongs to this fix and not to an earlier one.
        posicion(-34.5615, -59.1180);
        esperar(() -> Servidor.ultima("actualizar_posicion.php") != null
                && Servidor.ultima("actualizar_posicion.php").optDouble("Latitud") == -34.5615);
        cerca(r.posicionVehiculo.getPosition(), -34.5615, -59.1180);

        r.findViewById(R.id.BtnHeLlegado).performClick();
        // He llegado is delivered as a message on the trip, so the wait is on trip 501 gaining
        // mensajesPasajero, whose first entry must read "He llegado.".
        esperar(() -> Servidor.buscar("viajes", 501).has("mensajesPasajero"));
        assertEquals("He llegado.", Servidor.buscar("viajes", 501).getJSONArray("mensajesPasajero")
                .getJSONObject(0).getString("texto"));

        r.findViewById(R.id.BtnComenzarViaje).performClick();
        si(r);
        LlevarPasajero l = siguiente(LlevarPasajero.class);
        assertEquals("en_curso", Servidor.buscar("viajes", 501).getString("estado"));
        assertEquals(501, l.idViaje);

        controladores.get(r).destroy(); // nothing of the finished screen stays registered
        String clase = RecogerPasajero.class.getName();
        // Matching by name prefix also catches inner and anonymous classes declared inside
        // RecogerPasajero, whose names start with its name followed by a dollar sign.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.getBroadcastReceiver().getClass().getName().startsWith(clase)));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).stream()
                .noneMatch(x -> x.getClass().getName().startsWith(clase)));
    }

    /** Delegar hands trip 501 to vehicle 4 and goes back to Navegando; there trip 502 is taken and the passenger is absent. */
    @Test
    public void delegarYPasajeroAusente() throws Exception {
        RecogerPasajero r = recoger(this);
        r.findViewById(R.id.BtnDelegarViaje).performClick();
        si(r);
        Navegando n = siguiente(Navegando.class);
        // The request names vehicle 4 as the nearby vehicle, and the trip record now belongs to
        // it.
        assertEquals("4", Servidor.ultima("delegar_viaje.php").getString("IdVehiculoCerca"));
        assertEquals(4, Servidor.buscar("viajes", 501).getInt("vehiculo"));

        // Trip 502 is built by replacing every "501" in trip 501's offer text; the new screen then
        // shows not_define as its destination.
        push("NuevoViaje", OfertaTest.VIAJE_501.replace("501", "502"));
        dialogoDe(n).findViewById(R.id.BtnAceptarViaje).performClick();
        RecogerPasajero r2 = siguiente(RecogerPasajero.class);
        assertEquals(app.getString(R.string.not_define), texto(r2, R.id.dirDestino));
        r2.findViewById(R.id.BtnPasajeroAusente).performClick();
        si(r2);
        siguiente(Navegando.class);
        assertEquals("ausente", Servidor.buscar("viajes", 502).getString("estado"));
    }

    /** A fix 16 s after the last one (the screen asks for one each 15 s) reaches actualizar_posicion.php. */
    private void sigueElGps(double lat) {
        // Moving the main looper's clock 16 s ahead lets the 15 s request period pass before the
        // fix is given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        posicion(lat, -59.1180);
        // The latitude must equal the given one exactly, so an older request for another latitude
        // cannot end the wait; each call therefore needs a latitude different from the one before.
        esperar(() -> Servidor.ultima("actualizar_posicion.php") != null
                && Servidor.ultima("actualizar_posicion.php").optDouble("Latitud") == lat);
    }

    /** Refused, Delegar says so; with the server down He llegado, Delegar, Pasajero ausente and Comenzar report nothing as done, and the GPS keeps being followed. */
    @Test
    public void sinServidor() throws Exception {
        RecogerPasajero r = recoger(this);
        String error = app.getString(R.string.error);
        // Giving the trip to vehicle 4 on the server makes delegation by vehicle 1 get refused
        // while the server is still up; the trip is given back to vehicle 1 before the server goes
        // down.
        Servidor.buscar("viajes", 501).put("vehiculo", 4); // the central gave the trip to another vehicle
        r.findViewById(R.id.BtnDelegarViaje).performClick();
        si(r);
        esperar(() -> ShadowToast.showedToast(error));
        assertFalse(ShadowToast.showedToast(app.getString(R.string.delegated_trip_ok)));
        Servidor.buscar("viajes", 501).put("vehiculo", 1);

        Servidor.caido(true);
        // Toasts are cleared before each step so showedToast sees only the error from this button,
        // not one left from an earlier step.
        ShadowToast.reset();
        r.findViewById(R.id.BtnHeLlegado).performClick();
        esperar(() -> ShadowToast.showedToast(error));
        assertFalse(ShadowToast.showedToast(app.getString(R.string.message_passenger_sent)));

        ShadowToast.reset();
        r.findViewById(R.id.BtnDelegarViaje).performClick();
        si(r);
        esperar(() -> ShadowToast.showedToast(error));
        assertFalse(ShadowToast.showedToast(app.getString(R.string.delegated_trip_ok)));

        r.findViewById(R.id.BtnPasajeroAusente).performClick();
        si(r);
        // Pasajero ausente has no toast checked here, so the test runs terminarTareas and then
        // checks that the screen still sends GPS fixes.
        terminarTareas();
        sigueElGps(-34.5615);

        ShadowToast.reset();
        r.findViewById(R.id.BtnComenzarViaje).performClick();
        si(r);
        esperar(() -> ShadowToast.showedToast(error));
        // A second fix after the failed Comenzar shows the location updates kept going, and the
        // checks below show the screen neither closed nor opened another one.
        sigueElGps(-34.5620);
        assertFalse(r.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Back only warns; the menu's send-message dialog offers the predefined messages and sends. */
    @Test
    public void atrasYMensajeAlOperador() throws Exception {
        RecogerPasajero r = recoger(this);
        r.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.can_not_comeback), ShadowToast.getTextOfLatestToast());
        assertTrue(!r.isFinishing());

        shadowOf(r).clickMenuItem(R.id.mensajes);
        Dialog d = dialogoDe(r);
        Spinner predefinidos = d.findViewById(R.id.MensajePredefinido);
        esperar(() -> predefinidos.getAdapter() != null);
        // The spinner's adapter is filled asynchronously; four predefined messages are expected
        // once it is there.
        assertEquals(4, predefinidos.getAdapter().getCount());
        ((EditText) d.findViewById(R.id.TextContenido)).setText("voy demorado");
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> app.getString(R.string.message_sent_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The sent text is the selected predefined message, "Estoy en camino", then " - ", then
        // the typed text; with nothing typed, as in TaximetroTest, only the predefined message is
        // sent.
        assertEquals("Estoy en camino - voy demorado", Servidor.ultima("enviar.php").getString("Texto"));
    }

    /** MensajeYaVoy: dialog, Responder, the reply reaches the passenger; ViajeCanceladoPasajero: dialog, Navegando. */
    @Test
    public void avisosDelPasajero() throws Exception {
        RecogerPasajero r = recoger(this);
        push("MensajeYaVoy", "{\"msj\":\"Ya bajo, 2 minutos\"}");
        AlertDialog yaVoy = (AlertDialog) dialogoDe(r);
        assertEquals("Ya bajo, 2 minutos", ((TextView) yaVoy.findViewById(android.R.id.message)).getText().toString());
        yaVoy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the reply dialog opened by Responder appear before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog respuesta = dialogoDe(r);
        ((EditText) respuesta.findViewById(R.id.TextContenido)).setText("Te espero en la puerta");
        ((AlertDialog) respuesta).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> app.getString(R.string.message_passenger_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Te espero en la puerta", Servidor.buscar("viajes", 501).getJSONArray("mensajesPasajero")
                .getJSONObject(0).getString("texto"));

        push("ViajeCanceladoPasajero", "");
        AlertDialog cancelado = (AlertDialog) dialogoDe(r);
        assertEquals("El viaje ha sido cancelado", ((TextView) cancelado.findViewById(android.R.id.message)).getText().toString());
        cancelado.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        siguiente(Navegando.class);
        assertTrue(r.isFinishing());
    }

    /** With the tts setting the origin and then the observations are spoken once the engine is ready. */
    @Test
    public void hablaOrigenYObservaciones() throws Exception {
        Navegando n = entrar();
        // The tts preference is committed before the offer is pushed and accepted, so it is
        // already set when RecogerPasajero starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tts", true).commit();
        push("NuevoViaje", OfertaTest.VIAJE_501);
        dialogoDe(n).findViewById(R.id.BtnAceptarViaje).performClick();
        RecogerPasajero r = siguiente(RecogerPasajero.class);
        ShadowActivity.IntentForResult chequeo = shadowOf(r).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, chequeo.intent.getAction());
        // Once the voice-data check is answered with CHECK_VOICE_DATA_PASS, the last TextToSpeech
        // created is taken below as the screen's engine.
        shadowOf(r).receiveResult(chequeo.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());

        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        esperar(() -> shadowOf(tts).getSpokenTextList().size() >= 2);
        // The list must hold exactly the origin followed by the observations, in that order and
        // with nothing else.
        assertEquals(Arrays.asList("San Mart\u00edn 250", "Pasajera con valijas, tocar bocina"),
                shadowOf(tts).getSpokenTextList());
    }
}
