/*
 * Shows the outcome of a payment. It reads dates, amounts, a transaction id and six detail lines
 * from the launching intent's extras and writes them into the layout. A non-empty transaction id
 * switches the image and info text to the success variants; otherwise the error text stays. The
 * back key and the confirm button both go through finalizar to Navegando. Orientation and
 * fullscreen follow the same "horizontal" and "fullscreen" preferences and pause flag as the
 * password screen.
 */
package com.alsarix.androidappconductorsono;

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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class DetallePago extends AppCompatActivity {

    private boolean paused = false;

    /**
     * Turns "aaaa-mm-dd hh:mm:ss" into "dd/mm/aaaa hh:mm:ss" by swapping the date parts and
     * keeping only the first token after the space. Input without a space or with fewer than three
     * date parts throws ArrayIndexOutOfBoundsException, which the caller in inicializaUI catches.
     */
    public String formatoFecha(String fecha) {
        String[] comp = fecha.split(" ");
        String[] compFecha = comp[0].split("-");

        return compFecha[2]+"/"+compFecha[1]+"/"+compFecha[0]+" "+comp[1];
    }

    /**
     * Back returns to Navegando; false is returned on every path.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finalizar();
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Only a switch to landscape while the screen is not paused locks landscape and rebuilds the
     * layout.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (paused == false) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                inicializaUI();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inicializaUI();
    }

    /**
     * When "horizontal" is on and portrait is currently requested, this only requests landscape;
     * the layout is built on the next call, once portrait is no longer requested.
     */
    private void inicializaUI() {
        paused = false;
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean horizontal = SP.getBoolean("horizontal", false);

        if (horizontal && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (SP.getBoolean("fullscreen", false)) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            setContentView(R.layout.activity_detalles_pago);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            toolbar.setNavigationIcon(R.mipmap.ic_launcher);

            // Empty defaults let the views show blanks when extras cannot be read.
            String costo = "", descuento = "", total = "", detalles = "", fecha_ini = "", fecha_fin = "", transaccion = "";
            String Det1 = "", Det2 = "", Det3 = "", Det4 = "", Det5 = "", Det6 = "";
            String info = getString(R.string.pago_info_error);

            // Extraction stops at the first exception. For example, a malformed Fecha_ini skips
            // every later field, including transaccion, so everything stays empty and the error
            // info is shown.
            try {
                Bundle bun = getIntent().getExtras();
                fecha_ini = formatoFecha(bun.getString("Fecha_ini"));
                fecha_fin = formatoFecha(bun.getString("Fecha_fin"));
                transaccion = bun.getString("Transaccion");
                costo = bun.getString("Costo");
                descuento = bun.getString("Descuento");
                total = bun.getString("Total");
                detalles = bun.getString("Detalles");
                Det1 = bun.getString("Det1");
                Det2 = bun.getString("Det2");
                Det3 = bun.getString("Det3");
                Det4 = bun.getString("Det4");
                Det5 = bun.getString("Det5");
                Det6 = bun.getString("Det6");
            } catch (Exception ex) {
                Log.e("DetallesPago", ex.toString());
            }

            TextView txtinfo = (TextView) findViewById(R.id.info);
            TextView txttotal = (TextView) findViewById(R.id.total);
            TextView txtcosto = (TextView) findViewById(R.id.costo);
            TextView txtdescuento = (TextView) findViewById(R.id.descuento);
            TextView txtfechaini = (TextView) findViewById(R.id.fechaini);
            TextView txtfechafin = (TextView) findViewById(R.id.fechafin);
            TextView txttransaccion = (TextView) findViewById(R.id.transaccion);
            TextView txtdet1 = (TextView) findViewById(R.id.Det1);
            TextView txtdet2 = (TextView) findViewById(R.id.Det2);
            TextView txtdet3 = (TextView) findViewById(R.id.Det3);
            TextView txtdet4 = (TextView) findViewById(R.id.Det4);
            TextView txtdet5 = (TextView) findViewById(R.id.Det5);
            TextView txtdet6 = (TextView) findViewById(R.id.Det6);
            ImageView image = (ImageView) findViewById(R.id.image);
            ImageButton btnconfirmar = (ImageButton) findViewById(R.id.BtnConfirmar);

            // Success is decided only by a non-empty transaction id; the amounts play no part.
            if (!transaccion.equals("")) {
                image.setImageResource(R.drawable.img_success);
                info = getString(R.string.pago_info_ok);
            }

            txtinfo.setText(info);
            // Only the total gets the "$" prefix; costo and descuento are shown as received.
            txttotal.setText("$" + total);
            txtcosto.setText(costo);
            txtdescuento.setText(descuento);
            txtfechaini.setText(fecha_ini);
            txtfechafin.setText(fecha_fin);
            txttransaccion.setText(transaccion);
            txtdet1.setText(Det1);
            txtdet2.setText(Det2);
            txtdet3.setText(Det3);
            txtdet4.setText(Det4);
            txtdet5.setText(Det5);
            txtdet6.setText(Det6);

            btnconfirmar.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    finalizar();
                }
            });
        }
    }

    /**
     * Shared exit path for the back key and the confirm button: it opens Navegando and closes this
     * screen.
     */
    public void finalizar() {
        Intent navegando = new Intent(this, Navegando.class);
        startActivity(navegando);
        finish();
    }
}
