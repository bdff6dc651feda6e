/*
 * Tests the messages screen, reached from Navegando's menu, under Robolectric against the test
 * server held by Servidor. abrir is the shared way in and returns only once the history list has
 * an adapter. fila, texto and icono read a row by asking the adapter for a freshly built view. The
 * send path needs a set order: choose a predefined message, type text, press the positive button,
 * then pick up the newly started Mensajes and wait for its list again.
 */
package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** Job 12: the messages screen, from Navegando's menu. */
public class MensajesTest extends Anfitrion {

    @Test
    public void mensajes() throws Exception {
        // abrir has already waited for the adapter, so the count below is taken on loaded data
        // rather than an empty list.
        Mensajes m = abrir();
        ListView lista = m.findViewById(R.id.listViewHistorial);
        assertEquals(3, lista.getAdapter().getCount());
        View fila = fila(lista, 0);
        assertEquals("11/05/2024\n17:05", texto(fila, R.id.textFecha));
        assertEquals("Corte en Av. Nuestra Se\u00f1ora de Luj\u00e1n por obras.", texto(fila, R.id.textTexto));
        // Icons are compared by the resource id their drawable was built from: row 0 is an
        // incoming message and row 1 an outgoing one.
        assertEquals(R.drawable.mje_entrante, icono(fila));
        assertEquals(R.drawable.mje_saliente, icono(fila(lista, 1)));
        assertEquals("10/05/2024\n08:35", texto(fila(lista, 1), R.id.textFecha));

        lista.performItemClick(fila, 0, 0);
        AlertDialog detalle = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(detalle.isShowing());
        assertTrue(shadowOf(detalle).getMessage().toString().startsWith(
                "11/05/2024 17:05\n\nCorte en Av. Nuestra Se\u00f1ora de Luj\u00e1n por obras."));

        m.findViewById(R.id.BtnEnviar).performClick();
        AlertDialog enviar = ShadowAlertDialog.getLatestAlertDialog();
        Spinner predefinidos = enviar.findViewById(R.id.MensajePredefinido);
        // The spinner gets its adapter only after the predefined messages arrive, so counting
        // before this wait could fail.
        esperar(() -> predefinidos.getAdapter() != null);
        assertEquals(4, predefinidos.getAdapter().getCount());
        assertEquals("Tr\u00e1nsito demorado", ((ClaseMensaje) predefinidos.getAdapter().getItem(2)).getTexto());
        predefinidos.setSelection(1);
        ((EditText) enviar.findViewById(R.id.TextContenido)).setText("Estoy en la esquina al 100%");
        enviar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sending opens a new Mensajes rather than refreshing this one, so its list is looked up
        // and awaited afresh.
        Mensajes otra = siguiente(Mensajes.class);
        assertEquals("Mensaje enviado.", ShadowToast.getTextOfLatestToast());
        // The text sent is the predefined text, then " - ", then the typed text: "Llego en 5
        // minutos" + " - " + "Estoy en la esquina al 100%".
        assertEquals("Llego en 5 minutos - Estoy en la esquina al 100%", Servidor.ultima("enviar.php").getString("Texto"));
        ListView nueva = otra.findViewById(R.id.listViewHistorial);
        esperar(() -> nueva.getAdapter() != null);
        // The history grows from 3 to 4 rows, and the message just sent is first, with the
        // outgoing icon.
        assertEquals(4, nueva.getAdapter().getCount());
        assertEquals("Llego en 5 minutos - Estoy en la esquina al 100%", texto(fila(nueva, 0), R.id.textTexto));
        assertEquals(R.drawable.mje_saliente, icono(fila(nueva, 0)));
        nueva.performItemClick(fila(nueva, 0), 0, 0);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("\n\nLlego en 5 minutos - Estoy en la esquina al 100%\n\n"));
    }

    /** With no predefined messages and no text, Enviar only gives a toast. */
    @Test
    public void mensajeVacio() throws Exception {
        // Emptying the server's predefined list before opening leaves the spinner with nothing to
        // choose.
        Servidor.estado().put("mensajesPredefinidos", new JSONArray());
        Mensajes m = abrir();
        m.findViewById(R.id.BtnEnviar).performClick();
        AlertDialog enviar = ShadowAlertDialog.getLatestAlertDialog();
        Spinner predefinidos = enviar.findViewById(R.id.MensajePredefinido);
        esperar(() -> predefinidos.getAdapter() != null);
        enviar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is drained so the toast is shown before it is read. No enviar.php request is
        // recorded, so nothing was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Escriba un mensaje o elija uno predefinido.", ShadowToast.getTextOfLatestToast());
        assertNull(Servidor.ultima("enviar.php"));
    }

    /**
     * Logs in, opens the menu item, takes the Mensajes that was started, and waits until its list
     * is filled.
     */
    private Mensajes abrir() {
        Navegando n = entrar();
        shadowOf(n).clickMenuItem(R.id.mensajes);
        Mensajes m = siguiente(Mensajes.class);
        ListView lista = m.findViewById(R.id.listViewHistorial);
        esperar(() -> lista.getAdapter() != null);
        return m;
    }

    private static View fila(ListView lista, int i) {
        // Passing null as convertView makes the adapter build a new row on each call, independent
        // of what the ListView has laid out.
        return lista.getAdapter().getView(i, null, lista);
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    private static int icono(View fila) {
        // Reads, through the Robolectric shadow, which drawable resource the row's icon came from,
        // so it can be compared with R.drawable ids.
        return shadowOf(((ImageView) fila.findViewById(R.id.imgOperador)).getDrawable()).getCreatedFromResId();
    }
}
