/*
 * Tests changing the password from Navegando's menu after a full login through entrar. Each case
 * fills the three password fields and presses Confirmar through confirmar, then checks the toast,
 * the request the server recorded and the password stored in the server's conductores record.
 * Local checks must fail before any request is sent. A request the server refuses, or one that
 * fails, must leave the screen open with no new activity.
 */
package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** Job 13: changing the password from Navegando's menu. */
public class CambiarPassTest extends Anfitrion {

    @Test
    public void cambiarContrasena() throws Exception {
        CambiarPass c = abrir();
        confirmar(c, "clave123", "nueva456", "nueva456");
        // The request runs in the background, so the test polls until the screen finishes.
        esperar(c::isFinishing);
        assertEquals("Contrase\u00f1a modificada", ShadowToast.getTextOfLatestToast());
        siguiente(Navegando.class);
        // Conductor 1's stored password on the server now holds the new value.
        assertEquals("nueva456", Servidor.buscar("conductores", 1).getString("contrasena"));
    }

    /** Empty, too short or not only letters/digits, differing: toasts and nothing sent; a wrong old one: the server's message. */
    @Test
    public void reglas() throws Exception {
        CambiarPass c = abrir();
        confirmar(c, "", "nueva456", "nueva456");
        assertEquals("Complete todos los campos.", ShadowToast.getTextOfLatestToast());
        // Too short and non-alphanumeric input share one message.
        String corta = "La contrase\u00f1a nueva debe tener al menos 6 caracteres, solo letras y n\u00fameros.";
        // Five characters, one below the minimum of 6.
        confirmar(c, "clave123", "abc12", "abc12");
        assertEquals(corta, ShadowToast.getTextOfLatestToast());
        // The hyphen alone breaks the letters-and-digits rule.
        confirmar(c, "clave123", "nueva-456", "nueva-456");
        assertEquals(corta, ShadowToast.getTextOfLatestToast());
        confirmar(c, "clave123", "nueva456", "nueva457");
        assertEquals("Las contrase\u00f1as nuevas no coinciden.", ShadowToast.getTextOfLatestToast());
        // None of the four rejected attempts sent a request.
        assertNull(Servidor.ultima("cambiar_contrasena/confirmar.php"));

        confirmar(c, "clave999", "nueva456", "nueva456");
        // The progress dialog exists once the request started and stops showing once the answer
        // arrived.
        esperar(() -> c.procesar != null && !c.procesar.isShowing());
        assertEquals("La contrase\u00f1a actual es incorrecta", ShadowToast.getTextOfLatestToast());
        // The server received the new password yet kept the old one, because the current password
        // was wrong.
        assertEquals("nueva456", Servidor.ultima("cambiar_contrasena/confirmar.php").getString("ContrasenaNueva"));
        assertFalse(c.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("clave123", Servidor.buscar("conductores", 1).getString("contrasena"));

        Servidor.caido(true); // a failed request keeps the screen open
        confirmar(c, "clave123", "nueva456", "nueva456");
        // Waits for the background request and its result to reach the screen before checking it
        // stayed open.
        terminarTareas();
        assertFalse(c.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Logs in, picks the change-password menu item and returns the screen that opens.
     */
    private CambiarPass abrir() {
        Navegando n = entrar();
        shadowOf(n).clickMenuItem(R.id.cambiarPass);
        return siguiente(CambiarPass.class);
    }

    /**
     * Fills old, new and repeated new passwords and presses Confirmar without waiting.
     */
    private static void confirmar(CambiarPass c, String antigua, String nueva, String nueva2) {
        escribir(c, R.id.TextContrasenaAntigua, antigua);
        escribir(c, R.id.TextContrasenaNueva, nueva);
        escribir(c, R.id.TextContrasenaNueva2, nueva2);
        c.findViewById(R.id.BtnConfirmar).performClick();
    }
}
