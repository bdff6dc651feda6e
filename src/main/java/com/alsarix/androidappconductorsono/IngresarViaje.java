/*
 * Lets a driver register a trip. The origin is either the current position passed in the starting
 * intent or a typed address, and the destination is optional and typed. Each typed address is
 * resolved by Places autocomplete or by a geocoder search whose Argentine results appear in a
 * picker dialog. Picking a point stores its name and coordinates in fields and sets EstadoOrigen
 * or EstadoDestino to 1, while any edit of the matching text field resets the flag to 0; when both
 * ends are known, the picker dialogs compute a great-circle distance and a fare. The confirm
 * button checks those flags, builds a JSON body and hands it to Webservice, which posts it and, on
 * an OK reply, opens LlevarPasajero. Five quick volume-key presses send a panic request through
 * Panico, and inicializaUI must run first because it builds the layout and loads the fare settings
 * from Config.
 */
package com.alsarix.androidappconductorsono;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IngresarViaje extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    JSONObject jsonReserva;
    ProgressDialog procesar;
    /**
     * distancia holds the last computed distance in whole meters, and metros is the number of
     * meters per fare unit taken from Config.
     */
    int distancia,metros,idConductor;
    /**
     * latitud and longitud are the current position read from the intent extras, where 0.0 in
     * either one means no known position; the Origen and Destino pairs are the resolved trip ends.
     */
    double tarifa,bajada,ficha,LongitudOrigen,LatitudOrigen, LatitudDestino, LongitudDestino,latitud,longitud;
    /**
     * tipo is either "origen" or "destino" and tells ObtenerDireccion which picker to open;
     * Localidad is sent with a typed origin.
     */
    String DirOrigen, DirDestino, tipo, Localidad;
    /**
     * Holds the filtered candidates from the last successful geocoder search; both picker dialogs
     * index into it by the tapped position.
     */
    List<Address> direcciones;
    Address miDireccion;
    /**
     * Shared by both TextWatchers: it is raised when the text being replaced is the hint and
     * lowered when the field has been emptied.
     */
    boolean ban = false;
    int idVehiculo;
    /**
     * A value of 1 means the stored name and coordinates match what the field shows; 0 means the
     * field is unresolved and confirm will refuse it.
     */
    int EstadoOrigen,EstadoDestino;
    PlaceAutocompleteAdapter mAdapter;
    GoogleApiClient mGoogleApiClient;
    /**
     * When true, onConfigurationChanged ignores rotations; only inicializaUI clears it.
     */
    boolean paused = false;
    /**
     * Number of consecutive volume key-ups, each within 2000 ms of the one before, and the time of
     * the last one, with 0 meaning no series is running.
     */
    int contadorPanico = 0;
    long tiempoPanico = 0;

    /**
     * Sends the panic request for the vehicle id given as the only parameter and vibrates on
     * success. doInBackground returns true only when the JSON reply has an OK key; any network,
     * parse or encoding exception is logged and yields false, so the device gives no feedback.
     */
    private class Panico extends AsyncTask<Integer,Void,Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            Boolean b;

            try {

                int idVehiculo = params[0];
                Config config = (Config) getApplicationContext();
                HttpClient httpClient = new DefaultHttpClient();
                HttpPut put = new HttpPut(config.getURL() + "/conductor/navegando/panico.php");
                put.setHeader("content-type", "application/json");
                // Both timeouts are 40000 ms, so a stalled server can hold this background task
                // that long before execute throws and the result becomes false.
                put.getParams().setParameter("http.socket.timeout", 40000);
                put.getParams().setParameter("http.connection.timeout", 40000);

                JSONObject dato = new JSONObject();
                dato.put("Clave","CLAVE_API_PLACEHOLDER");
                dato.put("IdVehiculo", idVehiculo);
                StringEntity entity = new StringEntity(dato.toString());
                put.setEntity(entity);

                HttpResponse resp = httpClient.execute(put);
                String respStr = EntityUtils.toString(resp.getEntity());
                JSONObject respJSON = new JSONObject(respStr);
                if (respJSON.has("OK")) {
                   b = true;
                }
                else
                {
                    b = false;
                }


            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                b = false;
            }
            return b;
        }


        protected void onProgressUpdate(Void... values) {
        }

        protected void onPreExecute() {

        }

        /**
         * Runs on the UI thread after doInBackground; a false result does nothing.
         */
        protected void onPostExecute(Boolean result) {
            if (result)
            {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                vibrator.vibrate(1000);
            }
        }
    }


    /**
     * Below 1000 it returns the whole number with " mts", otherwise kilometres with two decimals.
     * For example, 999 gives "999 mts" and 1500 gives "1.50 kms". String.format uses the default
     * locale, so the decimal separator may be a comma.
     */
    public String formato_distancia (int metros) {

        if (metros < 1000)
        {
            return metros + " mts";
        }
        else
        {
            double kms = (double)metros / 1000;
            return (String.format("%.2f", kms)+ " kms");
        }

    }

    /**
     * A tapped prediction only carries a place id, so the details are fetched asynchronously and
     * mUpdatePlaceDetailsCallback fills the origin fields when the lookup returns.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final AutocompletePrediction item = mAdapter.getItem(position);
            final String placeId = item.getPlaceId();
            final CharSequence primaryText = item.getPrimaryText(null);
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

        }
    };

    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // On a failed lookup the buffer is released and the origin fields and EstadoOrigen
            // keep their previous values.
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            }
            // Only the first place is read, and it is read before release frees the buffer.
            final Place place = places.get(0);
            DirOrigen = place.getName().toString();
            LatitudOrigen = place.getLatLng().latitude;
            LongitudOrigen = place.getLatLng().longitude;
            // This path has no locality, so Localidad becomes empty and confirm sends an empty
            // encoded Localidad; it also leaves distancia and tarifa as they were.
            Localidad = "";
            EstadoOrigen = 1;
            places.release();
        }
    };


    /**
     * Destination counterpart of mAutocompleteClickListener; it uses the same shared mAdapter and
     * delivers to mUpdatePlaceDetailsCallback2.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener2 = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final AutocompletePrediction item = mAdapter.getItem(position);
            final String placeId = item.getPlaceId();
            final CharSequence primaryText = item.getPrimaryText(null);
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback2);

        }
    };

    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback2
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            }
            final Place place = places.get(0);
            DirDestino = place.getName().toString();
            LatitudDestino = place.getLatLng().latitude;
            LongitudDestino = place.getLatLng().longitude;
            // Only the flag is set here; distance and fare are not recomputed on this path.
            EstadoDestino = 1;

            places.release();
        }
    };



   /**
    * Builds a list dialog from direcciones, which ObtenerDireccion must have filled first. Each
    * entry shows the first comma-separated part of the address line plus the locality, so "A, B,
    * Argentina" with locality C shows "A, C". A null locality is concatenated as the text "null".
    */
   public Dialog CreateDialogSelOrigen()
        {
            final CharSequence sel_origenes[];

            sel_origenes = new CharSequence[direcciones.size()];

            for (int i = 0; i <direcciones.size(); i++)
            {
                String[] dir = direcciones.get(i).getAddressLine(0).split(", ");
                sel_origenes[i] = dir[0] + ", " + direcciones.get(i).getLocality();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.seleccione_origen))
                    .setItems(sel_origenes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            EditText dirSeleccionada= (EditText) findViewById(R.id.TextPosOrigen);
                            String[] dir = direcciones.get(item).getAddressLine(0).split(", ");
                            DirOrigen = dir[0];
                            // setText fires the origin TextWatcher, whose onTextChanged sets
                            // EstadoOrigen to 0, so the flag is set to 1 only after this call.
                            dirSeleccionada.setText(DirOrigen);
                            LatitudOrigen = direcciones.get(item).getLatitude();
                            LongitudOrigen = direcciones.get(item).getLongitude();
                            Localidad = direcciones.get(item).getLocality();
                            EstadoOrigen = 1;
                            // Distance and fare are recomputed only when the destination is
                            // already resolved; otherwise the labels keep their old text.
                            if (EstadoDestino == 1)
                            {
                                // Spherical law of cosines on radians: acos(sin φ1 sin φ2 + cos φ1
                                // cos φ2 cos Δλ) times 6370947. For example, two equator points
                                // 0.01° of longitude apart give about 1111.9, which is floored to
                                // 1111 and shown as 1.11 kms.
                                double or_lat_rad = LatitudOrigen * Math.PI / 180;
                                double or_lon_rad = LongitudOrigen * Math.PI / 180;
                                double dest_lat_rad = LatitudDestino * Math.PI / 180;
                                double dest_lon_rad = LongitudDestino * Math.PI / 180;

                                // distancia sobre la esfera terrestre, en metros
                                double result = Math.acos(Math.sin(or_lat_rad) * Math.sin(dest_lat_rad) +
                                        Math.cos(or_lat_rad) * Math.cos(dest_lat_rad) *
                                                Math.cos(or_lon_rad - dest_lon_rad)) * 6370947;
                                // Flooring drops the fractional meter. If rounding pushes the acos
                                // argument past 1, acos returns NaN and the int cast turns it into
                                // 0.
                                result=Math.floor(result);
                                distancia = (int) result;

                                // The fare is changed only when all three Config values are
                                // non-zero; otherwise tarifa keeps whatever it held before.
                                if (metros != 0 && bajada != 0.0 && ficha != 0.0)
                                {
                                    // distancia / metros is integer division, so partial units are
                                    // dropped. With metros 100, ficha 5 and bajada 20, a distance
                                    // of 2550 m gives 25 × 5 + 20 = 145.
                                    tarifa = ((distancia / metros) * ficha) + bajada;
                                }
                                TextView DistanciaV = (TextView) findViewById(R.id.TextDistancia);
                                DistanciaV.setText(getString(R.string.distancia) + formato_distancia(distancia));
                                TextView Costo_aprox = (TextView) findViewById(R.id.TextCosto);

                                Costo_aprox.setText(getString(R.string.costo_aprox) +
                                        String.format("%.2f", tarifa));



                            }
                        }
                    });
            return builder.create();
        }


    /**
     * Destination twin of CreateDialogSelOrigen. The difference is the fallback when no origin is
     * resolved, where the distance is measured from the current position received in the intent.
     */
    public Dialog CreateDialogSelDestino()
    {
        final CharSequence sel_destino[];

        sel_destino = new CharSequence[direcciones.size()];

        for (int i = 0; i <direcciones.size(); i++)
        {
            String[] dir = direcciones.get(i).getAddressLine(0).split(", ");
            sel_destino[i] = dir[0] + ", " + direcciones.get(i).getLocality();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.seleccione_destino))
                .setItems(sel_destino, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        EditText dirSeleccionada= (EditText) findViewById(R.id.TextPosDestino);
                        String[] dir = direcciones.get(item).getAddressLine(0).split(", ");
                        DirDestino = dir[0];
                        // setText resets EstadoDestino through the destination TextWatcher, so the
                        // flag is set afterwards.
                        dirSeleccionada.setText(DirDestino);
                        LatitudDestino = direcciones.get(item).getLatitude();
                        LongitudDestino = direcciones.get(item).getLongitude();
                        EstadoDestino = 1;
                        if (EstadoOrigen == 1) {

                            double or_lat_rad = LatitudOrigen * Math.PI / 180;
                            double or_lon_rad = LongitudOrigen * Math.PI / 180;
                            double dest_lat_rad = LatitudDestino * Math.PI / 180;
                            double dest_lon_rad = LongitudDestino * Math.PI / 180;

                            double result = Math.acos(Math.sin(or_lat_rad) * Math.sin(dest_lat_rad) +
                                    Math.cos(or_lat_rad) * Math.cos(dest_lat_rad) *
                                            Math.cos(or_lon_rad - dest_lon_rad)) * 6370947;
                            result=Math.floor(result);
                            distancia = (int) result;

                            if (metros != 0 && bajada != 0.0 && ficha != 0.0) {
                                tarifa = ((distancia / metros) * ficha) + bajada;
                            }
                            TextView DistanciaV = (TextView) findViewById(R.id.TextDistancia);
                            DistanciaV.setText(getString(R.string.distancia) + formato_distancia(distancia));
                            TextView Costo_aprox = (TextView) findViewById(R.id.TextCosto);

                            Costo_aprox.setText(getString(R.string.costo_aprox) +
                                    String.format("%.2f", tarifa));
                        } else
                        {
                            // sin origen elegido se calcula desde la posición actual
                            if (longitud != 0.0 && latitud != 0.0) {

                                // Reached only when both current coordinates are non-zero. The
                                // current position replaces the origin in the formula, but
                                // LatitudOrigen and LongitudOrigen are not changed.
                                double or_lat_rad = latitud * Math.PI / 180;
                                double or_lon_rad = longitud * Math.PI / 180;
                                double dest_lat_rad = LatitudDestino * Math.PI / 180;
                                double dest_lon_rad = LongitudDestino * Math.PI / 180;

                                double result = Math.acos(Math.sin(or_lat_rad) * Math.sin(dest_lat_rad) +
                                        Math.cos(or_lat_rad) * Math.cos(dest_lat_rad) *
                                                Math.cos(or_lon_rad - dest_lon_rad)) * 6370947;
                                result=Math.floor(result);
                                distancia = (int) result;
                                if (metros != 0 && bajada != 0.0 && ficha != 0.0) {
                                    tarifa = ((distancia / metros) * ficha) + bajada;
                                }
                                TextView DistanciaV = (TextView) findViewById(R.id.TextDistancia);
                                DistanciaV.setText(getString(R.string.distancia) + formato_distancia(distancia));
                                TextView Costo_aprox = (TextView) findViewById(R.id.TextCosto);
                                Costo_aprox.setText(getString(R.string.costo_aprox) +
                                        String.format("%.2f", tarifa));
                            }
                        }
                    }
                });
        return builder.create();
    }


    /**
     * Each volume key-up within 2000 ms of the previous one increments contadorPanico, and a
     * longer gap restarts the count at 1. For example, presses at 0, 1500, 3000, 4200 and 5900 ms
     * reach 5 and fire Panico, while a 2100 ms gap anywhere restarts the count.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // cinco pulsaciones de volumen seguidas envían la alerta de pánico
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
        {
            long tiempoActual = System.currentTimeMillis();
            if (tiempoPanico == 0)
            {
                contadorPanico = 1;
                tiempoPanico = tiempoActual;
            }
            else
            {
                if ((tiempoActual - tiempoPanico) <= 2000)
                {
                    contadorPanico++;
                    tiempoPanico = tiempoActual;
                }
                else
                {
                    contadorPanico = 1;
                    tiempoPanico = tiempoActual;
                }

            }
            if (contadorPanico == 5)
            {
                // Both values are cleared before the request, so another alert needs a new series
                // of five presses.
                contadorPanico = 0;
                tiempoPanico = 0;
                new Panico().execute(idVehiculo);
            }
            // Returning false reports the volume key as not consumed by this activity.
            return false;
        }
        else
        {
        // Back opens Navegando and finishes this screen, the same as the toolbar navigation icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(IngresarViaje.this, Navegando.class);
            startActivity(intent);
            finish();
        }
        return false;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, rotations are ignored until inicializaUI runs again.
        paused = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a switch to landscape while not paused locks landscape and rebuilds the layout
        // through inicializaUI, which also resets EstadoOrigen, EstadoDestino and jsonReserva.
        if (!paused) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                inicializaUI();
            }

        }
    }

    /**
     * Builds the screen and resets the trip state. It runs from onCreate and after a landscape
     * change, so anything typed or picked before is dropped.
     */
    private void inicializaUI() {
        paused = false;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean horizontal = pref.getBoolean("horizontal", false);

        // With the horizontal preference on and portrait requested, it only requests landscape and
        // returns without a layout; onConfigurationChanged calls this method again when the
        // landscape change arrives.
        if (horizontal && (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {

            boolean fullscreen = pref.getBoolean("fullscreen", false);
            if (fullscreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            setContentView(R.layout.activity_ingresar_viaje);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Setting toolbar icon
            toolbar.setNavigationIcon(R.mipmap.ic_launcher);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IngresarViaje.this, Navegando.class);
                    startActivity(intent);
                    finish();
                }
            });
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Config config = (Config) getApplicationContext();

            // Fare settings are read on each build. In the fare formula used by the pickers,
            // bajada is the fixed base, ficha the price per unit and metros the meters per unit.
            idVehiculo = config.getIdVehiculo();
            idConductor = config.getIdConductor();
            bajada = config.getBajada();
            ficha = config.getFicha();
            metros = config.getMetros();

            jsonReserva = null;

            // The starting intent must carry extras, or getExtras returns null and this line
            // throws. A missing Latitud or Longitud reads as 0.0, which the rest of the code
            // treats as no current position.
            Bundle bundle = this.getIntent().getExtras();
            latitud = bundle.getDouble("Latitud");
            longitud = bundle.getDouble("Longitud");

            // Both ends start unresolved, so confirm refuses a typed origin or destination until
            // one is picked.
            EstadoOrigen = 0;
            EstadoDestino = 0;


            final Button btnConfirmar = (Button) findViewById(R.id.BtnConfirmar);

            final ImageButton btnBuscarOrigen = (ImageButton) findViewById(R.id.BtnBuscarOrigen);

            final ImageButton btnBuscarDestino = (ImageButton) findViewById(R.id.BtnBuscarDestino);

            final RadioButton radPosDeterminada = (RadioButton) findViewById(R.id.RadPosDeterminada);

            final RadioButton radPosActual = (RadioButton) findViewById(R.id.RadPosActual);

            final EditText textPosOrigen = (EditText) findViewById(R.id.TextPosOrigen);

            final EditText textPosDestino = (EditText) findViewById(R.id.TextPosDestino);


            // beforeTextChanged raises ban when the text being replaced is the hint, and
            // afterTextChanged then empties the field, including the character just typed, so
            // input never appends to the hint.
            textPosOrigen.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (ban) {
                        // ban is lowered before setText because setText re-enters this watcher,
                        // and the flag must not trigger a second clear.
                        ban = false;
                        // In current-position mode the field is disabled, so the hint restored by
                        // radPosActual stays.
                        if (textPosOrigen.isEnabled()) {
                            textPosOrigen.setText("");
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after) {
                    if (s.toString().equals("Dir. origen")) {

                        ban = true;
                    }
                }

                public void onTextChanged(CharSequence s,
                                          int start, int before, int count) {
                    // Any change, including a programmatic setText, marks the origin as unresolved
                    // until a new pick sets EstadoOrigen back to 1.
                    EstadoOrigen = 0;


                }
            });


            // Same hint-clearing scheme for the destination, keyed on R.string.destino_opcional
            // and without the enabled check.
            textPosDestino.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (ban) {
                        ban = false;

                        textPosDestino.setText("");

                    }
                }

                public void beforeTextChanged(CharSequence s,
                                              int start, int count, int after) {
                    if (s.toString().equals(getString(R.string.destino_opcional))) {
                        ban = true;
                    }
                }

                public void onTextChanged(CharSequence s,
                                          int start, int before, int count) {

                    EstadoDestino = 0;
                }

            });

            // Switching to a typed origin only re-enables the field; its text and EstadoOrigen are
            // left as they were.
            radPosDeterminada.setOnClickListener(new RadioButton.OnClickListener() {

                public void onClick(View v) {
                    textPosOrigen.setEnabled(true);
                }
            });

            radPosActual.setOnClickListener(new RadioButton.OnClickListener() {

                public void onClick(View v) {
                    // Current-position mode disables the field and restores the hint; that setText
                    // fires the watcher, which sets EstadoOrigen to 0.
                    textPosOrigen.setEnabled(false);
                    textPosOrigen.setText(getString(R.string.dir_origen));
                }
            });

            btnBuscarOrigen.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditText dirOrigenTexto = (EditText) findViewById(R.id.TextPosOrigen);

                    // A search with the hint still in place is refused with a toast; any other
                    // text, even empty text, goes to the geocoder.
                    if (dirOrigenTexto.getText().toString().equals(getString(R.string.dir_origen))) {
                        Toast.makeText(IngresarViaje.this, getString(R.string.ingrese_dir_origen), Toast.LENGTH_LONG).show();
                    } else {
                        // tipo is read in ObtenerDireccion.onPostExecute, so a second search
                        // started before the first ends overwrites it.
                        tipo = "origen";
                        ObtenerDireccion busqueda = new ObtenerDireccion();
                        busqueda.execute(dirOrigenTexto.getText().toString());
                    }

                }
            });

            btnBuscarDestino.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditText dirDestinoTexto = (EditText) findViewById(R.id.TextPosDestino);


                    if (dirDestinoTexto.getText().toString().equals(getString(R.string.destino_opcional))) {

                        Toast.makeText(IngresarViaje.this, getString(R.string.ingrese_dir_destino), Toast.LENGTH_LONG).show();
                    } else {
                        tipo = "destino";
                        ObtenerDireccion busqueda = new ObtenerDireccion();
                        busqueda.execute(dirDestinoTexto.getText().toString());
                    }

                }
            });

            // Builds the trip request from the current fields without recomputing distancia or
            // tarifa. They carry the last values from the picker dialogs, or the default 0 if none
            // has run in this activity instance.
            btnConfirmar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        JSONObject dato = new JSONObject();
                        dato.put("Clave", "CLAVE_API_PLACEHOLDER");
                        dato.put("IdConductor", idConductor);
                        dato.put("IdVehiculo", idVehiculo);
                        dato.put("Distancia", distancia);
                        dato.put("Tarifa", tarifa);

                        RadioGroup grupoPos = (RadioGroup) findViewById(R.id.grupoDir);
                        AutoCompleteTextView dirOrigenTexto = (AutoCompleteTextView) findViewById(R.id.TextPosOrigen);

                        // With the typed-origin radio checked, the origin must be both different
                        // from the hint and resolved; otherwise a toast is shown and nothing is
                        // sent.
                        if (grupoPos.getCheckedRadioButtonId() == R.id.RadPosDeterminada) {

                            if (dirOrigenTexto.getText().toString().equals(getString(R.string.dir_origen))) {

                                Toast.makeText(IngresarViaje.this, getString(R.string.ingrese_dir_valida), Toast.LENGTH_LONG).show();
                                return;
                            }

                            if (EstadoOrigen == 1) {
                                // Names are percent-encoded as ISO-8859-1 before going into the
                                // JSON. A null Localidad makes URLEncoder.encode throw, which ends
                                // in the catch and its error toast.
                                dato.put("DirOrigen", URLEncoder.encode(DirOrigen, "ISO-8859-1"));
                                dato.put("LatitudOrigen", LatitudOrigen);
                                dato.put("LongitudOrigen", LongitudOrigen);
                                dato.put("Localidad", URLEncoder.encode(Localidad, "ISO-8859-1"));
                            } else {

                                Toast.makeText(IngresarViaje.this, getString(R.string.check_dir), Toast.LENGTH_LONG).show();
                                return;
                            }

                        } else {
                            // Current-position mode sends only the coordinates and the PosActual
                            // marker, and Webservice replaces the marker with a reverse-geocoded
                            // DirOrigen and Localidad. The origin fields are overwritten so
                            // LlevarPasajero receives this position.
                            if (latitud != 0.0 && longitud != 0.0) {
                                LatitudOrigen = latitud;
                                LongitudOrigen = longitud;
                                dato.put("PosActual", "ok");
                                dato.put("LatitudOrigen", latitud);
                                dato.put("LongitudOrigen", longitud);
                            } else {

                                Toast.makeText(IngresarViaje.this, getString(R.string.no_get_pos), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        EditText dirDestinoTexto = (EditText) findViewById(R.id.TextPosDestino);

                        // The destination is optional: the hint text means none, and then no
                        // destination keys are sent. Any other text needs EstadoDestino set to 1.
                        if (!dirDestinoTexto.getText().toString().equals(getString(R.string.destino_opcional))) {
                            if (EstadoDestino == 1) {
                                dato.put("DirDestino", URLEncoder.encode(DirDestino, "ISO-8859-1"));
                                dato.put("LatitudDestino", LatitudDestino);
                                dato.put("LongitudDestino", LongitudDestino);
                            } else {

                                Toast.makeText(IngresarViaje.this, getString(R.string.check_dir), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // The request runs off the UI thread, and its reply decides whether the
                        // next screen opens.
                        Webservice reservar = new Webservice();
                        reservar.execute(dato.toString());

                    } catch (Exception ex) {
                        // JSON and encoding failures end here with a logged error and a generic
                        // toast, and no request is sent.
                        Log.e("JSONerror", "Error!", ex);
                        Toast.makeText(IngresarViaje.this, getString(R.string.error), Toast.LENGTH_LONG).show();

                    }


                }

            });

            // Order matters: AutocompletarOrigen creates mGoogleApiClient and mAdapter, which
            // AutocompletarDestino reuses, and both look up the views just built.
            AutocompletarOrigen();
            AutocompletarDestino();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup lives in inicializaUI so that a landscape change can run it again.
        inicializaUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ingresar_viaje, menu);
        return true;
    }

    /**
     * Geocodes the typed text in the background and keeps only Argentine matches. The filtered
     * list reaches the UI thread through publishProgress, which lands in onProgressUpdate before
     * onPostExecute opens the picker that tipo selects.
     */
    private class ObtenerDireccion extends AsyncTask<String,List<Address>,Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean b;

            String direccion = params[0].toString();
            MyGeocoder mygeocoder = new MyGeocoder(IngresarViaje.this);
            List<Address> direcciones =  mygeocoder.ObtenerLatLng(direccion);

            List<Address> direcciones2 =  new ArrayList<Address>();

            // solo se aceptan direcciones de Argentina
            for (int i = 0; i < direcciones.size(); i++)
            {
               // An address is kept only if its first address line has at least two
               // comma-separated parts and the last part is exactly "Argentina". So "A, B,
               // Argentina" passes, while "Argentina" alone or "A, B, AR" does not.
               String[] partes_dir = direcciones.get(i).getAddressLine(0).split(", ");
               if (partes_dir.length >= 2)
               {
                   if (partes_dir[partes_dir.length - 1].equals("Argentina"))
                       direcciones2.add(direcciones.get(i));
               }

            }
            // An empty filtered list is reported as failure without publishing, so direcciones
            // keeps its previous contents.
            if (direcciones2.isEmpty())
            {
                b = false;
            }
            else
            {   publishProgress(direcciones2);
                b = true;}

            return b;
        }


        protected void onProgressUpdate(List<Address>... values) {
            // Replaces the list that both picker dialogs read by position.
            direcciones = values[0];
        }

        @Override
        protected void onPreExecute() {

            // The modal dialog stays until onPostExecute dismisses it; procesar is shared with
            // Webservice.
            procesar= ProgressDialog.show(IngresarViaje.this, getString(R.string.procesando),
                    getString(R.string.espere), true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            if (result)
            {
                if (tipo.equals("origen"))
                {
                    Dialog sel=CreateDialogSelOrigen();
                    sel.show();
                }
                else
                {
                    Dialog sel=CreateDialogSelDestino();
                    sel.show();
                }

            }
            else
            {
                // On no match, the field goes back to its hint and its state to 0. Confirm then
                // refuses a typed origin, while for the destination the hint means no destination.
                if (tipo.equals("origen"))
                {
                    EditText dirSeleccionada= (EditText) findViewById(R.id.TextPosOrigen);
                    dirSeleccionada.setText(getString(R.string.dir_origen));
                    EstadoOrigen = 0;
                    Toast.makeText(IngresarViaje.this, getString(R.string.dir_notfound), Toast.LENGTH_LONG).show();
                }
                else
                {
                    EditText dirSeleccionada= (EditText) findViewById(R.id.TextPosDestino);
                    dirSeleccionada.setText(getString(R.string.destino_opcional));
                    EstadoDestino = 0;
                    Toast.makeText(IngresarViaje.this, getString(R.string.dir_notfound), Toast.LENGTH_LONG).show();
                }
            }


        }

        protected void onCancelled() {

        }
    }

    /**
     * Posts the trip JSON from the confirm button to the server. On a reply with an OK key, it
     * keeps the reply in jsonReserva through publishProgress, and onPostExecute opens
     * LlevarPasajero. A failure at any step (parsing, reverse geocoding or HTTP) ends as false and
     * a generic error toast.
     */
    private class Webservice extends AsyncTask<String,JSONObject,Boolean> {


        @Override
        protected Boolean doInBackground(String... params) {


            JSONObject dato_enviar;
            Boolean b;
            try {
                dato_enviar = new JSONObject(params[0].toString());

            } catch (JSONException e1) {
                Log.e("JSONObjectWebService", "Error!", e1);
                return false;
            }

            // con la posición actual se obtiene la dirección de origen por geocodificación inversa
            if (dato_enviar.has("PosActual"))
            {
                try {
                    // Reverse geocodes the position sent with PosActual, and a null address aborts
                    // the request. The marker key is removed so the server receives DirOrigen and
                    // Localidad instead.
                    MyGeocoder mygeocoder = new MyGeocoder(IngresarViaje.this);
                    Address miDireccion =  mygeocoder.ObtenerDireccion(dato_enviar.getDouble("LatitudOrigen"), dato_enviar.getDouble("LongitudOrigen"));
                    if (miDireccion == null)
                    {
                        return false;
                    }
                    dato_enviar.put("DirOrigen", URLEncoder.encode(miDireccion.getAddressLine(0), "ISO-8859-1"));
                    dato_enviar.put("Localidad", URLEncoder.encode(miDireccion.getLocality(), "ISO-8859-1"));
                    dato_enviar.remove("PosActual");
                }
                catch (Exception ex){
                    Log.e("JSONObjectWebService", "Error!", ex);
                    return false;
                }

            }

            try {

                Config config = (Config) getApplicationContext();
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost post = new HttpPost(config.getURL() + "/conductor/ingresar_viaje/ingresar.php");
                post.setHeader("content-type", "application/json");
                post.getParams().setParameter("http.socket.timeout", 40000);
                // Same 40000 ms limits as the panic request.
                post.getParams().setParameter("http.connection.timeout", 40000);


                StringEntity entity = new StringEntity(dato_enviar.toString());
                post.setEntity(entity);

                HttpResponse resp = httpClient.execute(post);
                String respStr = EntityUtils.toString(resp.getEntity());

                JSONObject respJSON = new JSONObject(respStr);


                // Success is decided by the presence of an OK key in the JSON reply; its text is
                // later shown as a toast.
                boolean ok = respJSON.has("OK");

                if (ok)
                {

                    publishProgress(respJSON);
                    b = true;
                }
                else {
                    b = false;
                }


            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                b = false;
            }

            return b;
        }


        @Override
        protected void onProgressUpdate(JSONObject... values) {
            // Stored on the UI thread before onPostExecute reads it.
            jsonReserva = values[0];
        }

        @Override
        protected void onPreExecute() {

            procesar= ProgressDialog.show(IngresarViaje.this, getString(R.string.procesando),
                    getString(R.string.espere), true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            if (result && ! jsonReserva.equals(null))
            {
                try {

                    Intent intent = new Intent(IngresarViaje.this, LlevarPasajero.class);
                    Bundle b = new Bundle();

                    // The reply must contain id, dirOrigen and OK; a missing key throws
                    // JSONException, and the user gets the error toast instead of the next screen.
                    b.putInt("IdViaje", jsonReserva.getInt("id"));
                    // Tarifa, Distancia and the origin coordinates come from this activity's
                    // fields, not from the reply.
                    b.putDouble("Tarifa", tarifa);
                    b.putInt("Distancia", distancia);
                    b.putDouble("LatitudOrigen", LatitudOrigen);
                    b.putDouble("LongitudOrigen", LongitudOrigen);
                    b.putString("DirOrigen", jsonReserva.getString("dirOrigen"));
                    // Without a resolved destination, empty text and 0.0 coordinates are passed.
                    if (EstadoDestino == 1)
                    {
                        // DirDestino holds the plain place name, so it is encoded here once, as it
                        // was in the request.
                        b.putString("DirDestino", URLEncoder.encode(DirDestino, "ISO-8859-1"));
                        b.putDouble("LatitudDestino", LatitudDestino);
                        b.putDouble("LongitudDestino", LongitudDestino);
                    }
                    else
                    {
                        b.putString("DirDestino", "");
                        b.putDouble("LatitudDestino", 0.0);
                        b.putDouble("LongitudDestino", 0.0);
                    }
                    intent.putExtras(b);
                    startActivity(intent);

                    Toast.makeText(IngresarViaje.this, jsonReserva.getString("OK"), Toast.LENGTH_LONG).show();

                    // finish runs after startActivity, so back from the next screen does not
                    // return to this form.
                    finish();


                }
                 catch (Exception ex) {
                    Log.e("JSONError","Error en postExecute",ex);
                    Toast.makeText(IngresarViaje.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                }

            }
            else {

                Toast.makeText(IngresarViaje.this, getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }

        protected void onCancelled() {

        }

    }

    /**
     * Sets the click listener that resolves a tapped prediction into the origin fields. Each call
     * also installs a new PlaceAutocompleteAdapter, created over mGoogleApiClient with BOUNDS_USA,
     * on the origin field.
     */
    public void AutocompletarOrigen()   {
        // enableAutoManage ties the client to this activity with client id 0 and sends failures to
        // onConnectionFailed. It is built once; a rebuilt layout reuses it.
        if (mGoogleApiClient == null) mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0,this)
                .addApi(Places.GEO_DATA_API)
                .build();

        AutoCompleteTextView texOrigen = (AutoCompleteTextView) findViewById(R.id.TextPosOrigen);
        texOrigen.setOnItemClickListener(mAutocompleteClickListener);

        LatLngBounds BOUNDS_USA = new LatLngBounds(
                 new LatLng(32.639300, -117.004304),new LatLng(44.901184, -67.322540));

        mAdapter = new PlaceAutocompleteAdapter(this, mGoogleApiClient, BOUNDS_USA,
                 null);
        texOrigen.setAdapter(mAdapter);

    }

    /**
     * Hooks the destination field to mAutocompleteClickListener2 and to the same mAdapter instance
     * that AutocompletarOrigen just created.
     */
    public void AutocompletarDestino()   {

        AutoCompleteTextView texDestino = (AutoCompleteTextView) findViewById(R.id.TextPosDestino);
        texDestino.setOnItemClickListener(mAutocompleteClickListener2);

        LatLngBounds BOUNDS_USA = new LatLngBounds(
                new LatLng(32.639300, -117.004304),new LatLng(44.901184, -67.322540));
        texDestino.setAdapter(mAdapter);

    }

    /**
     * Called through enableAutoManage when the Places client cannot connect; it only shows the
     * numeric error code in a short toast.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(this, "Error " + connectionResult.getErrorCode(),Toast.LENGTH_SHORT).show();
    }

}
