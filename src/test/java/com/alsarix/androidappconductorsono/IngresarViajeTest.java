package com.alsarix.androidappconductorsono;

import static com.alsarix.androidappconductorsono.OfertaTest.dialogoDe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompletePrediction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** Job 20: a trip by address (IngresarViaje, from Navegando's menu), its fare and its address search. */
public class IngresarViajeTest extends Anfitrion {
    /** Navegando (with a fix at Colon 150 when conPosicion) and its menu item ingresarViaje. */
    private IngresarViaje abrir(boolean conPosicion) {
        Navegando n = entrar();
        if (conPosicion) posicion(-34.5600, -59.1150);
        shadowOf(n).clickMenuItem(R.id.ingresarViaje);
        return siguiente(IngresarViaje.class);
    }

    /** The driver clears the placeholder and types the address. */
    private static void escribirDir(IngresarViaje iv, int campo, String dir) {
        EditText e = iv.findViewById(campo);
        e.setText("");
        e.setText(dir);
    }

    /** Types an address, presses its search button and waits for the search to end. */
    private static void buscar(IngresarViaje iv, int campo, int boton, String dir) {
        escribirDir(iv, campo, dir);
        iv.findViewById(boton).performClick();
        esperar(() -> !iv.procesar.isShowing());
    }

    /** Searches and picks item i of the pick list. */
    private static void elegir(IngresarViaje iv, int campo, int boton, String dir, int i) {
        buscar(iv, campo, boton, dir);
        shadowOf((AlertDialog) dialogoDe(iv)).clickOnItem(i);
    }

    /** Origin and destination typed and picked; distance and fare; Confirmar -> ingresar.php -> LlevarPasajero. */
    @Test
    public void viajePorDireccion() throws Exception {
        IngresarViaje iv = abrir(true);
        elegir(iv, R.id.TextPosOrigen, R.id.BtnBuscarOrigen, "San Mart\u00edn 250", 0);
        assertEquals("San Mart\u00edn 250", texto(iv, R.id.TextPosOrigen));
        elegir(iv, R.id.TextPosDestino, R.id.BtnBuscarDestino, "Mitre 950", 0);
        assertEquals("Mitre 950", texto(iv, R.id.TextPosDestino));
        assertEquals("Distancia: 992 mts", texto(iv, R.id.TextDistancia));
        assertEquals("Costo aproximado: $168.00", texto(iv, R.id.TextCosto));

        iv.findViewById(R.id.BtnConfirmar).performClick();
        LlevarPasajero l = siguiente(LlevarPasajero.class);
        JSONObject enviado = Servidor.ultima("ingresar_viaje/ingresar.php");
        assertEquals(992, enviado.getInt("Distancia"));
        assertEquals(168.0, enviado.getDouble("Tarifa"), 0);
        assertEquals("Luj%E1n", enviado.getString("Localidad"));
        JSONObject viaje = Servidor.buscar("viajes", l.idViaje);
        assertEquals("San Mart\u00edn 250", viaje.getString("dirOrigen"));
        assertEquals("Mitre 950", viaje.getString("dirDestino"));
        assertEquals("San Mart\u00edn 250", ((TextView) l.findViewById(R.id.dirOrigen)).getText().toString());
        assertEquals("Mitre 950", ((TextView) l.findViewById(R.id.dirDestino)).getText().toString());
    }

    /** Suggestions while typing (Places) for the destination, and the current position as origin. */
    @Test
    public void sugerenciasYPosicionActual() throws Exception {
        IngresarViaje iv = abrir(true);
        AutoCompleteTextView destino = iv.findViewById(R.id.TextPosDestino);
        escribirDir(iv, R.id.TextPosDestino, "Mitre");
        esperar(() -> destino.getAdapter().getCount() == 2);
        assertEquals("Mitre 950, Luj\u00e1n, Buenos Aires, Argentina",
                ((TextView) destino.getAdapter().getView(1, null, null)).getText().toString());
        // The driver taps suggestion 1; Robolectric draws no drop-down, so the host does what it
        // would: the suggestion's text into the field, then the field's item listener.
        destino.setText(((AutocompletePrediction) destino.getAdapter().getItem(1)).getFullText(null), false);
        destino.getOnItemClickListener().onItemClick(null, null, 1, 1);
        iv.findViewById(R.id.RadPosActual).performClick();
        assertFalse(iv.findViewById(R.id.TextPosOrigen).isEnabled());

        esperar(() -> iv.EstadoDestino == 1);
        iv.findViewById(R.id.BtnConfirmar).performClick();
        siguiente(LlevarPasajero.class);
        JSONObject enviado = Servidor.ultima("ingresar_viaje/ingresar.php");
        assertEquals("Col%F3n+150", enviado.getString("DirOrigen"));
        assertEquals(-34.5600, enviado.getDouble("LatitudOrigen"), 1e-9);
        assertEquals("Mitre+950", enviado.getString("DirDestino"));
        assertEquals(-34.5580, enviado.getDouble("LatitudDestino"), 1e-9);
    }

    /** With the horizontal setting the screen opens once Android has turned it to landscape, its fields offering suggestions. */
    @Test
    public void horizontal() throws Exception {
        Navegando n = entrar();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("horizontal", true).commit();
        shadowOf(n).clickMenuItem(R.id.ingresarViaje);
        ActivityController<IngresarViaje> c = Robolectric.buildActivity(IngresarViaje.class, shadowOf(app).getNextStartedActivity());
        c.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // as the manifest asks
        c.setup();
        RuntimeEnvironment.setQualifiers("land");
        c.configurationChange();
        IngresarViaje iv = c.get();
        assertNotNull(((AutoCompleteTextView) iv.findViewById(R.id.TextPosOrigen)).getAdapter());
        AutoCompleteTextView destino = iv.findViewById(R.id.TextPosDestino);
        assertNotNull(destino.getOnItemClickListener());
        escribirDir(iv, R.id.TextPosDestino, "Mitre");
        esperar(() -> destino.getAdapter().getCount() == 2);
    }

    /** Distance from the current position until an origin is picked; kilometres; whole fichas only. */
    @Test
    public void distanciaYTarifa() throws Exception {
        IngresarViaje iv = abrir(true);
        elegir(iv, R.id.TextPosDestino, R.id.BtnBuscarDestino, "Lavalle 730", 0);
        assertEquals("Distancia: 1.04 kms", texto(iv, R.id.TextDistancia));
        assertEquals("Costo aproximado: $180.00", texto(iv, R.id.TextCosto));
        elegir(iv, R.id.TextPosOrigen, R.id.BtnBuscarOrigen, "San Martin 480", 0);
        assertEquals("Distancia: 311 mts", texto(iv, R.id.TextDistancia));
        assertEquals("Costo aproximado: $132.00", texto(iv, R.id.TextCosto));
    }

    /** The search keeps only Argentine results: the Uruguayan San Martin 500 is not offered. */
    @Test
    public void soloDireccionesDeArgentina() throws Exception {
        IngresarViaje iv = abrir(true);
        buscar(iv, R.id.TextPosOrigen, R.id.BtnBuscarOrigen, "San Martin");
        ShadowAlertDialog lista = shadowOf((AlertDialog) dialogoDe(iv));
        assertArrayEquals(new CharSequence[] {"San Mart\u00edn 250, Luj\u00e1n", "San Mart\u00edn 480, Luj\u00e1n"},
                lista.getItems());
    }

    /** Placeholder, not found, not picked, no position: their toasts, and nothing is sent. */
    @Test
    public void avisos() throws Exception {
        IngresarViaje iv = abrir(false);
        iv.findViewById(R.id.BtnBuscarOrigen).performClick();
        assertEquals(app.getString(R.string.ingrese_dir_origen), ShadowToast.getTextOfLatestToast());
        iv.findViewById(R.id.BtnBuscarDestino).performClick();
        assertEquals(app.getString(R.string.ingrese_dir_destino), ShadowToast.getTextOfLatestToast());
        iv.findViewById(R.id.BtnConfirmar).performClick();
        assertEquals(app.getString(R.string.ingrese_dir_valida), ShadowToast.getTextOfLatestToast());

        buscar(iv, R.id.TextPosOrigen, R.id.BtnBuscarOrigen, "Belgrano 100");
        assertEquals(app.getString(R.string.dir_notfound), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.dir_origen), texto(iv, R.id.TextPosOrigen));

        escribirDir(iv, R.id.TextPosOrigen, "San Martin 250");
        iv.findViewById(R.id.BtnConfirmar).performClick();
        assertEquals(app.getString(R.string.check_dir), ShadowToast.getTextOfLatestToast());

        iv.findViewById(R.id.RadPosActual).performClick();
        iv.findViewById(R.id.BtnConfirmar).performClick();
        assertEquals(app.getString(R.string.no_get_pos), ShadowToast.getTextOfLatestToast());
        assertNull(Servidor.ultima("ingresar_viaje/ingresar.php"));
    }
}
