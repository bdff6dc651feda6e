/*
 * Drives the main screen, Navegando, through session display, map marker, ongoing notification,
 * token registration, GPS fixes, availability, trips at the current position, distance text, heat
 * map, log out and exit. Each test starts with entrar, then acts through clicks, menu items,
 * simulated fixes (posicion) and pushes. It checks both the screen and the requests and state kept
 * by Servidor. A fix must be given before a trip can start here; viajeAqui wraps that order for
 * the tests that only need the trip screen.
 */
package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

public class NavegandoTest extends Anfitrion {
    private static final double LAT = -34.5652, LNG = -59.1163; // San Martín 250, Luján

    /**
     * Presses the positive button of the most recent AlertDialog, so it must follow right after
     * the action that shows the confirmation.
     */
    private static void aceptarDialogo() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Counts every notification posted. Zero after log out or exit shows the ongoing one was
     * removed.
     */
    private int notificaciones() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    /** Job 4: session data, map, notification, token, fixes -> ap.php and camera; a refused token closes. */
    @Test
    public void pantallaPrincipal() throws Exception {
        Navegando n = entrar();
        assertEquals("P\u00e9rez, Juan\nRegistro: 1042 - Patente: AB123CD", texto(n, R.id.textoSesion));
        List<Marker> marcadores = n.mapa.getMarkers();
        assertEquals(1, marcadores.size());
        assertEquals(R.drawable.marcador_vehiculo, marcadores.get(0).getIcon().resourceId);
        List<Notification> notis = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, notis.size());
        // The single notification must carry FLAG_ONGOING_EVENT in its flags bitmask.
        assertTrue((notis.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The instance token is stored as vehicle 1's gcm field on the server.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Servidor.buscar("vehiculos", 1).getString("gcm"));

        posicion(LAT, LNG);
        esperar(() -> Servidor.ultima("ap.php") != null);
        JSONObject ap = Servidor.ultima("ap.php");
        assertEquals(1, ap.getInt("IdVehiculo"));
        assertEquals(LAT, ap.getDouble("Latitud"), 1e-9);
        assertEquals(LNG, ap.getDouble("Longitud"), 1e-9);
        assertEquals(new LatLng(LAT, LNG), n.mapa.getCameraPosition().target);
        // The camera centres on the fix at zoom 16.
        assertEquals(16, n.mapa.getCameraPosition().zoom, 0);
        assertEquals(new LatLng(LAT, LNG), marcadores.get(0).getPosition());
        // The fix with accuracy 500 sends nothing and the one with accuracy 10 is sent. That is
        // why exactly two ap.php requests exist: the first fix at LAT, LNG and the one at
        // -34.5615.
        posicion(-34.5580, -59.1227, 500); // a poor fix is ignored
        posicion(-34.5615, -59.1180, 10);
        esperar(() -> Servidor.ultima("ap.php").optDouble("Latitud") == -34.5615);
        assertEquals(2, Servidor.peticiones().stream().filter(p -> p[0].endsWith("ap.php")).count());
        assertEquals(new LatLng(-34.5615, -59.1180), n.mapa.getCameraPosition().target);

        // The server refuses the token (the vehicle is gone): the screen closes with an error.
        Servidor.estado().getJSONArray("vehiculos").remove(0);
        // Vehicle 1 was removed from the server, so registration is refused, which gives the error
        // toast and finishes the screen.
        registrarToken(); // the registration started again by onResume
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(n.isFinishing());
    }

    /** Job 5: the availability button toggles through mi_estado/confirmar.php. */
    @Test
    public void disponibilidad() throws Exception {
        Navegando n = entrar();
        TextView viaje = n.findViewById(R.id.BtnIngresarViaje);
        n.findViewById(R.id.BtnEstado).performClick();
        // The server answer arrives later, so the test waits on the button state rather than
        // checking at once.
        esperar(() -> !viaje.isEnabled());
        assertFalse(Servidor.ultima("mi_estado/confirmar.php").getBoolean("Estado"));
        assertFalse(Servidor.buscar("vehiculos", 1).getBoolean("disponible"));
        assertEquals(R.drawable.boton_ocupado, imagen(n));
        assertEquals(app.getString(R.string.change_status), ShadowToast.getTextOfLatestToast());

        n.findViewById(R.id.BtnEstado).performClick();
        esperar(viaje::isEnabled);
        assertTrue(Servidor.ultima("mi_estado/confirmar.php").getBoolean("Estado"));
        assertTrue(Servidor.buscar("vehiculos", 1).getBoolean("disponible"));
        assertEquals(R.drawable.boton_libre, imagen(n));
    }

    /** Start a trip at the current position: confirm -> ingresar.php -> LlevarPasajero. */
    private LlevarPasajero viajeAqui(Navegando n) {
        posicion(LAT, LNG);
        n.findViewById(R.id.BtnIngresarViaje).performClick();
        aceptarDialogo();
        return siguiente(LlevarPasajero.class);
    }

    /** Job 8: no fix yet -> "GPS sin señal"; with a fix -> reverse geocoding -> ingresar.php -> LlevarPasajero. */
    @Test
    public void viajeEnLaPosicion() throws Exception {
        Navegando n = entrar();
        n.findViewById(R.id.BtnIngresarViaje).performClick();
        assertEquals("GPS sin se\u00f1al", ShadowToast.getTextOfLatestToast());
        assertNull(Servidor.ultima("ingresar_viaje/ingresar.php"));

        // With the server down, the trip fails with an error toast. A later fix still reaches
        // ap.php, showing the screen kept sending positions.
        Servidor.caido(true); // the trip fails: an error, and Navegando keeps following the GPS
        posicion(LAT, LNG);
        n.findViewById(R.id.BtnIngresarViaje).performClick();
        aceptarDialogo();
        esperar(() -> ShadowToast.showedToast(app.getString(R.string.error)));
        Servidor.caido(false);
        posicion(-34.5615, -59.1180);
        esperar(() -> Servidor.ultima("ap.php").optDouble("Latitud") == -34.5615);

        LlevarPasajero l = viajeAqui(n);
        JSONObject pedido = Servidor.ultima("ingresar_viaje/ingresar.php");
        // The request values are URL-encoded in Latin-1: spaces become "+", "í" becomes %ED and
        // "á" becomes %E1.
        assertEquals("San+Mart%EDn+250", pedido.getString("DirOrigen"));
        assertEquals("Luj%E1n", pedido.getString("Localidad"));
        assertEquals(LAT, pedido.getDouble("LatitudOrigen"), 1e-9);
        // The trip is created on the server as id 504 and is already in progress.
        JSONObject v = Servidor.buscar("viajes", 504);
        assertEquals("en_curso", v.getString("estado"));
        assertEquals("San Mart\u00edn 250", texto(l, R.id.dirOrigen));
        // With no destination, the trip screen shows the not_define string.
        assertEquals(app.getString(R.string.not_define), texto(l, R.id.dirDestino));
        // Once LlevarPasajero opens, Navegando finishes.
        assertTrue(n.isFinishing());
    }

    /** Without the location permission the menu still opens its screens. */
    @Test
    public void sinPermisoDeUbicacion() throws Exception {
        // Both location permissions are denied, yet the menu still starts Mensajes.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(entrar()).clickMenuItem(R.id.mensajes);
        siguiente(Mensajes.class);
    }

    /** The distance text on Navegando and LlevarPasajero: metres below 1000, else km with two decimals. */
    @Test
    public void formatoDistancia() {
        Navegando n = entrar();
        LlevarPasajero l = viajeAqui(n);
        // A trip that has just started shows 0 metres.
        assertEquals("0 mts", texto(l, R.id.distancia));
        // Below 1000 the distance is whole metres. From 1000 it is km with two decimals: 1000
        // gives "1.00 kms" and 12345 gives 12.345, rounded to "12.35 kms". Both screens must
        // agree.
        for (String[] caso : new String[][] {{"999", "999 mts"}, {"1000", "1.00 kms"}, {"12345", "12.35 kms"}}) {
            assertEquals(caso[1], n.formato_distancia(Integer.parseInt(caso[0])));
            assertEquals(caso[1], l.formato_distancia(Integer.parseInt(caso[0])));
        }
    }

    /** Job 11: the heat-map menu item; no locality -> toast; events by crowd size; unchecking clears. */
    @Test
    public void mapaTermico() throws Exception {
        Navegando n = entrar();
        Toolbar barra = n.findViewById(R.id.toolbar);
        // No position yet, so no locality: a toast, and the item stays unchecked.
        barra.getMenu().performIdentifierAction(R.id.mapa, 0);
        esperar(() -> app.getString(R.string.mapatermico_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(barra.getMenu().findItem(R.id.mapa).isChecked());

        posicion(LAT, LNG);
        barra.getMenu().performIdentifierAction(R.id.mapa, 0);
        GoogleMap mapa = n.mapa;
        // The heat map has loaded once three event circles are drawn.
        esperar(() -> mapa.getCircles().size() == 3);
        assertTrue(barra.getMenu().findItem(R.id.mapa).isChecked());
        assertEquals("Luj\u00e1n", Servidor.ultima("listado_eventos.php").getString("Localidad"));
        int[] colores = {R.color.red, R.color.yellow, R.color.green}; // 450, 250, 120 people
        float[] tonos = {BitmapDescriptorFactory.HUE_RED, BitmapDescriptorFactory.HUE_YELLOW, BitmapDescriptorFactory.HUE_GREEN};
        LatLngBounds caja = mapa.getCameraBounds();
        for (int i = 0; i < 3; i++) {
            Circle c = mapa.getCircles().get(i);
            // Marker 0 is the vehicle, so circle i pairs with marker i+1 by colour, hue and
            // centre.
            Marker m = mapa.getMarkers().get(i + 1);
            assertEquals(app.getColor(colores[i]), c.getStrokeColor());
            assertEquals(tonos[i], m.getIcon().hue, 0);
            assertEquals(c.getCenter(), m.getPosition());
        }
        assertEquals("Peregrinaci\u00f3n a la Bas\u00edlica", mapa.getMarkers().get(1).getSnippet());
        // The camera bounds cover the three events plus the vehicle.
        assertEquals(new LatLng(-34.5660, -59.1206), caja.southwest); // the events and the vehicle
        assertEquals(new LatLng(-34.5580, -59.1120), caja.northeast);

        // A second activation while checked clears the circles and event markers, leaving only the
        // vehicle marker.
        barra.getMenu().performIdentifierAction(R.id.mapa, 0);
        assertEquals(0, mapa.getCircles().size());
        assertEquals(1, mapa.getMarkers().size());
        assertFalse(barra.getMenu().findItem(R.id.mapa).isChecked());

        // A locality with no events: a toast, and the item unchecked again.
        posicion(-34.4930, -59.0710, 10);
        // The new fix is in another locality, which has no events, so the item gives the
        // mapatermico_localidad toast and stays unchecked.
        barra.getMenu().performIdentifierAction(R.id.mapa, 0);
        esperar(() -> app.getString(R.string.mapatermico_localidad).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Open Door", Servidor.ultima("listado_eventos.php").getString("Localidad"));
        assertFalse(barra.getMenu().findItem(R.id.mapa).isChecked());
    }

    /** Job 15: log out -> cerrar_sesion.php, session file emptied, notification gone; next start -> Login. */
    @Test
    public void cerrarSesion() throws Exception {
        Navegando n = entrar();
        shadowOf(n).clickMenuItem(R.id.cerrar);
        aceptarDialogo();
        esperar(n::isFinishing);
        JSONObject pedido = Servidor.ultima("cerrar_sesion.php");
        assertFalse(Servidor.buscar("sesiones", pedido.getInt("IdSesion")).getBoolean("abierta"));
        assertEquals(1, pedido.getInt("IdVehiculo"));
        assertEquals(0, notificaciones());
        BufferedReader r = new BufferedReader(new InputStreamReader(app.openFileInput("datos_sesion.txt")));
        // The session file exists but its first line reads null, so it was emptied.
        assertNull(r.readLine());
        r.close();

        // Starting again with the emptied session leads to Login.
        lanzar();
        siguiente(Login.class);
    }

    /** Job 16: back or menu Salir -> confirm -> salir.php, notification gone, app closed. */
    @Test
    public void salir() throws Exception {
        Navegando n = entrar();
        // Back asks for confirmation. Declining keeps the screen open and sends no salir.php.
        n.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(n.isFinishing());
        assertNull(Servidor.ultima("salir.php"));

        shadowOf(n).clickMenuItem(R.id.salir);
        aceptarDialogo();
        esperar(n::isFinishing);
        assertEquals(1, Servidor.ultima("salir.php").getInt("IdVehiculo"));
        // Exiting marks vehicle 1 as no longer online on the server.
        assertFalse(Servidor.buscar("vehiculos", 1).getBoolean("enLinea"));
        assertEquals(0, notificaciones());
    }
}
