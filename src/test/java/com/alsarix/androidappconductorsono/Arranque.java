package com.alsarix.androidappconductorsono;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.Servidor;

/**
 * The start example (README): plays Android's part only. It starts the replacement server,
 * launches Inicio as the launcher does, waits for the splash and prints the screen that the app
 * opens next.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test
    public void iniciar() throws Exception {
        Servidor.iniciar();
        Inicio inicio = Robolectric.buildActivity(Inicio.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent siguiente = null;
        for (int i = 0; i < 200 && siguiente == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            siguiente = shadowOf(inicio).getNextStartedActivity();
        }
        System.out.println("Pantalla: " + (siguiente == null ? "ninguna" : siguiente.getComponent().getShortClassName()));
    }
}
