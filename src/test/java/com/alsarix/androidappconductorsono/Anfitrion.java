package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import servidor.Servidor;

/**
 * The host's part in the tests: Android (Robolectric) runs the app, the replacement server of
 * stubs/ answers, and these helpers play the user, the device and Google's push service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Anfitrion {
    protected Application app;
    /** The screens that siguiente opened, so a test can take one through Android's lifecycle. */
    protected final Map<Activity, ActivityController<?>> controladores = new HashMap<>();

    @Before
    public void prepararAnfitrion() {
        Servidor.iniciar();
        Servidor.reiniciar();
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Lets background tasks run and the main looper deliver their results, until cond holds. */
    protected static void esperar(BooleanSupplier cond) {
        long fin = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) throw new AssertionError("no llego a tiempo");
            SystemClock.sleep(20);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the background tasks started so far have run and their results reached the screens. */
    protected static void terminarTareas() {
        CountDownLatch fin = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(fin::countDown);
        esperar(() -> fin.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start its next screen, checks which one, and lets Android open it. */
    protected <T extends Activity> T siguiente(Class<T> pantalla) {
        final Intent[] i = new Intent[1];
        esperar(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(pantalla.getName(), i[0].getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(pantalla, i[0]).setup();
        controladores.put(c.get(), c);
        return c.get();
    }

    /** Launches the app as the launcher does. */
    protected Inicio lanzar() {
        return Robolectric.buildActivity(Inicio.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    protected static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    protected static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The resource of Navegando's availability image. */
    protected static int imagen(Navegando n) {
        return shadowOf(((ImageButton) n.findViewById(R.id.BtnEstado)).getDrawable()).getCreatedFromResId();
    }

    /** A fresh install: terms accepted and jperez logged in, through Inicio, Terminos and Login. */
    protected Navegando entrar() {
        lanzar();
        siguiente(Terminos.class).findViewById(R.id.BtnAceptar).performClick();
        Login login = siguiente(Login.class);
        escribir(login, R.id.TextUsuario, "jperez");
        escribir(login, R.id.TextContrasena, "clave123");
        escribir(login, R.id.TextPatente, "AB123CD");
        login.findViewById(R.id.BtnIngresar).performClick();
        Navegando navegando = siguiente(Navegando.class);
        registrarToken();
        return navegando;
    }

    /** Android runs the registration service that Navegando started. */
    protected void registrarToken() {
        Intent servicio = shadowOf(app).getNextStartedService();
        assertNotNull(servicio);
        Robolectric.buildIntentService(RegistrationIntentService.class, servicio).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Google's push service delivers a push to the app. */
    protected void push(String titulo, String mensaje) {
        LinkedHashMap<String, String> datos = new LinkedHashMap<>();
        datos.put("titulo", titulo);
        datos.put("mensaje", mensaje);
        Robolectric.setupService(GCMIntentService.class).onMessageReceived(new RemoteMessage(datos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The GPS gives a fix, 5 s after the last one (Android's location manager drops closer ones). */
    protected void posicion(double latitud, double longitud) {
        posicion(latitud, longitud, 10);
    }

    protected void posicion(double latitud, double longitud, float precision) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitud);
        l.setLongitude(longitud);
        l.setAccuracy(precision);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
