/*
 * Drives the terms screen and the login screen against the replacement server and checks what each
 * choice leaves behind: the terms file, the session file, the server's sessions record and the
 * values in Config. Each test starts from a fresh launch with lanzar and follows the screens the
 * app opens with siguiente, which waits for each started activity and opens it. aLogin and
 * ingresar chain the steps that reach Login and fill its three fields, so a test only picks the
 * credentials.
 */
package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** Jobs 2 (Terminos) and 3 (Login). */
public class AccesoTest extends Anfitrion {

    /** Back and Cancelar ask before closing and write nothing; Aceptar writes terminos.txt and opens Login. */
    @Test
    public void terminos() {
        lanzar();
        Terminos t = siguiente(Terminos.class);
        // Back arrives as a key-up event, and the dialog it raises is read next as the latest one.
        t.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog volver = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(volver.isShowing());
        volver.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the main looper run what the button click posted, so isFinishing reflects the
        // choice.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(t.isFinishing());
        t.findViewById(R.id.BtnCancelar).performClick();
        AlertDialog cancelar = ShadowAlertDialog.getLatestAlertDialog();
        // Proves Cancelar raised its own dialog rather than the Back dialog being found again.
        assertNotSame(volver, cancelar);
        cancelar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(t.isFinishing());
        // Neither way out accepted the terms, so the file that marks acceptance must still be
        // absent.
        assertFalse(app.getFileStreamPath("terminos.txt").exists());

        // With no terms file, a new launch again leads to Terminos.
        lanzar();
        siguiente(Terminos.class).findViewById(R.id.BtnAceptar).performClick();
        siguiente(Login.class);
        assertTrue(app.getFileStreamPath("terminos.txt").exists());
    }

    /** Good credentials: a new session on the server, in the file and in Config; Navegando and the welcome. */
    @Test
    public void ingresar() throws Exception {
        Login login = aLogin();
        ingresar(login, "jperez", "clave123", "AB123CD");
        // The login answer comes from a background request, so the test polls until Login
        // finishes.
        esperar(login::isFinishing);
        assertEquals("Bienvenido/a Juan P\u00e9rez", ShadowToast.getTextOfLatestToast());
        siguiente(Navegando.class);
        JSONObject archivo = new JSONObject(new String(Files.readAllBytes(
                app.getFileStreamPath("datos_sesion.txt").toPath()), StandardCharsets.UTF_8));
        // The session id written to the file must match an open server session for conductor 1 and
        // the id held in Config.
        int sesion = archivo.getInt("IdSesion");
        JSONObject enServidor = Servidor.buscar("sesiones", sesion);
        assertTrue(enServidor.getBoolean("abierta"));
        assertEquals(1, enServidor.getInt("conductor"));
        assertEquals(1, archivo.getInt("IdVehiculo"));
        Config config = (Config) app;
        assertEquals(sesion, config.getIdSesion());
        assertEquals(1, config.getIdConductor());
        assertEquals("AB123CD", config.getPatente());
        assertEquals(120.0, config.getBajada(), 0);
    }

    /** An empty field: a toast and nothing sent; wrong credentials: the server's message, no session. */
    @Test
    public void ingresoRechazado() {
        Login login = aLogin();
        ingresar(login, "jperez", "", "AB123CD");
        assertEquals("Complete todos los campos.", ShadowToast.getTextOfLatestToast());
        // A null last request shows the empty-field check runs before anything is sent.
        assertNull(Servidor.ultima("login/ingresar.php"));
        ingresar(login, "jperez", "clave999", "AB123CD");
        // The rejection arrives asynchronously, so the test waits for the server's toast text.
        esperar(() -> "Usuario o contrase\u00f1a incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        // Confirms the second attempt did reach the server with the typed password.
        assertEquals("clave999", Servidor.ultima("login/ingresar.php").optString("Contrasena"));
        assertFalse(login.isFinishing());
        assertFalse(app.getFileStreamPath("datos_sesion.txt").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Launches, accepts the terms and returns the Login screen that opens next.
     */
    private Login aLogin() {
        lanzar();
        siguiente(Terminos.class).findViewById(R.id.BtnAceptar).performClick();
        return siguiente(Login.class);
    }

    /**
     * Fills the three fields and presses Ingresar without waiting for any answer.
     */
    private static void ingresar(Login login, String usuario, String contrasena, String patente) {
        escribir(login, R.id.TextUsuario, usuario);
        escribir(login, R.id.TextContrasena, contrasena);
        escribir(login, R.id.TextPatente, patente);
        login.findViewById(R.id.BtnIngresar).performClick();
    }
}
