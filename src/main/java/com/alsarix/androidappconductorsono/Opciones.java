/*
 * Shows the app's preference screen from R.xml.opciones, first applying the same horizontal and
 * fullscreen preferences used by the other screens. inicializaUI runs from onCreate, and again
 * when a landscape configuration change arrives while the activity is not paused. Back returns to
 * Navegando.
 */
package com.alsarix.androidappconductorsono;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;

public class Opciones extends PreferenceActivity
{
    boolean paused = false;

    @Override
    public boolean onKeyUp(int codigo, KeyEvent evento)
    {
        // The superclass still sees every key release, but this method always returns false.
        super.onKeyUp(codigo, evento);
        switch(codigo)
        {
            case KeyEvent.KEYCODE_BACK:
                Intent i = new Intent(this, Navegando.class);
                startActivity(i);
                finish();
                break;
        }
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        paused = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (!paused && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            inicializaUI();
        }
    }

    private void inicializaUI()
    {

        paused = false;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // With horizontal on and portrait still requested, only landscape is requested and the
        // preferences are not added yet. They are added when onConfigurationChanged rebuilds the
        // screen after the rotation.
        if (pref.getBoolean("horizontal", false) && this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            if(pref.getBoolean("fullscreen", false))
            {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            addPreferencesFromResource(R.xml.opciones);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inicializaUI();
    }
}
