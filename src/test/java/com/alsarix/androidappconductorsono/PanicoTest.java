package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;

import servidor.Servidor;

public class PanicoTest extends Anfitrion {

    private static long cuantas(String fin) {
        return Servidor.peticiones().stream().filter(p -> p[0].endsWith(fin)).count();
    }

    /** Volume-key releases, one right after the other. */
    private static void volumen(Activity n, int veces) {
        for (int i = 0; i < veces; i++) {
            n.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        }
    }

    /**
     * The app reads System.currentTimeMillis, which Robolectric leaves as real time for the app's
     * own (uninstrumented) classes, so a pause over 2 s has to be a real one.
     */
    private static void pausa() throws InterruptedException {
        Thread.sleep(2100);
    }

    /**
     * Every panic request the presses so far would start has reached the server: the ap.php of a
     * new fix runs on the same serial AsyncTask executor after them.
     */
    private void hastaAqui(double lat) {
        long antes = cuantas("ap.php");
        posicion(lat, -59.1163);
        esperar(() -> cuantas("ap.php") > antes);
    }

    /** Job 7: panic button -> confirm -> panico.php -> vibration. */
    @Test
    public void botonPanico() throws Exception {
        Navegando n = entrar();
        n.findViewById(R.id.BtnPanico).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> Servidor.ultima("panico.php") != null);
        assertEquals(1, Servidor.ultima("panico.php").getInt("IdVehiculo"));
        assertEquals(1, Servidor.estado().getJSONArray("alertas").getJSONObject(0).getInt("vehiculo"));
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        esperar(() -> shadowOf(v).getMilliseconds() == 1000);
    }

    /**
     * Job 7 by the volume keys: five presses, each within 2 s of the last, send the panic request;
     * a pause over 2 s starts the count again, and after the fifth press a sixth starts anew.
     */
    @Test
    public void volumenCincoVeces() throws Exception {
        Navegando n = entrar();
        volumen(n, 4);
        pausa();
        volumen(n, 4);
        hastaAqui(-34.5652);
        assertEquals(0, cuantas("panico.php"));

        pausa();
        volumen(n, 5);
        esperar(() -> cuantas("panico.php") == 1);
        volumen(n, 5);
        esperar(() -> cuantas("panico.php") == 2);
        hastaAqui(-34.5668);
        assertEquals(2, cuantas("panico.php"));
        assertEquals(1, Servidor.ultima("panico.php").getInt("IdVehiculo"));
    }

    /** With the server down, five volume presses on any screen send the request but no vibration confirms it. */
    @Test
    public void panicoSinServidor() throws Exception {
        RecogerPasajero r = OfertaTest.recoger(this);
        Navegando n = (Navegando) controladores.keySet().stream().filter(a -> a instanceof Navegando).findFirst().get();
        r.findViewById(R.id.BtnComenzarViaje).performClick();
        OfertaTest.si(r);
        LlevarPasajero l = siguiente(LlevarPasajero.class);
        Servidor.caido(true);
        Intent conPosicion = new Intent().putExtra("Latitud", -34.5600).putExtra("Longitud", -59.1150);
        Activity[] pantallas = {n, r, l, Robolectric.buildActivity(MiEstado.class, new Intent(conPosicion)).setup().get(),
            Robolectric.buildActivity(Mensajes.class).setup().get(), Robolectric.buildActivity(CambiarPass.class).setup().get(),
            Robolectric.buildActivity(IngresarViaje.class, conPosicion).setup().get()};
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        for (Activity a : pantallas) {
            long antes = cuantas("panico.php");
            ShadowVibrator.reset();
            volumen(a, 5);
            terminarTareas();
            assertEquals(antes + 1, cuantas("panico.php"));
            assertEquals(a.getClass().getSimpleName(), 0, shadowOf(v).getMilliseconds());
        }
    }
}
