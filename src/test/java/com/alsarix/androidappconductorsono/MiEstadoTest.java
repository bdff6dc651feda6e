package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.RadioGroup;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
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

        m = abrir(n); // the back key keeps the status in force too
        m.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("NoDisponible", shadowOf(app).getNextStartedActivity().getStringExtra("NoDisponible"));
        volver(m, n);

        m = abrir(n);
        assertEquals(R.id.RadNoDisponible, ((RadioGroup) m.findViewById(R.id.grupoEstado)).getCheckedRadioButtonId());
        confirmar(m, R.id.RadDisponible, n);
        assertTrue(Servidor.buscar("vehiculos", 1).getBoolean("disponible"));
        assertEquals(R.drawable.boton_libre, imagen(n));
        assertTrue(n.findViewById(R.id.BtnIngresarViaje).isEnabled());

        llega(n, -34.5615, -59.1180); // after the change, fixes reach the server and the map again
    }

    @Test
    public void confirmarMismoEstado() throws Exception {
        Navegando n = entrar();
        llega(n, -34.5600, -59.1100);
        MiEstado m = abrir(n);
        int antes = Servidor.peticiones().size();
        m.findViewById(R.id.BtnConfirmar).performClick(); // "Disponible" stays checked
        volver(m, n);
        llega(n, -34.5615, -59.1180);
        for (String[] p : Servidor.peticiones().subList(antes, Servidor.peticiones().size()))
            assertFalse(p[0], p[0].endsWith("mi_estado/confirmar.php"));

        int dialogos = ShadowDialog.getShownDialogs().size(); // back on Navegando, a push is handled once
        push("NuevoMensaje", "Pase por la central");
        assertEquals(dialogos + 1, ShadowDialog.getShownDialogs().size());
    }

    /** Opens My status; Android stops Navegando behind it. */
    private MiEstado abrir(Navegando n) {
        shadowOf(n).clickMenuItem(R.id.miEstado);
        MiEstado m = siguiente(MiEstado.class);
        controladores.get(n).pause().stop();
        return m;
    }

    /** My status closes and Android brings the same Navegando back to the front. */
    private void volver(MiEstado m, Navegando n) {
        assertTrue(m.isFinishing());
        controladores.get(n).restart().resume();
    }

    /** A GPS fix reaches ap.php and the camera follows it. */
    private void llega(Navegando n, double latitud, double longitud) {
        posicion(latitud, longitud);
        esperar(() -> Servidor.ultima("ap.php") != null && Servidor.ultima("ap.php").optDouble("Latitud") == latitud);
        assertEquals(new LatLng(latitud, longitud), n.mapa.getCameraPosition().target);
    }

    /** Picks a status, confirms, and waits for Navegando to have the server's answer. */
    private void confirmar(MiEstado m, int radio, Navegando n) {
        int antes = Servidor.peticiones().size();
        ShadowToast.reset();
        ((RadioGroup) m.findViewById(R.id.grupoEstado)).check(radio);
        m.findViewById(R.id.BtnConfirmar).performClick();
        volver(m, n);
        esperar(() -> ShadowToast.showedToast("Estado cambiado."));
        String[] ultima = Servidor.peticiones().get(Servidor.peticiones().size() - 1);
        assertTrue(Servidor.peticiones().size() > antes);
        assertTrue(ultima[0], ultima[0].endsWith("mi_estado/confirmar.php"));
    }
}
