/*
 * Drives the screen a driver sees while heading to pick up a passenger. It shows the vehicle and
 * pickup point on a map, draws a route between them, follows location fixes and posts each
 * accepted one to the server. Buttons notify arrival, start the trip, delegate it to the next
 * nearby vehicle or report the passenger absent; each work step runs as an AsyncTask that shows
 * the shared progress dialog and reads the trip fields loaded by inicializaUI. A receiver for
 * "GCM" broadcasts reacts to trip cancellation and passenger messages, and five quick volume key
 * releases send a panic alert. Location updates are removed before the screen moves on to
 * LlevarPasajero or Navegando.
 */
package com.alsarix.androidappconductorsono;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the trip state as plain fields that are filled once in inicializaUI from Config and the
 * launching intent, then read by the button handlers, the location listener and the inner tasks,
 * all of which run their callbacks on the UI thread.
 */
public class RecogerPasajero extends AppCompatActivity {
    /**
     * Set true in onPause and back to false in inicializaUI; while it is true,
     * onConfigurationChanged does not rebuild the screen on a switch to landscape.
     */
    boolean paused=false;
    /**
     * Request code for the text-to-speech data check; onActivityResult ignores any result that
     * does not carry it.
     */
    private final int CHECK_CODE = 1;
    /**
     * Stays null unless the TTS check passes; onDestroy only destroys it when it was created.
     */
    private Speaker speaker=null;
    /**
     * gpsOn becomes true on the first accepted GPS fix, and from then on network fixes are dropped
     * until GPS is disabled or reports a status other than AVAILABLE. penaliza is only reset to
     * false in inicializaUI.
     */
    boolean gpsOn,penaliza=false;
    /**
     * Both ids come from Config in inicializaUI; idVehiculo is sent with position updates,
     * messages, panic alerts and trip actions.
     */
    int idConductor,idVehiculo;
    double bajada,ficha;
    /**
     * Steps array of the chosen route, written by DibujarRuta.onProgressUpdate and read in its
     * onPostExecute; it stays null when the directions request fails.
     */
    JSONArray puntos_ruta;
    Vibrator vibrator;
    /**
     * Sound played for each "NuevoMensaje" broadcast; created in inicializaUI and released in
     * onDestroy.
     */
    MediaPlayer mensaje;

    /**
     * Trip values from the intent extras; latitudVehiculo and longitudVehiculo are then
     * overwritten by every accepted location fix, and ubicarCamara reads them together with the
     * origin.
     */
    int idViaje,distancia,metros;
    double tarifa, latitudVehiculo,longitudVehiculo,latitudOrigen,longitudOrigen,latitudDestino,longitudDestino;
    /**
     * dirOrigen, dirDestino and observaciones arrive URL-encoded and are decoded as ISO-8859-1
     * wherever they are shown or spoken; idCercanos and idGcmCercanos are comma-separated lists
     * used by DelegarViaje.
     */
    String dirOrigen,dirDestino, estadoViaje, observaciones, mje="", idCercanos, idGcmCercanos,idGcmPasajero;
    /**
     * Written by DelegarViaje on its background thread with the trip and vehicle it was asked to
     * delegate.
     */
    private String idViajeIni, idVehiculoIni;
    /**
     * Response saved by FinalizarViaje.onProgressUpdate so that its onPostExecute can read the
     * "Detalles" object.
     */
    private JSONObject json;

    /**
     * A single progress dialog shared by the tasks: each onPreExecute replaces the reference and
     * each onPostExecute dismisses whatever the field holds at that moment.
     */
    ProgressDialog procesar;
    public GoogleMap mapa;
    /**
     * Vehicle marker that ubicarCamara moves on each accepted fix; the pickup marker is not kept
     * because it never moves.
     */
    public Marker posicionVehiculo;
    /**
     * Set when a "MensajeYaVoy" broadcast arrives and passed as "YaVoy" to LlevarPasajero when the
     * trip starts.
     */
    boolean yaVoy=false;
    /**
     * Layout of the most recently inflated message dialog; MensajesPredefinidos fills the spinner
     * in whichever view this field holds when its result arrives.
     */
    View viewMensaje;
    /**
     * Last notification dialog shown; a new "MensajeYaVoy" message cancels it before showing its
     * own.
     */
    private AlertDialog builder_noti;
    LocationManager locManager;
    LocationListener locListener;
    /**
     * Position upload in flight; a new fix cancels the previous task before starting another, so
     * only the latest coordinates are being sent.
     */
    ActualizaCoordenadas actualizar = null;
    /**
     * Panic gesture state for onKeyUp: number of volume key releases in the current burst and the
     * time of the last one in milliseconds, 0 meaning no burst started.
     */
    int contadorPanico = 0;
    long tiempoPanico = 0;
    private boolean cancelar = false;

    /**
     * time_to_live value, in seconds as the GCM send API reads it, put in the push messages built
     * by DelegarViaje.
     */
    private static int TIME_TO_LIVE = 120;

    /**
     * Chequear que hay conexión a internet.
     */
    public boolean conexionInternet() {
        // True when the active network is connected or still connecting; the buttons and menu use
        // this before starting any request.
        final ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }


    /***************************************************************************************/
    private void checkTTS() {
        // Asks the TTS engine's check activity whether voice data is installed; the answer comes
        // back to onActivityResult under CHECK_CODE.
        Intent check = new Intent();
        check.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(check, CHECK_CODE);
        Log.e("TextToSpeech","Check");
    }

    /**
     * When voice data is present, creates the Speaker and reads the pickup address, then after a
     * 600 ms pause the observations. If speak returns false, IniciarTTS tries again after one
     * second. Any other result leaves speaker null and nothing is spoken.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == CHECK_CODE){
            if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS){
                try {
                    Log.e("TextToSpeech", "Result");
                    speaker = new Speaker(this);
                    speaker.allow(true);
                    if (!speaker.speak(URLDecoder.decode(dirOrigen, "ISO-8859-1"))) {
                        Log.e("TextToSpeech", "NoSpeak");
                        new IniciarTTS().execute();
                    } else {
                        Log.e("TextToSpeech", "Speak");
                        speaker.pause(600);
                        speaker.speak(URLDecoder.decode(observaciones, "ISO-8859-1"));
                    }
                }catch (Exception e){
                    Log.e("TextToSpeech","ErrorResult");
                }
            }
        }
    }
    /***************************************************************************************/

    public void ubicarCamara(){
        /*Calculamos la distancia entre ambos puntos y en base a eso el nivel de zoom*/
        double latOriRadianes = latitudOrigen * Math.PI/180;
        // Degrees are converted to radians because Math.sin, Math.cos and Math.acos work in
        // radians.
        double longOriRadianes = longitudOrigen * Math.PI/180;
        double latVehRadianes = latitudVehiculo * Math.PI/180;
        double longVehRadianes = longitudVehiculo * Math.PI/180;

        // Spherical law of cosines: d is the central angle between origin and vehicle in radians,
        // and times the radius of 6370947 m it gives the distance in meters. Example: points
        // 0.001° of latitude apart on one meridian give d ≈ 1.745e-5 rad, about 111 m, so zoom 17.
        // For identical points rounding can push the acos argument just above 1, which yields NaN;
        // the int cast turns NaN into 0 and picks zoom 19.
        double d = Math.acos( Math.sin(latOriRadianes) * Math.sin(latVehRadianes) + Math.cos(latOriRadianes) * Math.cos(latVehRadianes) * Math.cos(longOriRadianes - longVehRadianes) );
        int distancia = (int)(6370947 * d);
        // Closer points get a higher zoom so both fit on screen; a distance of 50000 m or more
        // matches no branch and leaves zoom at 0, the widest view.
        int zoom=0;
        if (distancia < 50) zoom=19;
        else if (distancia < 100) zoom=18;
        else if (distancia < 200) zoom=17;
        else if (distancia < 500) zoom=16;
        else if (distancia < 1000) zoom=15;
        else if (distancia < 2000) zoom=14;
        else if (distancia < 4000) zoom=13;
        else if (distancia < 5000) zoom=12;
        else if (distancia < 10000) zoom=11;
        else if (distancia < 20000) zoom=10;
        else if (distancia < 50000) zoom=9;

        // Needs posicionVehiculo and mapa set, which is why inicializaUI calls this only after
        // adding the markers.
        posicionVehiculo.setPosition(new LatLng(latitudVehiculo,longitudVehiculo));
        // Centers the camera on the midpoint of the vehicle and pickup coordinates, with north up.
        final CameraPosition camPos = new CameraPosition.Builder()
                .target(new LatLng((latitudOrigen+latitudVehiculo)/2,(longitudOrigen+longitudVehiculo)/2))
                .zoom(zoom)
                .bearing(0)
                .build();

        final CameraUpdate camUpd3 =
                CameraUpdateFactory.newCameraPosition(camPos);

        mapa.animateCamera(camUpd3);
    }

