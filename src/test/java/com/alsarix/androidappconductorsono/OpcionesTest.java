/*
 * Tests the settings screen and the screens that read its values. Opening it from Navegando's menu
 * finishes Navegando. Its first three items are toggled and the third letter size is chosen from
 * the list dialog. Back then starts Navegando anew. vertical builds each next screen the way
 * Android would for one declared portrait on a portrait device, and girar applies the landscape
 * the screen asks for. After that, the test checks landscape, fullscreen, the TTS data check and
 * the 30sp letter size on RecogerPasajero.
 */
package com.alsarix.androidappconductorsono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 14: the settings screen, from Navegando's menu, and the screens that read the settings. */
public class OpcionesTest extends Anfitrion {

    @Test
    public void opciones() throws Exception {
        Navegando n = entrar();
        shadowOf(n).clickMenuItem(R.id.configuracion);
        assertTrue(n.isFinishing());
        Opciones o = siguiente(Opciones.class);
        // The looper is drained so the preference list is populated before its items are clicked
        // by position.
        shadowOf(Looper.getMainLooper()).idle();
        ListView lista = o.getListView();
        for (int i = 0; i < 4; i++) {
            // Clicks go by position with a null view; positions 0-2 are toggles and position 3
            // opens the letter size list.
            lista.performItemClick(null, i, i);  // horizontal, fullscreen, tts; then the letter size list
        }
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(p.getBoolean("horizontal", false));
        assertTrue(p.getBoolean("fullscreen", false));
        assertTrue(p.getBoolean("tts", false));
        assertEquals("GRA", p.getString("letra", ""));

        // Back on the settings screen starts Navegando again; vertical picks up that intent.
        o.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ActivityController<Navegando> c = vertical(Navegando.class);
        Navegando otra = c.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, otra.getRequestedOrientation());
        // Before the turn, the session text view is absent. It is found only after girar, so the
        // layout is set once the landscape configuration arrives.
        assertNull(otra.findViewById(R.id.textoSesion));
        girar(c);
        assertTrue(((TextView) otra.findViewById(R.id.textoSesion)).getText().toString().startsWith("P\u00e9rez"));
        assertNotEquals(0, otra.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // With tts on, the new Navegando starts the TTS data check.
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(app).getNextStartedActivity().getAction());

        // The letter size is read by the pick-up screen: a trip offer accepted there.
        push("NuevoViaje", "{\"IdViaje\": 501, \"Observaciones\": \"Pasajera con valijas, tocar bocina\","
                + " \"IdCercanos\": \"1,4\", \"IdGCMCercanos\": \"\", \"IdGCMPasajero\": \"gcm-pasajero-501\"}");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.BtnAceptarViaje).performClick();
        ActivityController<RecogerPasajero> r = vertical(RecogerPasajero.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, r.get().getRequestedOrientation());
        girar(r);
        TextView origen = r.get().findViewById(R.id.dirOrigen);
        // "GRA" gives 30sp, converted to pixels with the screen's display metrics and compared
        // within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30,
                origen.getResources().getDisplayMetrics()), origen.getTextSize(), 0.01);
    }

    /** Opens the next screen as Android does one declared portrait in the manifest, on a portrait device. */
    private <T extends Activity> ActivityController<T> vertical(Class<T> pantalla) {
        // A one-element array lets the lambda store the intent, since a captured local must be
        // effectively final.
        final Intent[] i = new Intent[1];
        // Each call takes the next started intent, so the wait ends on the first one, which must
        // name the expected screen.
        esperar(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(pantalla.getName(), i[0].getComponent().getClassName());
        // The portrait qualifier and the portrait request are set before setup, as a portrait
        // declaration in the manifest would do.
        RuntimeEnvironment.setQualifiers("port");
        ActivityController<T> c = Robolectric.buildActivity(pantalla, i[0]);
        c.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return c.setup();
    }

    /** The device turns to the landscape the screen asked for; the screen handles the change itself. */
    private static void girar(ActivityController<?> c) {
        RuntimeEnvironment.setQualifiers("land");
        // configurationChange runs without recreating the screen, and the looper is drained so
        // work posted by the change runs before checks.
        c.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
