package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.location.Address;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

public class MyGeocoderTest extends Anfitrion {

    /** Accents and ñ/ç are stripped before the address is sent to the geocoder. */
    @Test
    public void quitaAcentos() throws Exception {
        assertEquals("aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC Dr. Muniz",
                MyGeocoder.remove("\u00e1\u00e0\u00e4\u00e9\u00e8\u00eb\u00ed\u00ec\u00ef\u00f3\u00f2\u00f6\u00fa\u00f9\u00fc\u00f1"
                        + "\u00c1\u00c0\u00c4\u00c9\u00c8\u00cb\u00cd\u00cc\u00cf\u00d3\u00d2\u00d6\u00da\u00d9\u00dc\u00d1\u00e7\u00c7 Dr. Mu\u00f1iz"));
        List<Address> l = new MyGeocoder(app).ObtenerLatLng("Dr. Mu\u00f1iz 610");
        assertEquals("Dr. Muniz 610", Servidor.ultima("geocode/json").getString("address"));
        assertEquals(1, l.size());
        assertEquals("Luj\u00e1n", l.get(0).getLocality());
        assertEquals(-34.5595, l.get(0).getLatitude(), 1e-9);
    }

    /**
     * Answers that are not OK give no address: nothing near the position (ZERO_RESULTS) makes
     * "start a trip here" fail with a toast and nothing sent; unknown or empty text gives no results.
     */
    @Test
    public void sinResultados() throws Exception {
        Navegando n = entrar();
        posicion(-34.70, -59.25); // fields, over 2 km from any address
        n.findViewById(R.id.BtnIngresarViaje).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> ShadowToast.showedToast(app.getString(R.string.error))); // then the GPS is asked for again
        assertEquals("-34.7,-59.25", Servidor.ultima("geocode/json").getString("latlng"));
        assertNull(Servidor.ultima("ingresar_viaje/ingresar.php"));

        MyGeocoder g = new MyGeocoder(app);
        assertTrue(g.ObtenerLatLng("Calle Falsa 123").isEmpty());
        assertTrue(g.ObtenerLatLng("").isEmpty()); // INVALID_REQUEST
    }
}
