package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** Job 6: My status, from Navegando's menu; Navegando keeps getting fixes afterwards. */
public class MiEstadoTest extends Anfitrion {

    @Test
    public void cambiarEstado() throws Exception {
        Navegando n = entrar();
        MiEstado m = abrir(n);
        assertEquals(R.id.RadDisponible, ((RadioGroup) m.findViewById(R.id.grupoEstado)).getCheckedRadioButtonId());
        confirmar(m, R.id.RadNoDisponible, n);
        assertFalse(Servidor.buscar("vehiculos", 1).getBoolean("disponible"));
        assertEquals(R.drawable.boton_ocupado, imagen(n));
        assertFalse(n.findViewById(R.id.BtnIngresarViaje).isEnabled());

        m = abrir(n);
        assertEquals(R.id.RadNoDisponible, ((RadioGroup) m.findViewById(R.id.grupoEstado)).getCheckedRadioButtonId());
        confirmar(m, R.id.RadDisponible, n);
        assertTrue(Servidor.buscar("vehiculos", 1).getBoolean("disponible"));
        assertEquals(R.drawable.boton_libre, imagen(n));
        assertTrue(n.findViewById(R.id.BtnIngresarViaje).isEnabled());

        posicion(-34.5615, -59.1180); // after the change, fixes reach the server and the map again
        esperar(() -> Servidor.ultima("ap.php") != null && Servidor.ultima("ap.php").optDouble("Latitud") == -34.5615);
        assertEquals(new LatLng(-34.5615, -59.1180), n.mapa.getCameraPosition().target);
    }

    private MiEstado abrir(Navegando n) {
        shadowOf(n).clickMenuItem(R.id.miEstado);
        return siguiente(MiEstado.class);
    }

    /** Picks a status, confirms, and waits for Navegando to have the server's answer. */
    private void confirmar(MiEstado m, int radio, Navegando n) {
        int antes = Servidor.peticiones().size();
        ShadowToast.reset();
        ((RadioGroup) m.findViewById(R.id.grupoEstado)).check(radio);
        m.findViewById(R.id.BtnConfirmar).performClick();
        assertTrue(m.isFinishing());
        esperar(() -> ShadowToast.showedToast("Estado cambiado."));
        String[] ultima = Servidor.peticiones().get(Servidor.peticiones().size() - 1);
        assertTrue(Servidor.peticiones().size() > antes);
        assertTrue(ultima[0], ultima[0].endsWith("mi_estado/confirmar.php"));
    }

    private static int imagen(Navegando n) {
        return shadowOf(((ImageButton) n.findViewById(R.id.BtnEstado)).getDrawable()).getCreatedFromResId();
    }
}