    /**
     * Actualiza las coordenadas del gps y las envía al servidor
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void actualizarPosicion(){
        // The last known fixes of both providers seed the screen before any live fix arrives;
        // either may be null.
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location_gps = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location location_net = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // Removes the previous listener so repeated calls never leave two listeners registered.
        if (locListener != null) locManager.removeUpdates(locListener);
        locListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                /*Si el nuevo dato no es suficientemente bueno se descarta*/
                if (location == null || location.getAccuracy() >= 200) return;
                String proveedor = location.getProvider();
                /*Si el GPS está disponible se descartan las ubicaciones calculadas por la red*/
                if (proveedor.equals(LocationManager.GPS_PROVIDER)) gpsOn=true;
                if (gpsOn && proveedor.equals(LocationManager.NETWORK_PROVIDER)) return;
                /*Actualizar las coordenadas del GPS*/
                latitudVehiculo = location.getLatitude();
                longitudVehiculo = location.getLongitude();
                // Every accepted fix moves the marker and camera before the coordinates are sent.
                ubicarCamara();
                try {
                    // Ids are passed as doubles because the task takes Double parameters;
                    // ActualizaCoordenadas turns the vehicle id back into an int.
                    if (actualizar != null) actualizar.cancel(true);
                    actualizar = new ActualizaCoordenadas();
                    actualizar.execute((double)idVehiculo,(double)idViaje,location.getLatitude(),location.getLongitude());
                }catch (Exception e){}
            }
            // The GPS toast is shown for any provider that is disabled; a disabled network
            // provider also adds the mobile network toast.
            public void onProviderDisabled(String provider){
                //Si se apaga el GPS
                if (provider.equals(LocationManager.GPS_PROVIDER)) gpsOn=false;
                Toast t= Toast.makeText(RecogerPasajero.this, getString(R.string.turnOn_gps),Toast.LENGTH_LONG);
                t.show();
                if (provider.equals(LocationManager.NETWORK_PROVIDER)){
                    t= Toast.makeText(RecogerPasajero.this, getString(R.string.turnOn_redMovil),Toast.LENGTH_LONG);
                    t.show();
                }
            }
            public void onProviderEnabled(String provider){
                if (provider.equals(LocationManager.GPS_PROVIDER)){
                    Toast.makeText(RecogerPasajero.this, getString(R.string.gps_enabled), Toast.LENGTH_SHORT).show();
                }
                if (provider.equals(LocationManager.NETWORK_PROVIDER))
                    Toast.makeText(RecogerPasajero.this, getString(R.string.redMovil_enabled), Toast.LENGTH_SHORT).show();
            }
            // Any GPS status other than AVAILABLE clears gpsOn, so network fixes are accepted
            // again.
            public void onStatusChanged(String provider, int status, Bundle extras){
                if (provider.equals(LocationManager.GPS_PROVIDER)){
                    if(status!= LocationProvider.AVAILABLE) gpsOn=false;
                }
            }
        };
        // Feeds the cached fixes through the same filter, network first; a good GPS fix applied
        // second overrides the network position and sets gpsOn.
        locListener.onLocationChanged(location_net);
        locListener.onLocationChanged(location_gps);
        // Both providers report at most every 15000 ms with no minimum distance, so a stationary
        // vehicle still refreshes its position.
        locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000,0, locListener);
        locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000,0, locListener);
    }

    /**
     * Shows a passenger message with a respond button that opens the reply dialog; the dialog is
     * kept in builder_noti so the next "MensajeYaVoy" can replace it.
     */
    public void crearDialogoNotificacion(String msj){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.notif_mensaje_chat));
        builder.setMessage(msj);
        builder.setPositiveButton(getString(R.string.response), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                crearDialogoNotificacionResponder();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder_noti = builder.create();
        builder_noti.show();
    }

    /**
     * Reply dialog whose text is sent with NotificarLlegada as a message about the current trip.
     */
    public void crearDialogoNotificacionResponder(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        viewMensaje = getLayoutInflater().inflate(R.layout.dialogo_enviar_mensaje, null);
        builder.setView(viewMensaje);
        builder.setTitle(getString(R.string.notif_mensaje_chat));

        builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("Dialogos", "Confirmación Aceptada.");
                EditText textContenido= (EditText)viewMensaje.findViewById(R.id.TextContenido);
                String texto=textContenido.getText().toString();
                // AlertDialog buttons close the dialog after onClick, so an empty reply only shows
                // the toast and nothing is sent.
                if (texto.equals("")) {
                    Toast.makeText(RecogerPasajero.this,getString(R.string.write_message),Toast.LENGTH_LONG).show();
                }else{
                    new NotificarLlegada().execute(String.valueOf(idViaje),texto);
                    dialog.cancel();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("Dialogos", "Confirmación Cancelada.");
                dialog.cancel();
            }
        });
        builder_noti = builder.create();
        builder_noti.show();
    }

    /**
     * Builds but does not show the dialog for an incoming message; the receiver shows it. A string
     * that fails to decode is shown as empty text.
     */
    public Dialog crearDialogoMensajeDisponible(String texto){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View vMje = inflater.inflate(R.layout.dialogo_mensaje_disponible,null);
        builder.setView(vMje);
        TextView textoMje=(TextView)vMje.findViewById(R.id.textoMje);
        try {
            textoMje.setText(URLDecoder.decode(texto, "ISO-8859-1"));
        }catch (Exception e){
            textoMje.setText("");
        }
        builder.setNeutralButton(getString(R.string.back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("Dialogos", "Confirmación Cancelada.");
                dialog.cancel();
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Inflates the layout into viewMensaje and starts MensajesPredefinidos, which fills the
     * spinner later, so the dialog can open before the predefined messages arrive.
     */
    public Dialog crearDialogoEnviarMensaje(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        viewMensaje = getLayoutInflater().inflate(R.layout.dialogo_enviar_mensaje, null);
        builder.setView(viewMensaje);
        builder.setTitle(getString(R.string.max_lenght_message));
        new MensajesPredefinidos().execute(idVehiculo);
        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("Dialogos", "Confirmación Aceptada.");
                Spinner SpinnerMje= (Spinner)viewMensaje.findViewById(R.id.MensajePredefinido);
                ClaseMensaje elegido=(ClaseMensaje)SpinnerMje.getSelectedItem();
                EditText textContenido= (EditText)viewMensaje.findViewById(R.id.TextContenido);
                String texto=textContenido.getText().toString();
                // At least one of typed text or a chosen predefined message is required; with an
                // empty adapter getSelectedItem returns null, so typed text is then needed.
                if (texto.equals("") && elegido==null){
                    Toast.makeText(RecogerPasajero.this,getString(R.string.write_message),Toast.LENGTH_LONG).show();
                }else{
                    //Acá armo el json con los datos
                    JSONObject datos=new JSONObject();
                    try {
                        datos.put("Clave", "CLAVE_PLACEHOLDER");
                        datos.put("IdVehiculo", idVehiculo);
                        // Texto combines the two inputs: the predefined text alone, the typed text
                        // alone, or both as "A - B" for predefined A and typed B.
                        if (texto.equals(""))
                            datos.put("Texto", elegido.getTexto());
                        else if (elegido==null)
                            datos.put("Texto", texto);
                        else
                            datos.put("Texto", elegido.getTexto()+" - "+texto);
                    }catch (JSONException e){
                        Toast.makeText(RecogerPasajero.this,getString(R.string.error),Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Body is Clave, IdVehiculo and Texto, sent with a PUT by EnviarMensaje.
                    new EnviarMensaje().execute(datos);
                    dialog.cancel();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("Dialogos", "Confirmación Cancelada.");
                dialog.cancel();
            }
        });
        return builder.create();
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Five releases of volume keys, each no more than 2000 ms after the previous one, send a
        // panic alert. Example: releases at 0, 1.5, 3, 4.2 and 6 s give gaps all within 2 s, so
        // the count reaches 5; a gap of 2.5 s anywhere restarts the count at 1.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                long tiempoActual = System.currentTimeMillis();
                if (tiempoPanico==0){//RESETEO!
                    contadorPanico=1;
                    tiempoPanico=tiempoActual;
                }else{
                    if ((tiempoActual-tiempoPanico)<=2000){
                        contadorPanico++;
                        tiempoPanico = tiempoActual;
                    }else{
                        contadorPanico=1;
                        tiempoPanico=tiempoActual;
                    }
                }
                // Both counters go back to 0 so the next release takes the reset branch and starts
                // a new burst.
                if (contadorPanico==5) {
                    contadorPanico = 0;
                    tiempoPanico = 0;
                    new Panico().execute(idVehiculo);
                }
                break;
            // Back only shows a toast; super.onKeyUp is not called, so the back handling Activity
            // performs in onKeyUp does not run and the screen stays open.
            case KeyEvent.KEYCODE_BACK: Toast.makeText(this, getString(R.string.can_not_comeback),Toast.LENGTH_LONG).show(); break;
            default: break;
        }
        return false;
    }

    /*********************************************************************************************************************/
    @Override
    protected void onPause() {
        super.onPause();

        // Marks the screen paused so a landscape change arriving now does not rebuild it.
        paused = true;
    }
    /*********************************************************************************************************************/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what inicializaUI created: the speaker, the receiver registration (a non-null
        // intentFilter means it is registered), the location listener and the message sound.
        if(speaker!= null){
            speaker.destroy();
        }
        if (intentFilter != null) unregisterReceiver(intentReceiver);
        if (locManager != null && locListener != null) locManager.removeUpdates(locListener);
        if (mensaje != null) mensaje.release();
    }
    /*********************************************************************************************************************/
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a change to landscape while not paused rebuilds the screen, which re-reads the
        // extras, re-adds the markers and restarts location tracking; other changes leave it as it
        // is.
        if(!paused && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            inicializaUI();
        }
    }
    /*********************************************************************************************************************/
    private void inicializaUI()
    {
        // Builds the whole screen; called from onCreate and again on a landscape change, so every
        // step here must tolerate running twice.
        paused = false;
        penaliza=false;
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // With the "horizontal" preference and a portrait request, this call only requests
        // landscape and builds nothing; the layout is built on a later call once the requested
        // orientation is no longer portrait.
        if(pref.getBoolean("horizontal",false) && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            if(pref.getBoolean("fullscreen",false)) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Text size from the "letra" preference: "PEQ" 18, "MED" 24, "GRA" 30; any other value
            // keeps 24.
            final String prefTamanio = pref.getString("letra", "MED");
            float tamanio = 24f;
            if(prefTamanio.equals("PEQ")) tamanio = 18f;
            else if(prefTamanio.equals("MED")) tamanio = 24f;
            else if(prefTamanio.equals("GRA")) tamanio = 30f;

            setContentView(R.layout.activity_recoger_pasajero);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            toolbar.setNavigationIcon(R.mipmap.ic_launcher);

            // Esta línea mantiene la pantalla prendida mientras no trabaje el onPause o setFlags
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // MediaPlayer.create returns null when the sound cannot be prepared, which is why
            // later uses check mensaje for null.
            mensaje = MediaPlayer.create(this,R.raw.mensaje);

            vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            gpsOn=false;

            // Unregisters the receiver from an earlier build before registering it again.
            if (intentFilter != null) unregisterReceiver(intentReceiver);
            intentFilter = new IntentFilter();
            // Only broadcasts with action "GCM" reach intentReceiver, and only from senders
            // holding this app's C2D_MESSAGE permission.
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            intentFilter.addAction("GCM");

            registerReceiver(intentReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);

            final Button btnHeLlegado = (Button)findViewById(R.id.BtnHeLlegado);
            final Button btnComenzarViaje = (Button)findViewById(R.id.BtnComenzarViaje);
            final Button btnDelegarViaje = (Button)findViewById(R.id.BtnDelegarViaje);
            final Button btnPasajeroAusente = (Button)findViewById(R.id.BtnPasajeroAusente);

            final TextView textDirOrigen = (TextView)findViewById(R.id.dirOrigen);
            final TextView textDirDestino = (TextView)findViewById(R.id.dirDestino);
            final TextView textObsRP = (TextView)findViewById(R.id.TextObsRP);
            final TextView tvOrigen = (TextView)findViewById(R.id.tvOrigen);
            final TextView tvDestino = (TextView)findViewById(R.id.tvDestino);
            final TextView tvObs = (TextView)findViewById(R.id.tvObservaciones);

            textDirOrigen.setTextSize(tamanio);
            textDirDestino.setTextSize(tamanio);
            textObsRP.setTextSize(tamanio);
            tvOrigen.setTextSize(tamanio);
            tvDestino.setTextSize(tamanio);
            tvObs.setTextSize(tamanio);

            // The application object is the Config class, which holds the vehicle, driver and fare
            // settings read here.
            final Config config = (Config)getApplicationContext();
            idVehiculo = config.getIdVehiculo();
            idConductor= config.getIdConductor();
            bajada=config.getBajada();
            ficha=config.getFicha();
            metros=config.getMetros();

            // The launching intent must carry extras; missing numeric keys read as 0 and missing
            // strings as null.
            final Bundle bundle = getIntent().getExtras();
            idViaje = bundle.getInt("IdViaje");
            distancia = bundle.getInt("Distancia");
            tarifa = bundle.getDouble("Tarifa");
            latitudVehiculo=bundle.getDouble("LatitudVehiculo");
            longitudVehiculo=bundle.getDouble("LongitudVehiculo");
            latitudOrigen=bundle.getDouble("LatitudOrigen");
            longitudOrigen=bundle.getDouble("LongitudOrigen");
            latitudDestino=bundle.getDouble("LatitudDestino");
            longitudDestino=bundle.getDouble("LongitudDestino");
            idCercanos=bundle.getString("IdCercanos");
            idGcmCercanos=bundle.getString("IdGcmCercanos");
            idGcmPasajero=bundle.getString("IdGcmPasajero");

            final SupportMapFragment map = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
            mapa = map.getMap();
            // Zoom and my-location buttons are hidden because ubicarCamara positions the camera
            // itself.
            final UiSettings set = mapa.getUiSettings();
            set.setZoomControlsEnabled(false);
            set.setMyLocationButtonEnabled(false);
            dirOrigen=bundle.getString("DirOrigen");
            dirDestino=bundle.getString("DirDestino");
            observaciones=bundle.getString("Observaciones");
            // The inner try absorbs any failure with observaciones, including a null value, so the
            // addresses are still shown.
            try {
                textDirOrigen.setText(URLDecoder.decode(dirOrigen, "ISO-8859-1"));
                if (textObsRP != null) {
                    try {
                        textObsRP.setText(URLDecoder.decode(observaciones, "ISO-8859-1"));
                    } catch (Exception e) {
                    }
                }
                // A destination that is null or empty shows the not_define text.
                if(bundle.getString("DirDestino") != null) {
                    if (!bundle.getString("DirDestino").equals("")) {
                        textDirDestino.setText(URLDecoder.decode(bundle.getString("DirDestino"), "ISO-8859-1"));
                    } else {
                        textDirDestino.setText(getString(R.string.not_define));
                    }
                }else  textDirDestino.setText(getString(R.string.not_define));
            }
            catch (UnsupportedEncodingException ex) {
                textDirOrigen.setText(dirOrigen);
                if (textObsRP != null) {
                    try {
                        textObsRP.setText(observaciones);
                    } catch (Exception e) {
                    }
                }
                if(bundle.getString("DirDestino") != null) {
                    if (!bundle.getString("DirDestino").equals("")) {
                        textDirDestino.setText(bundle.getString("DirDestino"));
                    } else {
                        textDirDestino.setText(getString(R.string.not_define));
                    }
                }else textDirDestino.setText(getString(R.string.not_define));
                Log.e("utf8", "conversion", ex);
            }

            // The vehicle marker is kept to be moved later; the pickup marker stays where it was
            // placed.
            posicionVehiculo = mapa.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_vehiculo))
                    .position(new LatLng(latitudVehiculo,longitudVehiculo)));
            mapa.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_pasajero))
                    .position(new LatLng(latitudOrigen,longitudOrigen)));

            // Camera first, then location tracking, which may move the camera at once with a
            // cached fix, then the route from the initial vehicle position to the origin; the
            // route is not redrawn as the vehicle moves.
            ubicarCamara();
            actualizarPosicion();
            new DibujarRuta().execute(latitudVehiculo,longitudVehiculo,latitudOrigen,longitudOrigen);

            btnHeLlegado.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!conexionInternet())
                    {
                        Toast.makeText(RecogerPasajero.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Fixed arrival text sent to the passenger as a message for this trip.
                        String texto="He llegado.";
                        new NotificarLlegada().execute(String.valueOf(idViaje),texto);
                    }
                }
            });
            btnComenzarViaje.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!conexionInternet())
                    {
                        Toast.makeText(RecogerPasajero.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RecogerPasajero.this);
                        builder.setTitle(getString(R.string.dialog_confirmacion_cancelarviaje_tit));
                        builder.setMessage(getString(R.string.start_trip_dialog));
                        builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Stricter than conexionInternet: needs Wi-Fi or mobile data
                                // actually connected, not just connecting.
                                if (!conectadoRedMovil() && !conectadoWifi()) {
                                    Toast.makeText(RecogerPasajero.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                                } else {
                                    // Location updates stop before the request so no position
                                    // upload runs meanwhile; ComenzarViaje registers them again if
                                    // it fails without a timeout.
                                    locManager.removeUpdates(locListener); //PARO el GPS
                                    new ComenzarViaje().execute(idViaje, idVehiculo);
                                    dialog.cancel();
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                }
            });
            btnDelegarViaje.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!conexionInternet())
                    {
                        Toast.makeText(RecogerPasajero.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RecogerPasajero.this);
                        builder.setTitle(getString(R.string.dialog_confirmacion_cancelarviaje_tit));
                        builder.setMessage(getString(R.string.delegate_trip_dialog));
                        builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Llamar a WS
                                new DelegarViaje().execute(String.valueOf(idViaje),String.valueOf(idVehiculo),idCercanos,idGcmCercanos,idGcmPasajero,observaciones);
                                dialog.cancel();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                }
            });
            btnPasajeroAusente.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!conexionInternet()) {
                        Toast.makeText(RecogerPasajero.this, getString(R.string.verif_internet),Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RecogerPasajero.this);
                        builder.setTitle(getString(R.string.dialog_confirmacion_cancelarviaje_tit));
                        builder.setMessage(getString(R.string.missing_passenger_dialog));
                        builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // On success PasajeroAusente stops location updates and returns to
                                // Navegando.
                                new PasajeroAusente().execute(idViaje, idVehiculo);
                                dialog.cancel();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                }
            });
            // Speech is started only when the "tts" preference is on; a failure to launch the
            // check is ignored.
            if(pref.getBoolean("tts",false))
            {

                try
                {
                    Log.e("TextToSpeech", "Create");
                    checkTTS();
                }
                catch(Exception e) { }

            }
        }
    }
    /*********************************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup is done in inicializaUI so that a configuration change can repeat it.
        super.onCreate(savedInstanceState);

        inicializaUI();
    }

    /**
     * Context menu and options menu use the same menu resource, and each handler opens the send
     * message dialog for the "mensajes" item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.recoger_pasajero,menu);
    }

    /**
     * Al seleccionar un item de menu contextual
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mensajes:
                //Item seleccionado
                if (!conexionInternet()) {
                    Toast.makeText(this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                } else {
                    crearDialogoEnviarMensaje().show();
                }
                break;
        }
        return true;
    }

    /**
     * Crea el menu de opciones
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.recoger_pasajero,menu);
        return true;
    }

    /**
     * Al seleccionar un item del menu de opciones
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret=true;
        switch (item.getItemId()) {
            case R.id.mensajes:
                //Item seleccionado
                if (!conexionInternet()) {
                    Toast.makeText(this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                } else {
                    crearDialogoEnviarMensaje().show();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Opens Navegando and closes this screen; the detalles argument is not read.
     */
    public void iniciarDetallePago(JSONObject detalles){
        Intent intent = new Intent(this, Navegando.class);
        startActivity(intent);
        finish();
    }

    /************************************************************/
    private class MensajesPredefinidos extends AsyncTask<Integer, ClaseMensaje[], Boolean> {
        /**
         * GETs the predefined messages with Clave and IdVehiculo in the query, with 40000 ms
         * timeouts. A response that is a JSON object with "error" returns false; a body that is
         * not an object fails that check silently and is then parsed as an array of objects with a
         * URL-encoded "texto".
         */
        @Override
        protected Boolean doInBackground(Integer... idVehiculo)
        {
            try {
                final Config config = (Config)getApplicationContext();
                final HttpClient httpClient = new DefaultHttpClient();
                final HttpGet getRequest = new HttpGet(config.getURL() + "/conductor/mensajes/mensajes_predefinidos.php?Clave=CLAVE_PLACEHOLDER&IdVehiculo="+idVehiculo[0].toString());
                getRequest.setHeader("content-type","application/json");
                getRequest.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,40000);
                getRequest.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,40000);

                final HttpResponse respuesta = httpClient.execute(getRequest);
                final String respStr = EntityUtils.toString(respuesta.getEntity());
                try {
                    boolean error = new JSONObject(respStr).has("error");
                    if (error) return false;
                }catch (Exception e) {}

                final JSONArray respJSON = new JSONArray(respStr);
                ClaseMensaje[] mjePredef =new ClaseMensaje[respJSON.length()];
                for (int i=0;i<respJSON.length();i++){
                    JSONObject obj=respJSON.getJSONObject(i);
                    String texto;
                    try{
                        texto=URLDecoder.decode(obj.getString("texto"),"ISO-8859-1");
                    } catch (UnsupportedEncodingException ex) {
                        texto = obj.getString("texto");
                    }
                    mjePredef[i]=new ClaseMensaje(texto);
                }
                // Passes the messages to onProgressUpdate on the UI thread, where the spinner
                // adapter is built; an empty array gives an empty spinner.
                publishProgress(mjePredef);
            } catch(Exception e) {
                Log.e("ServicioRest","Error!", e);
                return false;
            }
            return true;
        }
        @Override
        protected void onProgressUpdate(ClaseMensaje[]... mjePredef){

            ListadoMensajesPredefinidos adaptador = new ListadoMensajesPredefinidos(RecogerPasajero.this, mjePredef[0]);

            Spinner mensajePredefinido=(Spinner)viewMensaje.findViewById(R.id.MensajePredefinido);
            mensajePredefinido.setAdapter(adaptador);
        }
        @Override
        protected void onPreExecute() {
            // The progress dialog stays up while the list loads and is dismissed whatever the
            // result.
            procesar=ProgressDialog.show(RecogerPasajero.this,getString(R.string.procesando),getString(R.string.espere),true);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
        }
        @Override
        protected void onCancelled() {}
    }

    private class EnviarMensaje extends AsyncTask<JSONObject, JSONObject,Boolean> {
        @Override
        protected Boolean doInBackground(JSONObject... datos)
        {
            try {
                final Config config = (Config)getApplicationContext();
                final HttpClient httpClient = new DefaultHttpClient();
                // PUTs the JSON built in crearDialogoEnviarMensaje; success requires a response
                // object containing "OK", and any exception counts as failure.
                final HttpPut pedido =new HttpPut(config.getURL()+"/conductor/mensajes/enviar.php");

                pedido.setHeader("content-type","application/json");
                pedido.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,40000);
                pedido.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,40000);
                final StringEntity entity = new StringEntity(datos[0].toString());
                pedido.setEntity(entity);

                final HttpResponse respuesta = httpClient.execute(pedido);
                final String respStr = EntityUtils.toString(respuesta.getEntity());

                if (new JSONObject(respStr).has("OK")) return true;
                else return false;

            } catch(Exception e) {
                Log.e("ServicioRest","Error!", e);
                return false;
            }
        }
        @Override
        protected void onProgressUpdate(JSONObject... response){}
        @Override
        protected void onPreExecute() {
            procesar=ProgressDialog.show(RecogerPasajero.this,getString(R.string.procesando),getString(R.string.espere),true);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            if (result){
                Toast.makeText(RecogerPasajero.this,getString(R.string.message_sent_ok),Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(RecogerPasajero.this,getString(R.string.error),Toast.LENGTH_LONG).show();
            }
        }
        @Override
        protected void onCancelled() {}
    }
    /************************************************************/

    protected Boolean conectadoWifi(){
        // True only when the Wi-Fi network is connected; used with conectadoRedMovil before
        // starting the trip.
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.isConnected()) return true;
        }
        return false;
    }

    protected Boolean conectadoRedMovil(){
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null && info.isConnected()) return true;
        }
        return false;
    }

    /**
     * Expects two Integers, trip id then vehicle id, sent as IdViaje and IdVehiculo in a PUT. It
     * returns whether the reply has "OK", and also returns true on any exception; its callbacks do
     * nothing with the result.
     */
    private class CanceladoSistemaND extends AsyncTask<Integer, Double,Boolean> {
        @Override
        protected Boolean doInBackground(Integer... idviaje)
        {
            try {
                final Config config = (Config)getApplicationContext();
                final HttpClient httpClient = new DefaultHttpClient();
                final HttpPut pedido =new HttpPut(config.getURL()+"/conductor/recoger_pasajero/canceladosistemand.php");

                pedido.setHeader("content-type","application/json");
                pedido.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,40000);
                pedido.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,40000);
                final JSONObject dato = new JSONObject();
                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("IdViaje", idviaje[0]);
                dato.put("IdVehiculo", idviaje[1]);
                final StringEntity entity = new StringEntity(dato.toString());
                pedido.setEntity(entity);

                final HttpResponse respuesta = httpClient.execute(pedido);
                final String respStr = EntityUtils.toString(respuesta.getEntity());

                return new JSONObject(respStr).has("OK");

            } catch(Exception e) {
                Log.e("ServicioRest","Error!", e);
                return true;
            }
        }

        @Override
        protected void onProgressUpdate(Double... progreso) {
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(Boolean result) {}

        @Override
        protected void onCancelled() {}
    }
    /**********************************************************************************************/

    /**
     * Tarea asíncrona que obtiene la ruta más corta entre el vehículo y el origen y la dibuja en el mapa.
     */
    private class DibujarRuta extends AsyncTask<Double, JSONArray,Boolean> {

        /**
         * Requests routes from the vehicle to the pickup point with alternatives, keeps the one
         * whose first leg is shortest in meters, and hands its steps to the UI thread.
         */
        @Override
        protected Boolean doInBackground(Double... posiciones)
        {
            final double latitudVeh = posiciones[0];
            final double longitudVeh = posiciones[1];
            final double latitudOri = posiciones[2];
            final double longitudOri = posiciones[3];
            try {
                final HttpClient httpClient = new DefaultHttpClient();
                final HttpGet getRequest = new HttpGet("http://maps.googleapis.com/maps/api/directions/json?"+
                                                            "origin="+latitudVeh+','+longitudVeh+
                                                            "&destination="+latitudOri+','+longitudOri+
                                                            "&sensor=false&alternatives=true");
                getRequest.setHeader("content-type","application/json");
                getRequest.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,40000);
                getRequest.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,40000);
                final HttpResponse respuesta = httpClient.execute(getRequest);
                final String respStr = EntityUtils.toString(respuesta.getEntity());
                final JSONObject respJSON = new JSONObject(respStr);
                JSONArray rutas = respJSON.getJSONArray("routes");
                /*Elige la ruta mas corta*/
                int indice=0, distancia=999999;
                for (int i=0; i<rutas.length();i++){
                    int d =rutas.getJSONObject(i).getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getInt("value");
                    if (distancia>d){
                        indice=i;
                        distancia=d;
                    }
                }
                publishProgress(rutas.getJSONObject(indice).getJSONArray("legs").getJSONObject(0).getJSONArray("steps"));

            } catch(Exception e) {
                Log.e("ServicioRest","Error!", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(JSONArray... puntos) {
            // Runs on the UI thread before onPostExecute, so the steps are in place when the line
            // is drawn.
            puntos_ruta=puntos[0];
        }

        @Override
        protected void onPreExecute() {}

        /**
         * Runs on success and failure alike; with puntos_ruta null the loop throws, the catch
         * absorbs it and no line is drawn.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            final PolylineOptions ruta = new PolylineOptions();
            ruta.width(8);
            ruta.color(Color.BLUE);
            try {
                // Each step adds its start and end point, so the drawn line joins step endpoints
                // with straight segments rather than following the road shape within a step.
                for (int i = 0; i < puntos_ruta.length(); i++) {
                    JSONObject paso = puntos_ruta.getJSONObject(i);
                    ruta.add(new LatLng(paso.getJSONObject("start_location").getDouble("lat"), paso.getJSONObject("start_location").getDouble("lng")));
                    ruta.add(new LatLng(paso.getJSONObject("end_location").getDouble("lat"), paso.getJSONObject("end_location").getDouble("lng")));
                }
                mapa.addPolyline(ruta);
            }catch (Exception e){}
        }

        @Override
        protected void onCancelled() {}
    }


    /**
     * Waits one second off the UI thread, then tries to speak again; each false result from speak
     * schedules another attempt, while an exception, such as speaker being null, ends the retries.
     */
    private class IniciarTTS extends AsyncTask<Void, Void,Boolean> {
        @Override
        protected Boolean doInBackground(Void... v){
            try{
                Thread.sleep(1000);
            }catch (Exception e){
                Log.e("Thread","Error!", e);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result){
            try {
                if (!speaker.speak(URLDecoder.decode(dirOrigen, "ISO-8859-1"))) {
                    Log.e("TextToSpeech", "NoSpeak");
                    new IniciarTTS().execute();
                }else{
                    Log.e("TextToSpeech", "Speak");
                    speaker.pause(600);
                    speaker.speak(URLDecoder.decode(observaciones,"ISO-8859-1"));
                }
            }catch (Exception e){}
        }
    }


    /**********************************************************************************************/
    private class ComenzarViaje extends AsyncTask<Integer, JSONObject,Boolean> {
        /**
         * Per-instance flag set when the request failed with an InterruptedIOException, the type
         * of the HTTP client's connect and read timeouts.
         */
        boolean fintiempo=false;
        @Override
        protected Boolean doInBackground(Integer... idviaje)
        {
            // PUTs trip and vehicle ids with 10000 ms timeouts; success requires "OK" in the
            // reply.
            try {
                fintiempo=false;
                final int idViaje = idviaje[0];
                final int idVehiculo = idviaje[1];
                final Config config = (Config) getApplicationContext();
                final HttpClient httpClient = new DefaultHttpClient();
                final HttpPut pedido = new HttpPut(config.getURL() + "/conductor/recoger_pasajero/comenzar_viaje.php");

                pedido.setHeader("content-type", "application/json");
                pedido.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
                pedido.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
                final JSONObject dato = new JSONObject();
                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("IdViaje", idViaje);
                dato.put("IdVehiculo", idVehiculo);
                final StringEntity entity = new StringEntity(dato.toString());
                pedido.setEntity(entity);

                final HttpResponse respuesta = httpClient.execute(pedido);
                final String respStr = EntityUtils.toString(respuesta.getEntity());

                if (!new JSONObject(respStr).has("OK")) return false;
                else return true;
            } catch (Exception e) {
                fintiempo = e instanceof InterruptedIOException;
                Log.e("ServicioRest", "Error!", e);
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(JSONObject... response) {
        }

        @Override
        protected void onPreExecute() {
            procesar = ProgressDialog.show(RecogerPasajero.this, getString(R.string.procesando), getString(R.string.espere), true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            // On success the trip data, including yaVoy, goes to LlevarPasajero and this screen
            // closes.
            if (result) {
                Intent intent = new Intent(RecogerPasajero.this, LlevarPasajero.class);
                Bundle b = new Bundle();
                b.putInt("IdViaje", idViaje);
                b.putString("DirOrigen", dirOrigen);
                b.putString("DirDestino", dirDestino);
                b.putDouble("LatitudOrigen", latitudOrigen);
                b.putDouble("LongitudOrigen", longitudOrigen);
                b.putDouble("LatitudDestino", latitudDestino);
                b.putDouble("LongitudDestino", longitudDestino);
                b.putBoolean("YaVoy", yaVoy);
                intent.putExtras(b);
                startActivity(intent);
                finish();
            }else {
                // A timeout starts a fresh task with the same ids, with no limit on attempts; any
                // other failure shows an error and restores the location updates removed before
                // the request.
                if(fintiempo){
                    Toast.makeText(RecogerPasajero.this,"Reintentando...",Toast.LENGTH_LONG).show();
                    new ComenzarViaje().execute(idViaje, idVehiculo);
                }else {
                    Toast.makeText(RecogerPasajero.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                    locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000,0, locListener);
                    locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000,0, locListener);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Takes four Doubles in order: distance travelled, cost, trip id and vehicle id; the first and
     * last two are converted to int. It POSTs them with HttpURLConnection and returns true only
     * when the reply contains "OK".
     */
    private class FinalizarViaje extends AsyncTask<Double, JSONObject,Boolean> {
        @Override
        protected Boolean doInBackground(Double... params)
        {
            int recorrido=params[0].intValue();
            double costo=params[1];
            final int idViaje = params[2].intValue();
            final int idVehiculo = params[3].intValue();
            try {
                final Config config = (Config)getApplicationContext();
                final URL url = new URL(config.getURL()+"/conductor/llevar_pasajero/finalizar_viaje2.php");
                final HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(40000);
                conn.setReadTimeout(40000);
                conn.setRequestProperty("Content-Type","application/json");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                //Envio el post
                final JSONObject dato = new JSONObject();
                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("IdViaje", idViaje);
                dato.put("IdVehiculo", idVehiculo);
                dato.put("Recorrido", recorrido);
                dato.put("Costo", costo);
                dato.put("Forzar", "");
                dato.put("Nonce", "ok");

                final DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(dato.toString());
                wr.flush();
                wr.close();

                //Recibo el resultado
                InputStream is = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                String inputLine;
                final StringBuilder respStr = new StringBuilder();
                while ((inputLine = reader.readLine()) != null) respStr.append(inputLine).append("\n");

                final JSONObject respJSON = new JSONObject(respStr.toString());
                if (respJSON.has("OK"))
                {
                    // Saves the reply for onPostExecute; progress updates are delivered on the UI
                    // thread before the result, so json is set when onPostExecute reads it.
                    publishProgress(respJSON);
                    return true;
                }

            } catch(Exception e) {
                Log.e("ServicioRest", "Error!", e);
                return false;
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(JSONObject... response){
            json = response[0];
        }

        @Override
        protected void onPreExecute() {
            procesar = ProgressDialog.show(RecogerPasajero.this,getString(R.string.procesando),getString(R.string.espere), true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            if (result){
                locManager.removeUpdates(locListener); //PARO el GPS
                try{
                    JSONObject detalles=(JSONObject)json.get("Detalles");
                    String key_error = detalles.getString("Status");

                    // The "Status" of "Detalles" picks the outcome: 1001, 1002, 2001, 2002 or 2003
                    // open the next screen, 1003 does nothing, any other value shows the error
                    // toast.
                    switch(key_error) {
                        case "1001":
                        case "1002":
                        case "2001":
                        case "2002":
                        case "2003":
                            iniciarDetallePago(detalles);
                            break;
                        case "1003":
                            break;
                        default:
                            Toast.makeText(RecogerPasajero.this,getString(R.string.toast_error_cancelar_viaje),Toast.LENGTH_LONG).show();
                            break;
                    }
                }catch (JSONException e){Log.e("LlevarPasajero",e.toString());}
            }else{
                Toast.makeText(RecogerPasajero.this,getString(R.string.toast_error_cancelar_viaje),Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /********************************************************************************************************************/
    private class PasajeroAusente extends AsyncTask<Integer, Double,Boolean> {
        /**
         * Set when the failure was a timeout, which starts an automatic retry in onPostExecute.
         */
        boolean fintiempo=false;
        @Override
        protected Boolean doInBackground(Integer... idviaje)
        {
            int viaje = idviaje[0];
            int vehiculo = idviaje[1];
            // PUTs trip and vehicle ids with 10000 ms timeouts and returns whether the reply
            // contains "OK".
            try {
                fintiempo=false;
                final Config config = (Config)getApplicationContext();
                final HttpClient httpClient = new DefaultHttpClient();
                final HttpPut pedido =new HttpPut(config.getURL()+"/conductor/recoger_pasajero/pasajero_ausente.php");

                pedido.setHeader("content-type","application/json");
                pedido.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,10000);
                pedido.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,10000);
                final JSONObject dato = new JSONObject();
                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("IdViaje", viaje);
                dato.put("IdVehiculo", vehiculo);
                final StringEntity entity = new StringEntity(dato.toString());
                pedido.setEntity(entity);

                final HttpResponse respuesta = httpClient.execute(pedido);
                final String respStr = EntityUtils.toString(respuesta.getEntity());

                return new JSONObject(respStr).has("OK");

            } catch(Exception e) {
                fintiempo = e instanceof InterruptedIOException;
                Log.e("ServicioRest","Error!", e);
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Double... progreso) {
        }

        @Override
        protected void onPreExecute() {
            procesar= ProgressDialog.show(RecogerPasajero.this,getString(R.string.procesando),getString(R.string.espere), true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            // On failure without a timeout the dialog closes with no message, and location updates
            // keep running.
            if (result){
                locManager.removeUpdates(locListener); //PARO el GPS
                Intent intent = new Intent(RecogerPasajero.this, Navegando.class);
                startActivity(intent);
                finish();
            }else if(fintiempo){
                Toast.makeText(RecogerPasajero.this,"Reintentando...",Toast.LENGTH_LONG).show();
                // The retry uses the activity's idViaje and idVehiculo, the same values the button
                // passed in.
                new PasajeroAusente().execute(idViaje, idVehiculo);
            }
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Takes six Strings in the order built by the delegate button. It finds the vehicle after the
     * current one in the nearby list, asks the server to delegate the trip to it and, if the
     * passenger has a GCM id, pushes the new assignment to the passenger.
     */
    private class DelegarViaje extends AsyncTask<String, Double,Boolean> {

        @Override
        protected Boolean doInBackground(String... delegar)
        {
            boolean delegado = false;
            try {
                idViajeIni = delegar[0];
                idVehiculoIni = delegar[1];
                String idCercanos = delegar[2];
                String idGcmCercanos = delegar[3];
                String idGcmPasajero = delegar[4];
                String observaciones = delegar[5];

                String apiKey=getString(R.string.GCM_KEY);

                String idGcm=null;
                String id=null;
                String idsGCM_faltantes = "";
                String ids_faltantes = "";
                // Both lists are split on commas and read by the same index, so entry i of one
                // belongs to entry i of the other.
                String[] idsGCM = idGcmCercanos.split(",");
                String[] ids = idCercanos.split(",");

                /*Busca el vehículo siguiente al actual en la lista de cercanos*/
                for (int i=0;i<ids.length;i++){
                    // Example: ids "4,7,9,12" with current vehicle 7 give next id 9 with its GCM
                    // id, and remaining ids "12". When the current vehicle is last or not in the
                    // list, id and idGcm stay null and the remaining lists stay empty.
                    if (ids[i].equals(idVehiculoIni) && i+1<idsGCM.length){
                        idGcm = idsGCM[i+1];
                        id = ids[i+1];
                        if (i+2<idsGCM.length) {
                            for (int j = i + 2; j < ids.length; j++) {
                                if (j==i+2){
                                    idsGCM_faltantes = idsGCM[j];
                                    ids_faltantes = ids[j];
                                }else{
                                    idsGCM_faltantes +=  ',' + idsGCM[j];
                                    ids_faltantes +=  ',' + ids[j];
                                }
                            }
                        }
                        break;
                    }
                }

                final Config config = (Config)getApplicationContext();
                // POSTs trip, current vehicle, nearby list and chosen next vehicle; when id is
                // null, JSONObject.put removes the key, so IdVehiculoCerca is left out of the
                // body.
                URL url = new URL(config.getURL() + "/conductor/recoger_pasajero/delegar_viaje.php");
                final HttpURLConnection conn=(HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(40000);
                conn.setReadTimeout(40000);
                conn.setRequestProperty("Content-Type","application/json");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                //Envio el post
                final JSONObject json = new JSONObject();
                json.put("Clave", "CLAVE_PLACEHOLDER");
                json.put("IdViaje", idViajeIni);
                json.put("IdVehiculo", idVehiculoIni);
                json.put("IdCercanos",idCercanos);
                json.put("IdCercanos",idCercanos);
                json.put("IdVehiculoCerca", id);

                final DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(json.toString());
                wr.flush();
                wr.close();

                //Recibo el resultado
                InputStream is = new BufferedInputStream(conn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                String inputLine;
                final StringBuilder respStr = new StringBuilder();
                while ((inputLine = reader.readLine()) != null) respStr.append(inputLine).append("\n");
                // Without "OK" in the server reply the task fails here and no message is built.
                delegado = new JSONObject(respStr.toString()).has("OK");
                if (!delegado) return false;

                //Mensaje GCM para el siguiente vehículo (se arma pero no se envía)
                JSONObject mensaje = new JSONObject();
                mensaje.put("IdViaje", idViajeIni);
                mensaje.put("IdCercanos", idCercanos);
                mensaje.put("IdGCMCercanos", idGcmCercanos);
                mensaje.put("IdGCMPasajero", idGcmPasajero);
                mensaje.put("Observaciones", observaciones);

                // Wraps the message under data with titulo "NuevoViaje", addressed to the next
                // vehicle's GCM id and limited to TIME_TO_LIVE seconds.
                JSONObject data=new JSONObject();
                data.put("titulo","NuevoViaje");
                data.put("mensaje", mensaje);

                JSONObject fields=new JSONObject();
                fields.put("time_to_live", TIME_TO_LIVE);
                fields.put("to", idGcm);
                fields.put("data",data);

                final HttpPost post = new HttpPost("https://android.googleapis.com/gcm/send");
                post.setHeader("content-type","application/json");
                post.setHeader("Authorization","key="+apiKey);
                post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,40000);
                post.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,40000);

                final StringEntity entity = new StringEntity(fields.toString());
                post.setEntity(entity);

                //Llamada al GCM a mi pasajero
                if (!idGcmPasajero.equals("")) {
                    // Tells the passenger which vehicle now has the trip and passes the remaining
                    // nearby ids, so the delegation chain can continue from there.
                    JSONObject mensaje2 = new JSONObject();
                    mensaje2.put("IdVehiculo", id);
                    mensaje2.put("IdViaje", idViajeIni);
                    mensaje2.put("IdCercanos", idCercanos);
                    mensaje2.put("IdGCMCercanos", idGcmCercanos);
                    mensaje2.put("IdCercanos_faltantes", ids_faltantes);
                    mensaje2.put("IdGCMCercanos_faltantes", idsGCM_faltantes);
                    mensaje2.put("IdGCMPasajero", idGcmPasajero);

                    JSONObject data2=new JSONObject();
                    data2.put("titulo","ViajeDelegado");
                    data2.put("mensaje", mensaje2);

                    JSONObject fields2=new JSONObject();
                    fields2.put("time_to_live", TIME_TO_LIVE);
                    fields2.put("to", idGcmPasajero);
                    fields2.put("data",data2);

                    HttpClient httpClient2 = new DefaultHttpClient();
                    HttpPost post2 = new HttpPost("https://android.googleapis.com/gcm/send");
                    post2.setHeader("content-type", "application/json");
                    post2.setHeader("Authorization", "key=" + apiKey);
                    post2.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
                    post2.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);

                    StringEntity entity2 = new StringEntity(fields2.toString());
                    post2.setEntity(entity2);
                    // The GCM reply is not read; only an exception here changes the flow.
                    httpClient2.execute(post2);
                }

            } catch(Exception e) {
                Log.e("ServicioRest","Error!", e);
                // After the server accepted the delegation, delegado is true, so a failure in the
                // push steps still returns success.
                return delegado;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Double... delegar){}

        @Override
        protected void onPreExecute() {
            procesar=ProgressDialog.show(RecogerPasajero.this,getString(R.string.procesando),getString(R.string.espere), true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (cancelar){}
            // On failure the driver stays on this screen with an error; on success location
            // updates stop and the screen moves to Navegando.
            procesar.dismiss();
            if (!result) {
                Toast.makeText(RecogerPasajero.this, getString(R.string.error), Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(RecogerPasajero.this,getString(R.string.delegated_trip_ok), Toast.LENGTH_LONG).show();
            locManager.removeUpdates(locListener); //PARO el GPS
            Intent intent = new Intent(RecogerPasajero.this, Navegando.class);
            startActivity(intent);
            finish();
        }

        @Override
        protected void onCancelled() {

        }
    }

    private class NotificarLlegada extends AsyncTask<String, Double,Boolean> {
        @Override
        protected Boolean doInBackground(String... mensaje)
        {
            // PUTs IdViaje as a string and the message URL-encoded as ISO-8859-1, the same charset
            // used to decode incoming texts.
            try {
                String viaje = mensaje[0];
                String texto = mensaje[1];

                final Config config = (Config)getApplicationContext();
                final HttpClient httpClient = new DefaultHttpClient();
                final HttpPut pedido =new HttpPut(config.getURL()+"/conductor/recoger_pasajero/notificar_llegada.php");

                pedido.setHeader("content-type","application/json");
                pedido.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,40000);
                pedido.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,40000);
                final JSONObject dato = new JSONObject();
                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("IdViaje", viaje);
                dato.put("Mensaje", URLEncoder.encode(texto,"ISO-8859-1"));
                final StringEntity entity = new StringEntity(dato.toString());
                pedido.setEntity(entity);

                final HttpResponse respuesta = httpClient.execute(pedido);
                final String respStr = EntityUtils.toString(respuesta.getEntity());

                return new JSONObject(respStr).has("OK");

            } catch(Exception e) {
                Log.e("ServicioRest","Error!", e);
                return false;
            }
        }
        @Override
        protected void onProgressUpdate(Double... progreso) {
        }
        @Override
        protected void onPreExecute() {
            procesar=ProgressDialog.show(RecogerPasajero.this,getString(R.string.procesando),getString(R.string.espere), true);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            // One toast reports either that the passenger was notified or that the request failed.
            Toast.makeText(RecogerPasajero.this,getString(result ? R.string.message_passenger_sent : R.string.error), Toast.LENGTH_LONG).show();
        }
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * PUTs only the vehicle id with 40000 ms timeouts; it shows no progress dialog, and the only
     * visible result is vibration when the reply contains "OK".
     */
    private class Panico extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params)
        {
            try{
                int idVehiculo = params[0];
                final Config config = (Config)getApplicationContext();
                final HttpClient httpClient = new DefaultHttpClient();
                final HttpPut pedido = new HttpPut(config.getURL()+"/conductor/navegando/panico.php");

                pedido.setHeader("content-type", "application/json");
                pedido.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,40000);
                pedido.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,40000);

                final JSONObject dato = new JSONObject();
                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("IdVehiculo", idVehiculo);
                final StringEntity entity = new StringEntity(dato.toString());
                pedido.setEntity(entity);

                final HttpResponse respuesta = httpClient.execute(pedido);
                final String respStr = EntityUtils.toString(respuesta.getEntity());

                return new JSONObject(respStr).has("OK");

            } catch(Exception e) {
                Log.e("ServicioRest","Error!", e);
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Void... v) {}

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(Boolean result) {
            if (result){
                Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                vibrator.vibrate(1000);
            }
        }
    }

    /*
    Recibe las notificaciones GCM: cancelación del viaje y mensajes del pasajero
    */
    IntentFilter intentFilter;
    /**
     * Dispatches on the "titulo" extra: "ViajeCanceladoPasajero" or "Forzar" end the pickup,
     * "MensajeYaVoy" shows a reply-capable message, and "NuevoMensaje" shows a plain message. The
     * checks are independent ifs, and an intent with no extras is ignored.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            if (!extras.isEmpty())
            {
                String titulo = extras.getString("titulo");
                Log.e("Navegando", titulo);
                if (titulo.equals("ViajeCanceladoPasajero") || titulo.equals("Forzar")){
                    /*Mostrar dialogo con el mensaje*/
                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) vibrator.vibrate(1000);
                    // The tone is kept in a final local so the accept button can stop and release
                    // it; it plays until the driver accepts.
                    final MediaPlayer tono = MediaPlayer.create(RecogerPasajero.this,R.raw.viaje);
                    if (tono != null) tono.start();
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(RecogerPasajero.this);
                    builder.setTitle(getString(R.string.notif_mensaje_chat));
                    builder.setMessage("El viaje ha sido cancelado");

                    builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepting stops the tone, location updates and any position upload,
                            // then returns to Navegando.
                            tono.stop();
                            tono.release();
                            dialog.cancel();
                            locManager.removeUpdates(locListener);
                            if (actualizar != null) actualizar.cancel(true);
                            Toast.makeText(RecogerPasajero.this, getString(R.string.cancel_pasajero), Toast.LENGTH_LONG).show();
                            Intent intentCancelado = new Intent(RecogerPasajero.this, Navegando.class);
                            startActivity(intentCancelado);
                            finish();
                        }
                    });
                    builder_noti = builder.create();
                    builder_noti.show();
                }
                if (titulo.equals("MensajeYaVoy")){
                    // yaVoy is set before parsing, so it stays true even when the message then
                    // fails to parse and no dialog is shown.
                    yaVoy=true;
                    String msj;
                    try{
                        // The "mensaje" extra is a JSON object whose "msj" field is URL-encoded
                        // text.
                        JSONObject m=new JSONObject(extras.getString("mensaje"));
                        msj=URLDecoder.decode(m.getString("msj"),"ISO-8859-1");
                    }catch (Exception e){
                        Log.e("Navegando","MensajeYaVoy "+e.toString());
                        return;
                    }
                    if (builder_noti!=null) builder_noti.cancel();
                    crearDialogoNotificacion(msj);
                }
                if (titulo.equals("NuevoMensaje")){
                    // Double quotes are replaced by spaces, so "Hola" in quotes becomes " Hola ";
                    // the result is then URL-decoded by crearDialogoMensajeDisponible.
                    String mj=extras.getString("mensaje").replace('"', ' ');
                    if (vibrator != null) vibrator.vibrate(1000);
                    if (mensaje!=null) mensaje.start();
                    Dialog d = crearDialogoMensajeDisponible(mj);
                    d.show();
                }
            }
        }
    };

    private class ActualizaCoordenadas extends AsyncTask<Double, String,Boolean> {
        @Override
        protected Boolean doInBackground(Double... datos)
        {
            // Arguments are vehicle id, trip id, latitude and longitude; only the vehicle id and
            // coordinates go into the request.
            int Vehiculo = datos[0].intValue();
            double latitud=datos[2];
            double longitud=datos[3];

            // A position of exactly 0,0 is skipped with no request.
            if (latitud==0 && longitud==0) return true;

            try {
                final Config config = (Config)getApplicationContext();
                final HttpClient httpClient = new DefaultHttpClient();
                final HttpPut pedido =new HttpPut(config.getURL()+"/conductor/recoger_pasajero/actualizar_posicion.php");

                pedido.setHeader("content-type","application/json");
                pedido.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,40000);
                pedido.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,40000);
                final JSONObject dato = new JSONObject();
                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("IdVehiculo", Vehiculo);
                dato.put("Latitud", latitud);
                dato.put("Longitud", longitud);
                final StringEntity entity = new StringEntity(dato.toString());
                pedido.setEntity(entity);

                // The server reply is not read, and the task reports true whether or not the
                // request succeeded.
                httpClient.execute(pedido);
                return true;
            } catch(Exception e) {
                Log.e("ServicioRest","Error!", e);
                return true;
            }
        }

        @Override
        protected void onProgressUpdate(String... mensaje){
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

        @Override
        protected void onCancelled() {

        }
    }

}
