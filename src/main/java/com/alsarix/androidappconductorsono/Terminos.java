/*
 * Shows a terms screen whose layout is built by inicializaUI, both from onCreate and when a
 * landscape configuration change arrives while not paused. The accept button writes an acceptance
 * string to the private internal file "terminos.txt", then opens Login and closes this screen. The
 * cancel button and the back key both show the same confirmation dialog, whose positive button
 * clears notification 1 and closes the screen. The paused flag is set in onPause and cleared at
 * each rebuild, so configuration changes arriving while paused leave the layout alone.
 */
package com.alsarix.androidappconductorsono;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.OutputStreamWriter;

public class Terminos extends AppCompatActivity {
    /**
     * True after onPause until the next inicializaUI call; while true, onConfigurationChanged
     * skips the rebuild.
     */
    boolean paused=false;

    /**
     * Each call builds a fresh dialog and leaves it to the caller to show it.
     */
    public Dialog crearDialogoVolver() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Configuramos el titulo del dialogo
        builder.setTitle(getString(R.string.dialog_confirmacion_cancelarviaje_tit));
        // Configuramos el mensaje a mostrar
        builder.setMessage(getString(R.string.dialog_finish_trip_message));
        // Añadimos el boton de afirmación
        builder.setPositiveButton(getString(R.string.dialog_finish_trip_quit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.i("DialogosRA", "Confirmación Aceptada.");
                //cancelamos la notificación del icono en la barra de estado de Android
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Removes this app's status bar notification with id 1 before the screen closes.
                notificationManager.cancel(1);
                // Cerramos la actividad
                Terminos.this.finish();

                dialog.cancel();
            }
        });
        // Añadimos el boton de cancelar
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.i("DialogosRA", "Confirmación Cancelada.");
                dialog.cancel();
            }
        });

        // Generamos el dialogo a partir de los settings
        AlertDialog dialogo = builder.create();


        return dialogo;
    }

@Override
public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Si fue pulsado el botón de retroceso
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        // Mostramos el diálogo para confirmación de cancelación del viaje
        Dialog volver = crearDialogoVolver();
        volver.show();
    }

    // super.onKeyUp is never called, so the default back handling of Activity does not run; the
    // screen closes only through the dialog.
    return false;
}

    @Override
    protected void onPause(){
        super.onPause();

        paused=true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Portrait changes are ignored here, and so is any change while paused.
        if (!paused)
            if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                inicializaUI();
            }
    }

    private void inicializaUI(){
        paused=false;
        SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this);
        // With "horizontal" on and portrait requested, this call only asks for landscape and
        // builds no layout. The layout then comes from a later call, such as
        // onConfigurationChanged after the rotation, when landscape is already requested and the
        // else branch runs.
        if(pref.getBoolean("horizontal", false)&&getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else{
            // The fullscreen flag is applied before setContentView so the layout is drawn without
            // the status bar.
            if (pref.getBoolean("fullscreen", false))
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Each rebuild replaces the previous views, so the toolbar and both button listeners
            // below must be set again.
            setContentView(R.layout.activity_terminos);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.mipmap.ic_launcher);

            Button btnAceptar = (Button) findViewById(R.id.BtnAceptar);
            Button btnCancelar = (Button) findViewById(R.id.BtnCancelar);

            btnAceptar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {
                        OutputStreamWriter fout =
                                new OutputStreamWriter(
                                        openFileOutput("terminos.txt", Context.MODE_PRIVATE));

                        fout.write(getString(R.string.accept_term_condition));

                        fout.close();
                    } catch (Exception e) {
                        // A write failure is only logged; the user still goes on to Login.
                        Log.e("Ficheros", "Error al escribir fichero a memoria interna");
                    }

                    Intent intent = new Intent(Terminos.this, Login.class);
                    startActivity(intent);
                    // Finishing keeps the terms screen out of the back stack behind Login.
                    Terminos.this.finish();
                }
            });
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Mostramos el diálogo para confirmación de cancelación del viaje
                    Dialog volver = crearDialogoVolver();
                    volver.show();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inicializaUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.terminos, menu);
        return true;
    }
}
