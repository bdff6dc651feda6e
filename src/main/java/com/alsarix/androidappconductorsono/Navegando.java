/*
 * Runs the driver's main map screen. It restores the saved session into the shared Config and into
 * its own fields, puts a vehicle marker on a Google map, and listens to GPS and network locations,
 * uploading each accepted fix through ActualizaCoordenadas and re-centering the camera. Push
 * messages arrive through a broadcast receiver for the "GCM" action and are dispatched on their
 * titulo extra: they open a 15-second trip offer dialog, show a message, cancel a pending offer or
 * change the availability state. Server calls run in AsyncTask subclasses that share the procesar
 * progress dialog; on success, some of them start the next screen and finish this one. The idViaje
 * field guards the offer flow, with 0 meaning no offer is pending. Menu items and dialogs that
 * leave the screen first remove the location listener and cancel the pending upload, while
 * onRestart and the failure branches of IngresarV and AceptarViaje register the listener again.
 */
package com.alsarix.androidappconductorsono;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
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
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Navegando extends AppCompatActivity
{
    /**
     * Last accepted fix from the location listener. Both stay 0 until the first fix, and the
     * manual trip button and calcularDistancia treat 0 as "no position yet". The values are also
     * passed on to IngresarViaje and RecogerPasajero.
     */
    double LatitudVehiculo,LongitudVehiculo; //Coordenadas actuales
    /**
     * The origin is copied from posicion when the driver starts a trip at the current position.
     * bajada and ficha are fare values copied from Config in inicializaUI.
     */
    double LatitudOrigen,LongitudOrigen,bajada,ficha;
    /**
     * distancia is sent unchanged in the manual trip request and forwarded to LlevarPasajero.
     * metros is copied from Config together with the other fare values.
     */
    int distancia,metros;
    double tarifa;
    int idConductor,idVehiculo,idSesion;
    /**
     * Id of the trip offer currently shown, or 0 when none is pending. The receiver opens a new
     * offer only while it is 0. The countdown's onFinish, DelegarViaje, and a passenger
     * cancellation set it back to 0.
     */
    int idViaje;
    String apellido,nombre,patente,nroRegistro;
    /**
     * One progress dialog shared by all tasks. Each task that shows one stores it here in
     * onPreExecute and dismisses this reference in onPostExecute, so a task started later replaces
     * the reference held by an earlier one.
     */
    ProgressDialog procesar;
    Vibrator vibrator;
    /**
     * viaje is the offer alert sound, replayed on odd countdown seconds. mensaje plays when a
     * NuevoMensaje push arrives.
     */
    MediaPlayer viaje,mensaje;
    /**
     * Response of the manual trip request. It is written by IngresarV.onProgressUpdate and read in
     * its onPostExecute.
     */
    JSONObject jsonReserva;
    /**
     * Response of the accept request. It is written by AceptarViaje and read both when opening
     * RecogerPasajero and by crearDialogoMensajeDisponible.
     */
    public JSONObject jsonViaje;
    /**
     * Observations of the current offer. The offer dialog shows them only when they are neither
     * empty nor equal to the observations resource string.
     */
    String observaciones="";
    /**
     * Comma-separated lists that match by position: the n-th vehicle id in idCercanos belongs to
     * the n-th token in idGcmCercanos. DelegarViaje walks them to pick the next vehicle.
     */
    String idCercanos,idGcmCercanos,idGcmPasajero; //Datos que vienen en el mje de nuevo viaje
    private ImageButton btnEstado;
    private ImageButton btnPanico;
    private Button btnIngresarViaje;
    /**
     * Last accepted fix as a LatLng. It starts at (0,0) in inicializaUI and supplies the origin of
     * a trip started at the current position.
     */
    public LatLng posicion;
    public GoogleMap mapa;
    private Config config;
    private Context context;
    /**
     * Set by showinmap once at least one event has been drawn. While it is true, location updates
     * skip fetching events and re-center on the vehicle instead.
     */
    private boolean inmap;
    View contenidoDialogo;
    /**
     * Offer dialog currently shown. The countdown, delegation, acceptance and passenger
     * cancellation all close it through this reference.
     */
    Dialog dialogoViaje;
    LocationListener locListener;
    LocationManager locManager;
    Tiempo tiempo;
    /**
     * 15-second countdown of the offer dialog. It is cancelled before a new one starts and
     * whenever the driver answers.
     */
    private CountDownTimer timerDelegar;
    private final int CHECK_CODE = 0x1;
    /**
     * gpsOn makes network fixes be ignored once a GPS fix has arrived. It is cleared when GPS is
     * disabled or reports any status other than AVAILABLE. noDisponible is true while the vehicle
     * is marked busy, and it is sent as text with every coordinate upload.
     */
    boolean gpsOn,noDisponible;
    /**
     * True while a CambiarEstado request is in flight. The state button and the CambiarEstado push
     * refuse to start another one until its onPostExecute clears the flag.
     */
    protected boolean runEst;
    static final String TAG = "Navegando";
    /**
     * Set in onPause and cleared at the start of inicializaUI. onConfigurationChanged rebuilds the
     * screen only while this is false.
     */
    boolean paused=false;
    /**
     * The single coordinate upload in flight. It is cancelled before a newer fix starts another
     * one and before leaving the screen.
     */
    ActualizaCoordenadas actualiza = null;
    /**
     * Volume-key panic detection state: the number of presses in a row and the time of the last
     * press, in milliseconds. A time of 0 means no sequence has started.
     */
    int contadorPanico=0;
    long tiempoPanico=0;
    private String idViajeIni,idVehiculoIni;
    private boolean cancelar = false;
    /**
     * The heat-map check item from the options menu. cambiarcheck writes to it, so the menu must
     * have been created before the heat-map toggle runs.
     */
    private MenuItem item;
    /**
     * Vehicle marker. It is created only once location permission is available, and ubicarCamara
     * moves it, so location updates are started only after it exists.
     */
    public Marker posicionVehiculo;

    /**
     * Mirrors the "checkbox" boolean in the "menu" preferences. It decides whether location
     * updates fetch heat-map events.
     */
    private boolean showmapatermico;
    private JSONArray json_eventos;
    /**
     * Circles and markers drawn for events, keyed by the event's index in json_eventos. Drawing
     * again puts a new object under the same index, replacing the earlier entry.
     */
    private HashMap<Integer,Circle> circulos;
    private HashMap<Integer,Marker> marcadores;
    /**
     * Request code passed to the Play Services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * titulo value that the receiver treats as the end of push registration.
     */
    public final static String REGISTRATION_COMPLETE = "registrationComplete";
    public static final int NOTIFICATION_ID = 1;
    /**
     * Default-preferences key read after registration to check whether the token reached the
     * server.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    /**
     * Becomes non-null once the receiver is registered in onResume. Later onResume calls use it to
     * unregister before registering again.
     */
    IntentFilter intentFilter;

    /**
     * Value sent as time_to_live in every Firebase Cloud Messaging request built here, which that
     * service reads as seconds.
     */
    private static int TIME_TO_LIVE = 120;
    /**
     * Initial marker and camera position, shown at zoom 4 until the first accepted fix re-centers
     * the camera at zoom 16.
     */
    private static double map_lat=-34.452218;
    private static double map_lon=-122.4754096;

    public Navegando() {

    }

    /**
     * Returns true when the active network is connected or still connecting. Every server action
     * and every location fix is gated on it.
     */
    public boolean conexionInternet()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the Wi-Fi network is fully connected. Together with conectadoRedMovil
     * it forms the stricter test used before accepting a trip and before handling a push message.
     */
    protected Boolean conectadoWifi(){
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null)
                if (info.isConnected())
                    return true;
        }
        return false;
    }

    /**
     * Same test as conectadoWifi, applied to the mobile network.
     */
    protected Boolean conectadoRedMovil(){
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null)
                if (info.isConnected())
                    return true;
        }
        return false;
    }

    /**
     * Starts the system check for text-to-speech voice data. The answer comes back in
     * onActivityResult under CHECK_CODE.
     */
    private void checkTTS() {
        Intent check = new Intent();
        check.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(check, CHECK_CODE);
    }

    /**
     * If the voice data check does not pass, opens the system screen that installs the data.
     * Results with other request codes are ignored.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == CHECK_CODE){
            if(resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS){
                Intent install = new Intent();
                install.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(install);
            }
        }
    }

    /**
     * Distances below 1000 m are shown as whole meters; larger ones as kilometers with two
     * decimals in the default locale. For example, 850 becomes "850 mts" and 1234 becomes 1.234
     * km, shown as "1.23 kms" or "1,23 kms" depending on the locale.
     */
    public String formato_distancia(int metros){
        String str;
        if(metros<1000)
        {
            str = metros+" mts";
        }
        else
        {
            double kmts = (double)metros/1000;
            str=String.format("%.2f",kmts)+" kms";
        }

        return str;

    }
    /**
     * Great-circle distance in meters from the current vehicle fix to the given point, using the
     * spherical law of cosines with a 6370947 m radius. It returns 0 when any of the four
     * coordinates is exactly 0. Example: two points one degree of latitude apart on the same
     * meridian give acos(cos 1°) = 0.017453 rad, times the radius, which is about 111194 m.
     */
    public int calcularDistancia(double latdes, double londes)
    {
        double radioTierra = 6370947;//en metros
        double x,y;
        int distancia=0;
        if(LatitudVehiculo!=0 && LongitudVehiculo!=0 && latdes!=0 && londes!=0)
        {
            double longcdeOrigen = londes;
            double latcdeOrigen = latdes;

            double longcVehiculo = LongitudVehiculo;
            double latcVehiculo = LatitudVehiculo;

            // Degrees to radians for the vehicle coordinates; the destination is converted the
            // same way just below.
            x = longcVehiculo*Math.PI/180.0;
            y = latcVehiculo*Math.PI/180.0;

            double latOrigen = latcdeOrigen*Math.PI/180.0;
            double longOrigen = longcdeOrigen*Math.PI/180.0;

            // The int cast truncates toward zero. If rounding pushes the acos argument slightly
            // above 1, acos returns NaN and the cast yields 0.
            distancia = (int)(radioTierra * (Math.acos((Math.sin(latOrigen)*Math.sin(y))+(Math.cos(latOrigen)*Math.cos(y)*Math.cos(longOrigen-x)))));
        }

        return distancia;
    }
    /**
     * Moves the vehicle marker to latln and animates the camera to center on it, north up, at the
     * given zoom. Both posicionVehiculo and mapa must already exist.
     */
    public void ubicarCamara(LatLng latln, int zoom)
    {
        posicionVehiculo.setPosition(latln);
        CameraPosition camPos = new CameraPosition.Builder()
                .target(latln)   //Centramos el mapa en esa posición
                .zoom(zoom)         //Establecemos el zoom recibido
                .bearing(0)         //Establecemos la orientacion con el norte arriba
                .build();
        CameraUpdate camUpd3 = CameraUpdateFactory.newCameraPosition(camPos);
        mapa.animateCamera(camUpd3);
    }
    /**
     * Replaces any earlier listener with a new one and registers it for both GPS and network
     * updates. Each accepted fix updates the position fields, starts an upload, and either fetches
     * heat-map events or re-centers the camera.
     */
    public void actualizarPosicion() {
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Removing the previous listener first keeps a repeated call from leaving two listeners
        // that would each upload every fix.
        if(locListener!=null) locManager.removeUpdates(locListener);
        locListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Este metodo se ejecuta cada vez que el GPS recibe nuevas coordenadas
                // debido a la deteccion de un cambio de ubicacion

                if(conexionInternet())
                {
                    // Only fixes with an accuracy radius under 100 m are used.
                    if(location!=null && location.getAccuracy() < 100)
                    {
                        String locationProvider = location.getProvider();
                        // The first GPS fix sets gpsOn, and from then on network fixes are
                        // dropped, so a coarser network position cannot override GPS. Example:
                        // after a GPS fix, a network fix returns here until GPS is disabled or
                        // loses AVAILABLE status.
                        if(locationProvider.equals("gps"))
                            gpsOn = true;
                        if(gpsOn && locationProvider.equals("network"))
                            return;

                        posicion = new LatLng(location.getLatitude(),location.getLongitude());

                        try
                        {
                            // Only the newest fix is kept in flight: a still-running upload for an
                            // older fix is cancelled.
                            if(actualiza!=null)
                                actualiza.cancel(true);

                            LatitudVehiculo = location.getLatitude();
                            LongitudVehiculo = location.getLongitude();

                            actualiza = new ActualizaCoordenadas();
                            // Everything is passed as strings; noDisponible arrives at the server
                            // as "true" or "false".
                            actualiza.execute(String.valueOf(idConductor),String.valueOf(idVehiculo),String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()),String.valueOf(noDisponible));

                            // With the heat map enabled and no events drawn yet, the event list is
                            // fetched. Otherwise the camera follows the vehicle at zoom 16, which
                            // also happens after events have been drawn.
                            if(showmapatermico && !inmap)
                            {
                                new MapaTermico().execute();
                            }
                            else {

                                ubicarCamara(new LatLng(LatitudVehiculo, LongitudVehiculo), 16);
                            }
                        }
                        catch(Exception err){}
                    }
                }
            }

            // Disabling GPS clears gpsOn so network fixes are accepted again. Either provider
            // being disabled shows a toast asking to turn it back on.
            public void onProviderDisabled(String provider) {
                // Este metodo se ejecuta cuando el GPS es desactivado
                if(provider.equals("gps"))
                {
                    gpsOn=false;
                    Toast.makeText(Navegando.this, getString(R.string.turnOn_gps), Toast.LENGTH_LONG).show();
                }
                if(provider.equals("network"))
                {
                    Toast.makeText(Navegando.this, getString(R.string.turnOn_redMovil), Toast.LENGTH_LONG).show();
                }
            }

            public void onProviderEnabled(String provider) {
                // Este metodo se ejecuta cuando el GPS es activado
                if(provider.equals("gps"))
                {
                    Toast.makeText(Navegando.this, getString(R.string.gps_enabled), Toast.LENGTH_SHORT).show();
                }
                if(provider.equals("network"))
                {
                    Toast.makeText(Navegando.this, getString(R.string.redMovil_enabled), Toast.LENGTH_SHORT).show();
                }
            }

            // Any GPS status other than AVAILABLE clears gpsOn, which lets network fixes through
            // again.
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Este metodo se ejecuta cada vez que se detecta un cambio en el
                // status del proveedor de localizacion
                if (provider.equals("gps"))
                {
                    // Si el GPS no esta disponible, se vuelven a aceptar las posiciones de la red
                    if (status != LocationProvider.AVAILABLE) {
                        gpsOn = false;
                    }
                }
            }

        };
        // Indicamos al administrador de localizaciones que comience a escuchar actualizaciones
        // cada 5 segundos, sin distancia minima
        locManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5000, 0, locListener);
        locManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 5000, 0, locListener);
    }
    /**
     * Builds, but does not show, the offer dialog for the trip in idViaje. It cannot be cancelled
     * by the user and uses a portrait or landscape layout depending on the requested orientation.
     * It wires accept and delegate buttons and starts the 15-second countdown. Without an answer,
     * the countdown clears idViaje and closes the dialog without delegating. The caller stores the
     * result in dialogoViaje, which the timer and tasks close later.
     */
    public Dialog crearDialogoViajeDisponible()
    {

        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Obtenemos el layout inflater
        LayoutInflater inflater = getLayoutInflater();
        // The layout follows the requested orientation, not the current one, so a landscape lock
        // set by inicializaUI selects the landscape layout.
        if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            contenidoDialogo = inflater.inflate(R.layout.activity_peticion_viaje, null);
        else
            contenidoDialogo = inflater.inflate(R.layout.activity_peticion_viaje_land, null);

        builder.setView(contenidoDialogo);

        builder.setTitle(getString(R.string.trip_available));
        builder.setCancelable(false);

        Button btnAceptarViaje = (Button)contenidoDialogo.findViewById(R.id.BtnAceptarViaje);
        Button btnDelegarViaje = (Button)contenidoDialogo.findViewById(R.id.BtnDelegarViaje);


        if(!observaciones.equals("") && !observaciones.equals(getString(R.string.observations)))
        {
            TextView textObservaciones = (TextView)contenidoDialogo.findViewById(R.id.textObservaciones);
            textObservaciones.setText(observaciones);
        }

        btnAceptarViaje.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Accepting needs connectivity. It then stops the countdown and the sound. Only if
                // Wi-Fi or mobile data is actually connected does it stop location updates, so
                // nothing uploads or re-centers while the next screen opens, and run AceptarViaje;
                // that task registers the listener again if the request fails.
                if(!conexionInternet())
                {
                    Toast.makeText(Navegando.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                }
                else
                {
                    if(timerDelegar!=null)timerDelegar.cancel();
                    viaje.stop();
                    if (conectadoRedMovil()||conectadoWifi())
                    {
                        if(locManager!=null) locManager.removeUpdates(locListener);
                        new AceptarViaje().execute(idViaje, idVehiculo, idConductor);
                    }
                }
            }

        });

        btnDelegarViaje.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Delegating needs connectivity. The countdown stops, and DelegarViaje receives
                // the trip, the own vehicle, the lists of nearby vehicles and tokens, the
                // passenger token and the observations, all as strings.
                if(!conexionInternet())
                {
                    Toast.makeText(Navegando.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                }
                else
                {
                    if(timerDelegar!=null)timerDelegar.cancel();
                    new DelegarViaje().execute(String.valueOf(idViaje),String.valueOf(idVehiculo),idCercanos,idGcmCercanos,idGcmPasajero,observaciones);
                }
            }

        });

        // Each offer gets a fresh player; the previous one is released first.
        if(viaje!=null) viaje.release();
        viaje = MediaPlayer.create(Navegando.this, R.raw.viaje);

        //Timer
        if(timerDelegar!=null)timerDelegar.cancel();
        // Ticks once per second for 15 seconds.
        timerDelegar = new CountDownTimer(15000, 1000) {

            public void onTick(long millisUntilFinished)
            {
                // The tick value is slightly under a whole second, so integer division gives the
                // remaining whole seconds. Example: 13950 ms gives 13, which is odd, so the phone
                // vibrates for 1 s and the alert plays. At 12950 ms it gives 12, which is even,
                // and nothing happens.
                int cont = (int) millisUntilFinished / 1000;
                TextView textSegundos = (TextView)contenidoDialogo.findViewById(R.id.textSegundos);
                textSegundos.setText(String.valueOf(millisUntilFinished / 1000));

                if (cont % 2 == 1) {  // impar
                    if (vibrator!=null)
                        vibrator.vibrate(1000);

                    if (viaje != null)
                        viaje.start();
                }
            }

            // No answer within 15 s: idViaje returns to 0 so the next offer can be shown, and the
            // dialog, sound and vibration stop. No delegation request is sent from here.
            public void onFinish()
            {
                idViaje=0;
                if(dialogoViaje!=null)dialogoViaje.cancel();
                if(viaje!=null)viaje.stop();
                if(vibrator!=null)vibrator.cancel();
            }

        }.start(); // fin "cuenta regresiva"

        dialog = builder.create();
        return dialog;
    }

    /**
     * Builds a dialog showing a pushed text message, URL-decoded as ISO-8859-1. If decoding fails
     * the text is left empty. Its single button only closes it.
     */
    public Dialog NotiMensajeDisponible(String texto)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Obtenemos el layout inflater
        LayoutInflater inflater = getLayoutInflater();
        // Pasamos como parámetro el layout
        View vMje = inflater.inflate(R.layout.dialogo_mensaje_disponible,null);
        // Lo pasamos como parámetro al AlertDialog
        builder.setView(vMje);

        // Asignamos el mensaje al TextView que hemos creado en el layout personalizado
        TextView textoMje = (TextView) vMje.findViewById(R.id.textoMje);
        try
        {
            textoMje.setText(URLDecoder.decode(texto,"ISO-8859-1"));
        }
        catch(Exception e)
        {
            textoMje.setText("");
        }

        builder.setNeutralButton(getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.i("Dialogos", "Confirmación Cancelada.");
                dialog.cancel();
            }
        });
        // devuelve el dialogo completo
        dialog = builder.create();
        return dialog;
    }

    /**
     * Builds a dialog for the "Mensaje" field of jsonViaje, decoded as ISO-8859-1. If jsonViaje is
     * missing, lacks the field or fails to decode, a fixed "see message" text is shown instead.
     */
    public Dialog crearDialogoMensajeDisponible()
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Obtenemos el layout inflater
        LayoutInflater inflater = getLayoutInflater();
        // Pasamos como parámetro el layout
        View vMje = inflater.inflate(R.layout.dialogo_mensaje_disponible,null);
        // Lo pasamos como parámetro al AlertDialog
        builder.setView(vMje);

        // Asignamos el mensaje al TextView que hemos creado en el layout personalizado
        TextView textoMje = (TextView) vMje.findViewById(R.id.textoMje);
        try
        {
            textoMje.setText(URLDecoder.decode(jsonViaje.getString("Mensaje"),"ISO-8859-1"));
        }
        catch(Exception e)
        {
            textoMje.setText(getString(R.string.see_message));
        }

        // Going to the message history stops location updates and the pending upload, opens
        // Mensajes and finishes this screen.
        builder.setPositiveButton(getString(R.string.history_message),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int boton)
            {
                Log.i("Dialogos", "Confirmación Aceptada.");

                if(locManager!=null) locManager.removeUpdates(locListener);
                if(actualiza!=null)
                {
                    actualiza.cancel(true);
                }
                Intent intent = new Intent(Navegando.this, Mensajes.class);
                startActivity(intent);
                finish();

                dialog.cancel();
            }
        }
        );

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.i("Dialogos", "Confirmación Cancelada.");
                dialog.cancel();
            }
        });
        // devuelve el dialogo completo
        dialog = builder.create();
        return dialog;
    }

    /**
     * Exit confirmation, shown from the BACK key and the menu. Confirming stops location updates
     * and the pending upload, then runs Salir, which finishes the screen whatever the server
     * answers.
     */
    public Dialog crearDialogoVolver()
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.exit));
        builder.setMessage(getString(R.string.dialog_finish_trip_message));

        builder.setPositiveButton(getString(R.string.exit),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int boton)
            {
                Log.i("DialogosRA", "Confirmación Aceptada.");

                if(locManager!=null) locManager.removeUpdates(locListener);
                if(actualiza!=null)
                {
                    actualiza.cancel(true);
                }
                new Salir().execute(idVehiculo);
                dialog.cancel();
            }
        }
        );

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.i("DialogosRA", "Confirmación Cancelada.");
                dialog.cancel();
            }
        });

        // devuelve el dialogo completo
        dialog = builder.create();
        return dialog;
    }

    /**
     * Logout confirmation. Confirming stops location updates and runs CerrarSesion with idSesion
     * and idVehiculo. The saved session file is emptied and the screen finished only if the server
     * replies OK.
     */
    public Dialog crearDialogoCerrarSesion()
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.dialog_confirmacion_cancelarviaje_tit));
        builder.setMessage(getString(R.string.cerrar_sesion));

        builder.setPositiveButton(getString(R.string.dialog_confirmacion_cancelarviaje_btn1),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int boton)
            {
                Log.i("DialogosRA", "Confirmación Aceptada.");

                if(locManager!=null) locManager.removeUpdates(locListener);
                if(actualiza!=null)
                {
                    actualiza.cancel(true);
                }
                new CerrarSesion().execute(idSesion,idVehiculo);
                dialog.cancel();
            }
        }
        );

        builder.setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.i("DialogosRA", "Confirmación Cancelada.");
                dialog.cancel();
            }
        });

        // devuelve el dialogo completo
        dialog = builder.create();
        return dialog;
    }
    /**
     * Marks Config as no longer started and removes the ongoing notification that sendNotification
     * posted under NOTIFICATION_ID.
     */
    public void closenotification(){
        config.setIni(false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
    /**
     * Returns true only when Play Services reports SUCCESS. A resolvable problem shows the system
     * dialog; otherwise a toast appears and the screen finishes. Both callers also finish when
     * this returns false, so the screen closes in either failure case.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(resultCode))
            {
                apiAvailability.getErrorDialog(this, resultCode,PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Log.i(TAG, "Este dispositivo no soporta google play service");
                Toast.makeText(Navegando.this, getString(R.string.GCM_CHECK_ERROR),Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }
    /**
     * Five volume-key releases, each within 2000 ms of the previous one, send a panic alert.
     * Example: releases at 0, 1.5, 3.0, 4.2 and 5.9 s count 1 to 5 and trigger Panico, then the
     * counter resets. A 2.5 s gap instead restarts the count at 1. BACK opens the exit dialog.
     * Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode  == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Si se detecta que se aprieta el boton volumen varias veces.
            long tiempoActual = System.currentTimeMillis();
            // capturar el tiempo actual.
            if(tiempoPanico==0){
                contadorPanico = 1;
                tiempoPanico = tiempoActual;
            } else {
                if(tiempoActual - tiempoPanico <= 2000){
                    contadorPanico++;
                    tiempoPanico = tiempoActual;
                } else{
                    contadorPanico = 1;
                    tiempoPanico = tiempoActual;
                }
            }
            if (contadorPanico == 5){
                contadorPanico = 0;
                tiempoPanico = 0;
                new Panico().execute(idVehiculo);
            }
        }else{
            if (keyCode == KeyEvent.KEYCODE_BACK){
                Dialog volver = crearDialogoVolver();
                volver.show();
            }
        }
        return false;
    }
    /**
     * Reloads the saved session into Config on every resume, registers the push receiver again and
     * restarts the registration service. The activity's own fields are copied from Config only in
     * inicializaUI.
     */
    @Override
    protected void onResume() {
        super.onResume();
        config = (Config) getApplicationContext();

        JSONObject datos_sesion = new JSONObject();
        try{
            // The file holds a single JSON line. Keys that are absent leave the Config value
            // unchanged, and a missing file or unparsable text is ignored.
            BufferedReader fin =
                    new BufferedReader(
                            new InputStreamReader(
                                    openFileInput("datos_sesion.txt")));

            String texto = fin.readLine();
            fin.close();

            datos_sesion = new JSONObject(texto);

            if(datos_sesion.has("IdVehiculo"))
                config.setIdVehiculo(datos_sesion.getInt("IdVehiculo"));

            if(datos_sesion.has("IdConductor"))
                config.setIdConductor(datos_sesion.getInt("IdConductor"));

            if(datos_sesion.has("IdSesion"))
                config.setIdSesion(datos_sesion.getInt("IdSesion"));

            if(datos_sesion.has("Bajada"))
                config.setBajada(datos_sesion.getDouble("Bajada"));

            if(datos_sesion.has("Ficha"))
                config.setFicha(datos_sesion.getDouble("Ficha"));

            if(datos_sesion.has("Metros"))
                config.setMetros(datos_sesion.getInt("Metros"));

            if(datos_sesion.has("Apellido"))
                config.setApellido(datos_sesion.getString("Apellido"));

            if(datos_sesion.has("Nombre"))
                config.setNombre(datos_sesion.getString("Nombre"));

            if(datos_sesion.has("Patente"))
                config.setPatente(datos_sesion.getString("Patente"));

            if(datos_sesion.has("NroRegistro"))
                config.setNroRegistro(datos_sesion.getString("NroRegistro"));
        }
        catch(Exception ex)
        {

        }
        // Unregisters first when an earlier onResume registered the receiver, so a resume never
        // registers it twice. The broadcast must come from a holder of the app's C2D_MESSAGE
        // permission and uses the highest priority.
        if(intentFilter!=null) unregisterReceiver(intentReceiver);
        intentFilter = new IntentFilter();
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        intentFilter.addAction("GCM");
        registerReceiver(intentReceiver, intentFilter, com.alsarix.androidappconductorsono.Manifest.permission.C2D_MESSAGE, null);

        try{
            if(checkPlayServices())
            {
                //GCM
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            } else {
                Log.i(TAG, "No se ha encontrado Google Play Services.");
                Toast.makeText(Navegando.this, getString(R.string.could_not_get_playservice), Toast.LENGTH_LONG).show();
                finish();
            }
        }catch (Exception e){

        }
    }

    /**
     * Menu screens remove location updates before opening, so coming back re-registers the
     * existing listener for both providers every 5 s.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Al volver de una pantalla del menu, que quito las actualizaciones antes de abrirse,
        // volvemos a escuchar al GPS y a la red
        if(locManager!=null && locListener!=null)
        {
            locManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5000, 0, locListener);
            locManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 5000, 0, locListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Assumes onResume registered the receiver, which the activity lifecycle guarantees before
        // destruction.
        unregisterReceiver(intentReceiver);

        if(locManager!=null && locListener!=null) locManager.removeUpdates(locListener);
        if(actualiza!=null) actualiza.cancel(true);
        if(procesar!=null) procesar.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Blocks onConfigurationChanged from rebuilding the screen until inicializaUI runs again.
        paused = true;
    }

    /**
     * Only a change to landscape while the screen is active locks the orientation to landscape and
     * rebuilds the whole screen through inicializaUI.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(!paused && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            inicializaUI();
        }
    }

    /**
     * Builds the whole screen and its state. It applies the orientation and fullscreen
     * preferences, restores the session, reads the heat-map setting, wires the state, manual-trip
     * and panic buttons, posts the ongoing notification, and prepares the map. It starts location
     * updates directly when permission is already held, or after the permission reply. onCreate
     * calls it, and so does onConfigurationChanged when switching to landscape.
     */
    private void inicializaUI()
    {
        paused = false;

        SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(this);

        // If the "horizontal" preference is set while the screen is still in portrait, it only
        // requests landscape and returns. The rest of the setup runs on a later call once the
        // orientation is landscape.
        if(pref.getBoolean("horizontal", false) && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        {
            try
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;
            }
            catch(Exception ex)
            {
                Toast t = Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG);
                t.show();
            }
        }

        if(pref.getBoolean("fullscreen", false))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try{
            // A layout error is only logged, but every view lookup below depends on this layout.
            setContentView(R.layout.activity_navegando);
        }
        catch(Exception e)
        {
            Log.d("Error", e.getMessage());
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.mipmap.ic_launcher);

        // Keeps the display on while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Checks text-to-speech voice data only when the "tts" preference is on.
        if(pref.getBoolean("tts", false))
            checkTTS();

        config = (Config) getApplicationContext();

        // Fresh maps on every rebuild, so event shapes drawn on an earlier map are not tracked any
        // more.
        marcadores = new HashMap<Integer, Marker>();
        circulos = new HashMap<Integer, Circle>();

        SharedPreferences settings = getSharedPreferences("menu", Context.MODE_PRIVATE);
        showmapatermico = settings.getBoolean("checkbox", false);


        viaje = MediaPlayer.create(this, R.raw.viaje);
        mensaje = MediaPlayer.create(this, R.raw.mensaje);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Each rebuild starts with GPS preference off and the vehicle available, unless the
        // intent's NoDisponible extra sets it busy below.
        gpsOn = false;
        noDisponible = false;

        posicion = new LatLng(0,0);

        // Same session restore as in onResume; here the Config values are then copied into the
        // activity's fields.
        JSONObject datos_sesion = new JSONObject();
        try{
            BufferedReader fin =
                    new BufferedReader(
                            new InputStreamReader(
                                    openFileInput("datos_sesion.txt")));

            String texto = fin.readLine();
            fin.close();

            datos_sesion = new JSONObject(texto);

            if(datos_sesion.has("IdVehiculo"))
                config.setIdVehiculo(datos_sesion.getInt("IdVehiculo"));

            if(datos_sesion.has("IdConductor"))
                config.setIdConductor(datos_sesion.getInt("IdConductor"));

            if(datos_sesion.has("IdSesion"))
                config.setIdSesion(datos_sesion.getInt("IdSesion"));

            if(datos_sesion.has("Bajada"))
                config.setBajada(datos_sesion.getDouble("Bajada"));

            if(datos_sesion.has("Ficha"))
                config.setFicha(datos_sesion.getDouble("Ficha"));

            if(datos_sesion.has("Metros"))
                config.setMetros(datos_sesion.getInt("Metros"));

            if(datos_sesion.has("Apellido"))
                config.setApellido(datos_sesion.getString("Apellido"));

            if(datos_sesion.has("Nombre"))
                config.setNombre(datos_sesion.getString("Nombre"));

            if(datos_sesion.has("Patente"))
                config.setPatente(datos_sesion.getString("Patente"));

            if(datos_sesion.has("NroRegistro"))
                config.setNroRegistro(datos_sesion.getString("NroRegistro"));
        }
        catch(Exception ex)
        {

        }

        idVehiculo = config.getIdVehiculo(); //id del vehiculo
        idConductor = config.getIdConductor(); //id del conductor
        idSesion = config.getIdSesion(); //id de la sesion
        bajada = config.getBajada(); //Bajada de bandera
        ficha = config.getFicha(); //Costo de la ficha
        metros = config.getMetros(); //metros por ficha
        apellido = config.getApellido();
        nombre = config.getNombre();
        nroRegistro = config.getNroRegistro();
        patente = config.getPatente();

        context = getApplicationContext();

        // Registration starts only with Play Services available; otherwise the screen finishes.
        if(checkPlayServices())
        {
            //GCM
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);

        } else {
            Log.i(TAG, "No se ha encontrado Google Play Services.");
            Toast.makeText(Navegando.this,getString(R.string.could_not_get_playservice),Toast.LENGTH_LONG).show();
            finish();
        }

        //Obtengo el Bundle del Intent para saber si el vehiculo esta no disponible
        Bundle bundle = getIntent().getExtras();

        //Obtenemos los objetos de la interfaz
        btnIngresarViaje = (Button)findViewById(R.id.BtnIngresarViaje);
        btnEstado = (ImageButton)findViewById(R.id.BtnEstado);
        btnPanico = (ImageButton)findViewById(R.id.BtnPanico);
        TextView tvSesion = (TextView)findViewById(R.id.textoSesion);
        tvSesion.setText(apellido+", "+nombre+"\n"+getString(R.string.car)+nroRegistro+" - "+getString(R.string.patente)+patente); //Mostramos los datos de la sesion

        // Any NoDisponible extra, whatever its value, opens the screen in the busy state, with the
        // busy image and the manual trip button disabled.
        if(bundle != null && bundle.getString("NoDisponible") != null){
            noDisponible = true;
            btnEstado.setImageResource(R.drawable.boton_ocupado);
            btnIngresarViaje.setEnabled(false);
            btnIngresarViaje.setVisibility(View.VISIBLE);
        }

        // The state button asks the server to confirm the change, sending the current noDisponible
        // as Estado. Only after an OK does CambiarEstado flip the local state through
        // cambiarestado. runEst prevents a second request while one is running.
        btnEstado.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if(!conexionInternet())
                {
                    Toast.makeText(Navegando.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                }
                else
                {
                    if(runEst)
                    {
                        Toast.makeText(Navegando.this, getString(R.string.cambioestado_run), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        JSONObject dato = new JSONObject();

                        try{
                            // Every request body in this class carries the same fixed Clave value.
                            dato.put("Clave", "APP_KEY_PLACEHOLDER");
                            dato.put("IdVehiculo", idVehiculo);
                            dato.put("Estado", noDisponible);
                            if(procesar!=null)procesar.dismiss();
                            new CambiarEstado().execute(dato);
                            runEst =true;
                        } catch (JSONException e) {
                            Log.e("CambioEstado", "Error!", e);
                            Toast.makeText(Navegando.this,getString(R.string.error),Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }
        });

        // The manual trip button needs connectivity and at least one accepted fix. After
        // confirmation it stops location updates and the pending upload and sends the current
        // position marked with PosActual. IngresarV then replaces that marker with a geocoded
        // address.
        btnIngresarViaje.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if(!conexionInternet())
                {
                    Toast.makeText(Navegando.this, getString(R.string.error), Toast.LENGTH_LONG).show();

                }
                else
                {
                    if(LatitudVehiculo==0 && LongitudVehiculo==0)
                    {
                        Toast.makeText(Navegando.this, "GPS sin se\u00f1al", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Navegando.this);

                        builder.setTitle("Ingresar viaje");
                        builder.setMessage("Desea comenzar el viaje en la posicion actual?");

                        builder.setPositiveButton(getString(R.string.dialog_confirmacion_cancelarviaje_btn1),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int boton)
                            {
                                Log.i("DialogosRA", "Confirmación Aceptada.");
                                if(locManager!=null) locManager.removeUpdates(locListener);

                                if(actualiza!=null)
                                {
                                    actualiza.cancel(true);

                                }

                                try{

                                    JSONObject dato = new JSONObject();

                                    dato.put("Clave", "APP_KEY_PLACEHOLDER");
                                    dato.put("IdConductor",idConductor);
                                    dato.put("IdVehiculo", idVehiculo);

                                    dato.put("Distancia",distancia);
                                    dato.put("Tarifa",tarifa);

                                    // The origin is the last accepted fix, not a fresh reading.
                                    LatitudOrigen = posicion.latitude;
                                    LongitudOrigen = posicion.longitude;

                                    dato.put("PosActual","ok");
                                    dato.put("LatitudOrigen",LatitudOrigen);
                                    dato.put("LongitudOrigen",LongitudOrigen);

                                    IngresarV reservar = new IngresarV();
                                    reservar.execute(dato.toString());
                                }
                                catch(Exception ex)
                                {
                                    Log.e("JSONerror", "Error!", ex);
                                    Toast.makeText(Navegando.this,getString(R.string.error),Toast.LENGTH_LONG).show();
                                    return;
                                }

                                dialog.cancel();
                            }
                        }
                        );

                        builder.setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Log.i("DialogosRA", "Confirmación Cancelada.");
                                dialog.cancel();
                            }

                        });
                        AlertDialog al = builder.create();
                        builder.show();
                    }
                }
            }
        });

        // The panic button asks for confirmation before sending the same alert as the volume-key
        // sequence.
        btnPanico.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                new AlertDialog.Builder(Navegando.this)
                        .setTitle(getString(R.string.panico_titulo))
                        .setMessage(getString(R.string.panico_msg))
                        .setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                new Panico().execute(idVehiculo);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null).show();
            }
        });

        //Mostramos la notificacion
        config.setIni(true);
        sendNotification();

        // A rebuild starts with no state change in flight.
        runEst = false;
        // getMap returns the map of the fragment declared in the layout, synchronously.
        mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        UiSettings set = mapa.getUiSettings();
        set.setZoomControlsEnabled(false);
        set.setMyLocationButtonEnabled(true);
        // Pads the top of the map by 48 dp, converted with dpToPx. That conversion uses the
        // context assigned above.
        mapa.setPadding(0,dpToPx(48),0,0);

        // From API 23, permission is checked at run time. If neither fine nor coarse location is
        // granted, fine location is requested with code 1 and the marker and location updates are
        // set up in onRequestPermissionsResult. The same setup appears in three places, which must
        // be kept alike.
        if (Build.VERSION.SDK_INT > 22) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
            }

            else
            {
                mapa.setMyLocationEnabled(true);
                mapa.getUiSettings().setMyLocationButtonEnabled(true);
                // The marker starts at map_lat/map_lon with zoom 4; the first accepted fix moves
                // it and zooms to 16.
                posicionVehiculo = mapa.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_vehiculo)).position(new LatLng(map_lat, map_lon)));
                ubicarCamara(new LatLng(map_lat, map_lon), 4);
                actualizarPosicion();
                inmap = false;

            }
        }
        else
        {
            mapa.setMyLocationEnabled(true);
            mapa.getUiSettings().setMyLocationButtonEnabled(true);
            posicionVehiculo = mapa.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_vehiculo)).position(new LatLng(map_lat, map_lon)));
            ubicarCamara(new LatLng(map_lat, map_lon), 4);
            actualizarPosicion();
            inmap = false;
        }
    }

    /**
     * A grant for request 1 runs the same map setup as inicializaUI. A denial or an empty result
     * leaves no vehicle marker and no location updates.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    mapa.setMyLocationEnabled(true);
                    mapa.getUiSettings().setMyLocationButtonEnabled(true);
                    posicionVehiculo = mapa.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_vehiculo)).position(new LatLng(map_lat, map_lon)));
                    ubicarCamara(new LatLng(map_lat, map_lon), 4);
                    actualizarPosicion();
                    inmap = false;

                }
                return;
            }

        }
    }

    /**
     * Converts dp to pixels using the screen's horizontal physical density divided by 160.
     * Example: an xdpi of 320 turns 48 dp into 96 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inicializaUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.navegando, menu);

        // Restores the heat-map check from the "menu" preferences and keeps the item so
        // cambiarcheck can update it.
        boolean isChecked = getSharedPreferences("menu", Context.MODE_PRIVATE).getBoolean("checkbox", false);
        item = menu.findItem(R.id.mapa);
        item.setChecked(isChecked);

        return true;
    }

    /**
     * Most items need connectivity and stop location updates and the pending upload before opening
     * another screen; onRestart resumes updates when the user returns. Handled items return true,
     * and anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean retorno;

        switch (item.getItemId())
        {

            case R.id.mensajes:
                if(!conexionInternet())
                {
                    Toast.makeText(this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                }
                else
                {
                    if(locManager!=null) locManager.removeUpdates(locListener);
                    if(actualiza!=null)
                    {
                        actualiza.cancel(true);

                    }
                    Intent intentMensajes = new Intent(Navegando.this, Mensajes.class);
                    startActivity(intentMensajes);
                }
                return true;

            case R.id.miEstado:
                if(!conexionInternet())
                {
                    Toast.makeText(this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                }
                else
                {
                    if(locManager!=null) locManager.removeUpdates(locListener);
                    if(actualiza!=null)
                    {
                        actualiza.cancel(true);

                    }

                    // MiEstado receives the NoDisponible extra only while the vehicle is busy.
                    Intent intentMiPerfil= new Intent(Navegando.this, MiEstado.class);
                    Bundle b = new Bundle();
                    if(noDisponible)
                    {
                        b.putString("NoDisponible", "NoDisponible");
                    }
                    intentMiPerfil.putExtras(b);
                    startActivity(intentMiPerfil);

                }
                return true;

            case R.id.cambiarPass:
                if(!conexionInternet())
                {
                    Toast.makeText(this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                }
                else
                {
                    if(locManager!=null) locManager.removeUpdates(locListener);
                    if(actualiza!=null)
                    {
                        actualiza.cancel(true);

                    }
                    Intent intentCambiarPass= new Intent(Navegando.this, CambiarPass.class);
                    startActivity(intentCambiarPass);
                }

                return true;

            case R.id.ingresarViaje:
                if(!conexionInternet())
                {
                    Toast.makeText(this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                }
                else
                {
                    if(locManager!=null) locManager.removeUpdates(locListener);
                    if(actualiza!=null)
                    {
                        actualiza.cancel(true);

                    }
                    // The manual trip screen receives the last accepted coordinates, which are 0
                    // if no fix arrived yet.
                    Intent intentIngresarViaje = new Intent(Navegando.this, IngresarViaje.class);
                    intentIngresarViaje.putExtra("Latitud", LatitudVehiculo);
                    intentIngresarViaje.putExtra("Longitud", LongitudVehiculo);
                    startActivity(intentIngresarViaje);
                }
                return true;

            case R.id.configuracion:
                if(!conexionInternet())
                {
                    Toast.makeText(this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                }
                else
                {
                    if(locManager!=null) locManager.removeUpdates(locListener);
                    if(actualiza!=null)
                    {
                        actualiza.cancel(true);

                    }
                    Bundle resBundle = new Bundle();
                    Intent intentConfiguracion = new Intent(Navegando.this, Opciones.class);
                    // This screen is finished before opening Opciones, so onRestart does not run
                    // on return.
                    finish();
                    startActivity(intentConfiguracion);

                }
                return true;

            case R.id.cerrar:

                if(!conexionInternet())
                {
                    Toast.makeText(context, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();

                }
                else
                {
                    Dialog cerrar = crearDialogoCerrarSesion();
                    cerrar.show();
                }
                return true;

            case R.id.mapa:
                if(!conexionInternet()){
                    Toast.makeText(context, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                } else {
                    // Inverts the saved check, then either fetches and draws events or removes the
                    // ones drawn.
                    cambiarcheck(!item.isChecked());
                    findevents();
                }
                return true;

            case R.id.salir:
                Dialog volver = crearDialogoVolver();
                volver.show();

                return true;

            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }

        return retorno;

    }

    public Context getContext()
    {
        // Returns the application context assigned in inicializaUI; it is null before that runs.
        return this.context;
    }

    // funcion para verificar si está disponible
    private void verificar_disponilibilidad(String migcm, String delgcm) throws JSONException, IOException
    {
        JSONObject mensaje = new JSONObject();
        mensaje.put("GCMOrigen",migcm);//gcm del tablet que responde

        JSONObject data = new JSONObject();
        data.put("titulo", "VerificarDisp");
        data.put("mensaje", mensaje);

        JSONObject fields =  new JSONObject();
        fields.put("time_to_live",TIME_TO_LIVE);
        fields.put("to", delgcm);// id gcm al cual se le envia el mensaje
        fields.put("data", data);

        String apiKey = getString(R.string.GCM_KEY);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost("https://fcm.googleapis.com/fcm/send");

        post.setHeader("content-type", "application/json");
        post.setHeader("Authorization", "key=" + apiKey);
        post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
        post.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);

        StringEntity entity =  new StringEntity( fields.toString());//Create a string entity
        post.setEntity(entity);//Attach the entity to the request header
        HttpResponse resp = httpClient.execute(post);//Execute the request and obtain response
        String respStr = EntityUtils.toString(resp.getEntity());
    }
    /**
     * Posts an ongoing notification under NOTIFICATION_ID, so posting again replaces it and
     * closenotification removes it. Below API 16 the compat builder is used. From API 21 the
     * primary color is applied, and from API 23 it is read through ContextCompat. Tapping sends
     * the empty broadcast held by the PendingIntent.
     */
    private void sendNotification()
    {
        String contenttitle = getString(R.string.notification_tit);
        String msg = getString(R.string.notification_msj);

        int api = android.os.Build.VERSION.SDK_INT;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent stoptracking = new Intent();
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, stoptracking, 0);

        if(api <16)
        {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.ic_launcher).setContentText(msg).setOngoing(true)
                            .setContentTitle(contenttitle).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setContentIntent(contentIntent);

            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
        else
        {
            Notification.Builder mBuilder =
                    new Notification.Builder(this).
                            setSmallIcon(R.mipmap.ic_launcher).setContentTitle(contenttitle)
                            .setContentText(msg)
                            .setStyle(new Notification.BigTextStyle().bigText(msg)).setOngoing(true)
                            .setContentIntent(contentIntent);

            if (api>=21)
            {
                mBuilder.setSmallIcon(R.mipmap.ic_launcher).setColor(getResources().getColor(R.color.color_primary));
            }

            if (api >= 23)
            {
                mBuilder.setSmallIcon(R.mipmap.ic_launcher).setColor(ContextCompat.getColor(getApplicationContext(), R.color.color_primary));
            }

            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }
    /**
     * Flips the local availability and the matching button images. The manual trip button is
     * disabled while busy and enabled while free, and stays visible either way.
     */
    public void cambiarestado()
    {
        noDisponible = !noDisponible;
        if(noDisponible){
            btnEstado.setImageResource(R.drawable.boton_ocupado);
            btnIngresarViaje.setEnabled(false);
            btnIngresarViaje.setVisibility(View.VISIBLE);
        } else {
            btnEstado.setImageResource(R.drawable.boton_libre);
            btnIngresarViaje.setEnabled(true);
            btnIngresarViaje.setVisibility(View.VISIBLE);

        }
    }
    /**
     * Updates the menu check, saves it in the "menu" preferences and sets showmapatermico, so
     * later location updates follow the new choice.
     */
    public void cambiarcheck(boolean val){
        item.setChecked(val);
        SharedPreferences settings = getSharedPreferences("menu", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("checkbox", val);
        editor.apply();
        showmapatermico = val;
    }
    /**
     * With the heat map enabled, fetches events, and MapaTermico draws them afterwards; otherwise
     * removes what was drawn.
     */
    public void findevents()
    {
        if(showmapatermico){
            new MapaTermico().execute();
        } else {
            showinmap( false);
        }
    }

    /**
     * With true, draws each event in json_eventos and fits the camera around them and the vehicle;
     * with false, removes everything drawn. The crowd size picks the colour: more than 200 and
     * less than 300 is yellow, more than 300 is red, anything else is green. Example: 150 is
     * green, 250 is yellow, exactly 300 is green and 350 is red.
     */
    public void showinmap(boolean val)
    {

        if(val)
        {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // The bounds always include the vehicle, so the fitted view keeps it on screen.
            builder.include(posicionVehiculo.getPosition());
            inmap = false;
            for(int i=0;i<json_eventos.length();i++){
                try {
                    JSONObject obj = json_eventos.getJSONObject(i);
                    int cant = obj.getInt("cant_personas");
                    int color1 = getResources().getColor(R.color.green);
                    int color2 = getResources().getColor(R.color.green_trans);
                    float mark = BitmapDescriptorFactory.HUE_GREEN;
                    if(cant>200 && cant<300){
                        color1 = getResources().getColor(R.color.yellow);
                        color2 = getResources().getColor(R.color.yellow_trans);
                        mark = BitmapDescriptorFactory.HUE_YELLOW;
                    }
                    if(cant>300){
                        color1 = getResources().getColor(R.color.red);
                        color2 = getResources().getColor(R.color.red_trans);
                        mark = BitmapDescriptorFactory.HUE_RED;
                    }
                    LatLng pos = new LatLng(obj.getDouble("latitud"),obj.getDouble("longitud") );
                    // Each event gets a 100 m circle and a marker whose snippet is the
                    // description, decoded as ISO-8859-1.
                    Circle c = mapa.addCircle(new CircleOptions().center(pos).radius(100).strokeColor(color1).fillColor(color2).strokeWidth(5));
                    Marker m = mapa.addMarker(new MarkerOptions().position(pos).title(getString(R.string.mapatermico_marker)).snippet(URLDecoder.decode(obj.getString("descripcion"),"ISO-8859-1")).icon(BitmapDescriptorFactory.defaultMarker(mark)));
                    circulos.put(i,c);
                    marcadores.put(i,m);
                    builder.include(m.getPosition());
                    inmap = true;
                } catch (Exception e) {
                    Log.e("Navegando",e.toString());
                }
            }
            // The camera is fitted with 100 px padding only if at least one event was drawn;
            // building bounds from nothing would fail.
            if(inmap)
            {
                LatLngBounds bounds = builder.build();
                int padding = 100;
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                mapa.animateCamera(cu);
            }
        } else {
            // Removes the shapes from the map but leaves the map entries in place.
            for(Circle c : circulos.values()) c.remove();
            for(Marker m : marcadores.values()) m.remove();
            inmap = false;
        }

    }


    /**
     * Sends a manual trip request. When the body carries PosActual, it first geocodes the origin
     * into an address and locality. It then POSTs the body and counts the request as successful
     * only when the reply has an OK key. On success it opens LlevarPasajero and finishes this
     * screen; otherwise it shows an error and restarts location updates.
     */
    private class IngresarV extends AsyncTask<String,JSONObject,Boolean>
    {

        @Override
        protected Boolean doInBackground(String... params)
        {
            Boolean resul = true;

            JSONObject dato_enviar = null;

            try
            {
                dato_enviar = new JSONObject(params[0].toString());
            }
            catch (JSONException e)
            {
                Log.e("JSONObjectWebService", "Error!", e);
                return false;
            }

            // A failed geocode or a missing address fails the task before any request is sent.
            if(dato_enviar.has("PosActual"))
            {

                try
                {


                    MyGeocoder mygeocoder = new MyGeocoder(Navegando.this);
                    Address miDireccion = mygeocoder.ObtenerDireccion(dato_enviar.getDouble("LatitudOrigen"),dato_enviar.getDouble("LongitudOrigen"));

                    if(miDireccion!=null)
                    {
                        // Address and locality are URL-encoded as ISO-8859-1, and the PosActual
                        // marker is removed so the server receives only the resolved fields.
                        dato_enviar.put("DirOrigen",URLEncoder.encode(miDireccion.getAddressLine(0),"ISO-8859-1"));
                        dato_enviar.put("Localidad",URLEncoder.encode(miDireccion.getLocality(),"ISO-8859-1"));
                        dato_enviar.remove("PosActual");
                    }
                    else
                    {
                        return false;
                    }
                }
                catch (Exception e)
                {
                    Log.e("JSONObjectWebService", "Error!", e);
                    return false;
                }
            }


            try{

                Config config = (Config) getApplicationContext();
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost post = new HttpPost(config.getURL()+"/conductor/ingresar_viaje/ingresar.php");


                post.setHeader("content-type", "application/json");
                post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
                post.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);

                StringEntity entity =  new StringEntity( dato_enviar.toString());//Create a string entity
                post.setEntity(entity);//Attach the entity to the request header
                HttpResponse resp = httpClient.execute(post);//Execute the request and obtain response
                String respStr = EntityUtils.toString(resp.getEntity());

                JSONObject respJSON = new JSONObject(respStr);

                boolean ok = respJSON.has("OK");
                if(ok)
                {
                    // Passes the reply to the UI thread, where it becomes jsonReserva before
                    // onPostExecute reads it.
                    publishProgress(respJSON);
                    resul = true;
                }
                else
                {
                    resul = false;
                }

            }
            catch (Exception ex)
            {
                Log.e("ServicioRest", "Error!", ex);
                resul = false;
            }

            return resul;
        }

        protected void onProgressUpdate(JSONObject... values)
        {
            jsonReserva = values[0];

        }

        protected void onPreExecute()
        {
            procesar = ProgressDialog.show(Navegando.this,getString(R.string.procesando), getString(R.string.espere), true);
        }

        protected void onPostExecute(Boolean result) {

            procesar.dismiss();

            if(result && !jsonReserva.equals(null))
            {
                try {

                    Intent intent = new Intent(Navegando.this, LlevarPasajero.class);
                    Bundle b = new Bundle();

                    // The new trip id and the origin address come from the server reply. The
                    // destination is left empty with 0 coordinates, and tarifa and distancia are
                    // forwarded unchanged.
                    b.putInt("IdViaje",jsonReserva.getInt("id"));
                    b.putDouble("Tarifa",tarifa);
                    b.putInt("Distancia",distancia);

                    b.putDouble("LatitudOrigen",LatitudOrigen);
                    b.putDouble("LongitudOrigen",LongitudOrigen);
                    b.putString("DirOrigen",jsonReserva.getString("dirOrigen"));

                    b.putString("DirDestino","");
                    b.putDouble("LatitudDestino",0);
                    b.putDouble("LongitudDestino",0);

                    intent.putExtras(b);
                    startActivity(intent);
                    Toast.makeText(Navegando.this,jsonReserva.getString("OK"),Toast.LENGTH_LONG).show();

                    finish(); //Cerramos la actividad


                }
                catch(Exception ex)
                {
                    Log.e("JSONError", "Error en postExecute", ex);
                    Toast.makeText(Navegando.this,getString(R.string.error),Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Navegando.this,getString(R.string.error),Toast.LENGTH_LONG).show();
                // The confirmation removed location updates, so a failed request registers them
                // again.
                locManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5000, 0, locListener);
                locManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 5000, 0, locListener);
            }
        }
    }

    /**
     * PUTs the trip and vehicle ids to the system-cancellation endpoint. The result is computed
     * from the OK key but the callbacks do nothing with it. An exception leaves the result true.
     */
    private class CanceladoSistemaND extends AsyncTask<Integer, Double,Boolean>
    {

        @Override
        protected Boolean doInBackground(Integer... params)
        {

            int viaje = params[0];
            int vehiculo = params[1];

            Boolean resul = true;
            try{

                Config config = (Config) getApplicationContext();
                HttpClient httpClient = new DefaultHttpClient();
                HttpPut put = new HttpPut(config.getURL()+"/conductor/recoger_pasajero/canceladosistemand.php");

                put.setHeader("content-type", "application/json");
                put.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
                put.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);

                JSONObject dato = new JSONObject();

                dato.put("Clave", "APP_KEY_PLACEHOLDER");
                dato.put("IdViaje",viaje);
                dato.put("IdVehiculo",vehiculo);

                StringEntity entity =  new StringEntity( dato.toString());//Create a string entity
                put.setEntity(entity);//Attach the entity to the request header
                HttpResponse resp = httpClient.execute(put);//Execute the request and obtain response
                String respStr = EntityUtils.toString(resp.getEntity());

                JSONObject respJSON = new JSONObject(respStr);

                boolean ok = respJSON.has("OK");
                if(ok)
                {	resul = true;}
                else
                {
                    resul = false;
                }

            }
            catch (Exception ex)
            {
                Log.e("ServicioRest", "Error!", ex);
            }

            return resul;
        }

        protected void onProgressUpdate(Double... values)
        {

        }

        protected void onPreExecute()
        {

        }

        protected void onPostExecute(final Boolean success) {



        }


        @Override protected void onCancelled()
        {

        }

    }

    /**
     * Finds the locality of the current vehicle position, POSTs it, and receives either an error
     * object or a JSON array of events. The array is published to json_eventos, and onPostExecute
     * draws it or turns the heat map off.
     */
    private class MapaTermico extends AsyncTask<String, JSONArray, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean resul = true;
            try
            {
                // An empty locality is sent when the geocoder finds no address.
                String localidad = "";
                Config config = (Config) context.getApplicationContext();

                String str_url = config.getURL() + "/usuario/mapa_termico/listado_eventos.php";

                URL url = new URL(str_url);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(40000);
                connection.setReadTimeout(40000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                MyGeocoder mygeocoder = new MyGeocoder(Navegando.this);
                Address miDireccion = mygeocoder.ObtenerDireccion(LatitudVehiculo, LongitudVehiculo);

                if(miDireccion!=null) {
                    localidad = miDireccion.getLocality();
                }

                JSONObject json = new JSONObject();
                json.put("Clave", "APP_KEY_PLACEHOLDER");
                json.put("Localidad",localidad);

                DataOutputStream wr = new DataOutputStream( connection.getOutputStream());

                wr.writeBytes(json.toString());
                wr.flush();
                wr.close();

                InputStream is = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder respStr = new StringBuilder();

                String line = "";

                // Reads the whole body line by line, rejoining the lines with newlines.
                while ((line = reader.readLine()) != null) {
                    respStr.append(line + "\n");
                }
                reader.close();
                connection.disconnect();

                // The body is first tried as an object: an object with an error key ends the task
                // with false. An array body fails this parse, which is only logged, and is then
                // parsed as an array below.
                try{// respuesta de error
                    JSONObject respJSON2 = new JSONObject(respStr.toString());
                    boolean ok = respJSON2.has("error");
                    if(ok){
                        return false;
                    }
                } catch (JSONException e) {
                    Log.e("Navegando",e.toString());
                }

                JSONArray respJSON = new JSONArray(respStr.toString());
                publishProgress(respJSON);

            }
            catch (Exception ex)
            {
                Log.e("ServicioRest", "Error!", ex);
                resul = false;
            }

            return resul;
        }

        protected void onProgressUpdate(JSONArray... values)
        {
            json_eventos= values[0];
        }

        protected void onPreExecute() {
            procesar = ProgressDialog.show(Navegando.this,getString(R.string.procesando), getString(R.string.espere), false);
        }
        /**
         * A non-empty list is drawn. An empty list or a failure unchecks the heat map and shows
         * the matching toast, so the next location update re-centers instead of fetching again.
         */
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            if(result)
            {
                if(json_eventos.length()!= 0) {
                    showinmap(true);
                } else {
                    cambiarcheck(false);
                    Toast.makeText(context,context.getString(R.string.mapatermico_localidad),Toast.LENGTH_LONG).show();

                }
            }
            else
            {
                cambiarcheck(false);
                Toast.makeText(context,context.getString(R.string.mapatermico_error),Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * PUTs the vehicle id to the panic endpoint, using the config field set when the screen was
     * built. An OK reply makes the phone vibrate; a failure is silent.
     */
    private class Panico extends AsyncTask<Integer, Void,Boolean>
    {

        @Override
        protected Boolean doInBackground(Integer... params)
        {

            Boolean resul = true;
            try{
                int idVehiculo = params[0];



                HttpClient httpClient = new DefaultHttpClient();
                HttpPut put = new HttpPut(config.getURL()+"/conductor/navegando/panico.php");

                put.setHeader("content-type", "application/json");
                put.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
                put.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);

                JSONObject dato = new JSONObject();

                dato.put("Clave", "APP_KEY_PLACEHOLDER");
                dato.put("IdVehiculo",idVehiculo);

                StringEntity entity =  new StringEntity( dato.toString());//Create a string entity
                put.setEntity(entity);//Attach the entity to the request header
                HttpResponse resp = httpClient.execute(put);//Execute the request and obtain response
                String respStr = EntityUtils.toString(resp.getEntity());

                JSONObject respJSON = new JSONObject(respStr);

                boolean ok = respJSON.has("OK");
                if(ok)
                {
                    resul = true;
                }
                else
                {
                    resul = false;
                }


            }
            catch (Exception ex)
            {
                Log.e("ServicioRest", "Error!", ex);
                resul = false;
            }

            return resul;
        }

        protected void onProgressUpdate(Void... values)
        {


        }

        protected void onPreExecute()
        {

        }

        protected void onPostExecute(final Boolean success) {


            if(success)
            {
                //vibrar teléfono
                vibrator.vibrate(1000);
                vibrator.vibrate(1000);


            }

        }

    }


    /**
     * Handles pushes by their titulo extra, and only while Wi-Fi or mobile data is connected.
     * NuevoMensaje shows the text. NuevoViaje opens an offer only when none is pending.
     * ViajeCanceladoPasajero closes a pending offer. CambiarEstado applies a state sent by the
     * server, and REGISTRATION_COMPLETE checks the token upload. When a new offer is opened, the
     * remaining checks are skipped.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if (!extras.isEmpty())
            {
                String titulo = extras.getString("titulo");
                if (conectadoRedMovil()||conectadoWifi())
                {
                    if (titulo.equals("NuevoMensaje"))
                    {
                        // Double quotes in the pushed text are replaced by spaces before it is
                        // shown.
                        String mes  =extras.getString("mensaje").replace('\"',' ');

                        if(vibrator!=null) vibrator.vibrate(1000);
                        if(mensaje!=null) mensaje.start();
                        NotiMensajeDisponible(mes).show();

                    }
                    if (titulo.equals("NuevoViaje") && idViaje==0)
                    {

                        JSONObject mje;
                        try
                        {
                            // The offer message is JSON that must contain all five keys. If
                            // parsing fails or a key is missing, no dialog is shown.
                            mje = new JSONObject(extras.getString("mensaje"));
                            idViaje = mje.getInt("IdViaje");
                            observaciones = mje.getString("Observaciones");
                            idCercanos = mje.getString("IdCercanos");
                            idGcmCercanos = mje.getString("IdGCMCercanos");
                            idGcmPasajero = mje.getString("IdGCMPasajero");
                        }
                        catch(Exception e)
                        {
                            Log.e(TAG,"catch 1");
                            return;
                        }

                        dialogoViaje = crearDialogoViajeDisponible();
                        dialogoViaje.show();
                    }
                    else
                    {
                        // Ignored unless an offer is pending. Otherwise it clears idViaje and
                        // stops the countdown, dialog, sound and vibration, so the next offer can
                        // be shown.
                        if (titulo.equals("ViajeCanceladoPasajero") && idViaje!=0)
                        {
                            idViaje=0;

                            if(timerDelegar!=null)timerDelegar.cancel();
                            if(dialogoViaje!=null)dialogoViaje.cancel();

                            if(viaje!=null)viaje.stop();
                            if(vibrator!=null)vibrator.cancel();

                            Toast.makeText(Navegando.this,getString(R.string.cancel_pasajero),Toast.LENGTH_LONG).show();
                        }
                        if (titulo.equals("NuevoMensaje"))
                        {
                        }

                        if (titulo.equals("CambiarEstado"))
                        {
                            if(runEst)
                            {
                                Toast.makeText(Navegando.this, getString(R.string.cambioestado_run),Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                // The pushed boolean overwrites noDisponible and is sent as
                                // Estado. As with the button, a successful CambiarEstado then
                                // inverts the local value through cambiarestado.
                                noDisponible = extras.getBoolean("mensaje");
                                JSONObject dato = new JSONObject();

                                try
                                {
                                    dato.put("Clave", "APP_KEY_PLACEHOLDER");
                                    dato.put("IdVehiculo", idVehiculo);
                                    dato.put("Estado", noDisponible);
                                    if(procesar!=null)procesar.dismiss();
                                    new CambiarEstado().execute(dato);
                                    runEst =true;
                                } catch (JSONException e) {
                                    Log.e("CambioEstado", "Error!", e);
                                    Toast.makeText(Navegando.this,getString(R.string.error),Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        // Registration finished: the token flag is read from default preferences,
                        // and if the token never reached the server the screen shows an error and
                        // finishes.
                        if (titulo.equals(REGISTRATION_COMPLETE))
                        {
                            if(procesar!=null)procesar.dismiss();

                            // Verificamos si el token fue enviado al servidor
                            SharedPreferences sharedPreferences =
                                    PreferenceManager.getDefaultSharedPreferences(context);
                            boolean sentToken = sharedPreferences
                                    .getBoolean(SENT_TOKEN_TO_SERVER, false);
                            if (!sentToken) {
                                Toast.makeText(getApplicationContext(),getString(R.string.error),Toast.LENGTH_LONG).show();

                                finish();
                            }
                        }

                        Log.e(TAG,"fin");
                    }
                }

            }
            else
            {
                Log.e(TAG,"extraempty");
            }
        }
    };
    /**
     * Hands the offer to the next nearby vehicle. It finds its own vehicle in idCercanos and takes
     * the following entry as the target, keeping the entries after that as the remaining ones. It
     * calls the delegation endpoint and, when a passenger token exists, sends the passenger a
     * ViajeDelegado message. onPostExecute clears the offer whatever happens.
     */
    private class DelegarViaje extends AsyncTask<String,Void,Boolean>
    {
        boolean fintiempo = false;

        @Override
        protected Boolean doInBackground(String... params)
        {
            Boolean resul = true;
            try
            {
                // These flags and the saved trip and vehicle ids are reset or written on every
                // delegation.
                cancelar = false;
                fintiempo = false;

                String idViaje = params[0];
                idViajeIni=idViaje;
                String idVehiculo = params[1];
                idVehiculoIni=idVehiculo;
                String idCercanos = params[2];
                String idGcmCercanos = params[3];
                String idGcmPasajero = params[4];

                String observaciones = params[5];
                String apiKey = getString(R.string.GCM_KEY);

                String idGcm = null;
                String ids_faltantes="";
                String idsGCM_faltantes="";
                String id=null;

                // Example: with ids "7,12,3,9" and own vehicle "12" at index 1, the target is "3"
                // with the token at index 2, and the remaining lists hold only "9". If the own
                // vehicle is last or absent, id and idGcm stay null and the remaining lists stay
                // empty.
                String[] idsGCM = idGcmCercanos.split(",");
                String[] ids = idCercanos.split(",");
                //RECORREMOS LA LISTA DE CHOFERES
                for(int i = 0; i<ids.length; i++)
                {
                    if (ids[i].equals(idVehiculo) && i+1 < idsGCM.length)
                    {
                        idGcm = idsGCM[i+1];
                        id = ids[i+1];
                        if(i+2 < idsGCM.length){
                            for(int j = i+2; j < ids.length; j++){
                                if(j==i+2){
                                    idsGCM_faltantes = idsGCM[j];
                                    ids_faltantes = ids[j];
                                } else {
                                    idsGCM_faltantes+= ","+idsGCM[j];
                                    ids_faltantes+= ","+ids[j];
                                }
                            }
                        }

                        break;
                    }
                }

                //CALCULAR EL PROXIMO CON EL SERVICIO
                Config config = (Config) getApplicationContext();
                URL url = new URL(config.getURL()+"/conductor/recoger_pasajero/delegar_viaje.php");

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // This request uses shorter 10-second timeouts than the others.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                JSONObject json = new JSONObject();
                json.put("Clave", "APP_KEY_PLACEHOLDER");
                json.put("IdViaje",idViaje);
                json.put("IdVehiculo",idVehiculo);
                json.put("IdCercanos",idCercanos);
                json.put("IdCercanos",idCercanos);
                // When no next vehicle was found, id is null, and org.json's put with a null value
                // leaves the key out.
                json.put("IdVehiculoCerca",id);

                DataOutputStream wr = new DataOutputStream( connection.getOutputStream());

                wr.writeBytes(json.toString());
                wr.flush();
                wr.close();

                InputStream is = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                StringBuilder respStr = new StringBuilder();

                String line = "";

                // The delegation reply is read in full, but its content is not examined.
                while ((line = reader.readLine()) != null) {
                    respStr.append(line + "\n");
                }

                //ARMAMOS LA NOTIFICACION CON LOS DATOS (no se envia)

                JSONObject mensaje = new JSONObject();
                mensaje.put("IdViaje",idViaje);
                mensaje.put("IdCercanos",idCercanos);
                mensaje.put("IdGCMCercanos",idGcmCercanos);
                mensaje.put("IdGCMPasajero",idGcmPasajero);
                mensaje.put("Observaciones",observaciones);


                JSONObject data = new JSONObject();
                data.put("titulo", "NuevoViaje");
                data.put("mensaje", mensaje);

                JSONObject fields =  new JSONObject();
                fields.put("time_to_live",TIME_TO_LIVE);
                fields.put("to", idGcm);// id gcm al cual se le envia el mensaje
                fields.put("data", data);

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://fcm.googleapis.com/fcm/send");

                post.setHeader("content-type", "application/json");
                post.setHeader("Authorization", "key=" + apiKey);
                post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
                post.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);

                StringEntity entity =  new StringEntity( fields.toString());//Create a string entity
                post.setEntity(entity);//Attach the entity to the request header

                // With a passenger token, the passenger gets a ViajeDelegado message. It names the
                // new vehicle and carries both the full and the remaining candidate lists, so the
                // next delegation can continue down the list.
                if(!idGcmPasajero.equals(""))
                {
                    // Avisamos al pasajero que el viaje fue delegado
                    JSONObject mensaje1 = new JSONObject();
                    mensaje1.put("IdVehiculo",id);
                    mensaje1.put("IdCercanos",idCercanos);
                    mensaje1.put("IdGCMCercanos",idGcmCercanos);
                    mensaje1.put("IdCercanos_faltantes",ids_faltantes);
                    mensaje1.put("IdGCMCercanos_faltantes",idsGCM_faltantes);
                    mensaje1.put("IdGCMPasajero",idGcmPasajero);
                    mensaje1.put("IdViaje",idViaje);


                    JSONObject data1 = new JSONObject();
                    data1.put("titulo", "ViajeDelegado");
                    data1.put("mensaje", mensaje1);

                    JSONObject fields1 =  new JSONObject();
                    fields1.put("time_to_live",TIME_TO_LIVE);
                    fields1.put("to", idGcmPasajero);// id gcm al cual se le envia el mensaje
                    fields1.put("data", data1);

                    DefaultHttpClient httpclient2 = new DefaultHttpClient();
                    HttpPost posts = new HttpPost("https://fcm.googleapis.com/fcm/send");

                    posts.setHeader("content-type", "application/json");
                    posts.setHeader("Authorization", "key=" + apiKey);
                    posts.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
                    posts.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);

                    StringEntity entitys =  new StringEntity( fields1.toString());//Create a string entity
                    posts.setEntity(entitys);//Attach the entity to the request header
                    HttpResponse resps = httpclient2.execute(posts);//Execute the request and obtain response
                }

            }
            catch (Exception ex)
            {
                // Any failure only sets the flag and logs it; the task still returns true.
                fintiempo=true;
                Log.e("ServicioRest", "Error!", ex);
            }

            return resul;
        }

        protected void onProgressUpdate(Void... values)
        {

        }

        protected void onPreExecute()
        {
            procesar = ProgressDialog.show(Navegando.this,getString(R.string.procesando), getString(R.string.espere), true);
        }

        /**
         * Regardless of the outcome, it clears idViaje and closes the offer dialog, sound and
         * vibration, so the driver can receive new offers.
         */
        protected void onPostExecute(final Boolean success) {

            if(fintiempo){
            }
            if(cancelar){
            }
            procesar.dismiss();
            idViaje=0;

            if(dialogoViaje!=null)dialogoViaje.cancel();
            if(viaje!=null)viaje.stop();
            if(vibrator!=null)vibrator.cancel();
        }

    }

    /**
     * PUTs the acceptance of idViaje with vehicle and driver ids, succeeding only on an OK reply.
     * The reply becomes jsonViaje, from which RecogerPasajero receives the origin, destination and
     * observations; this screen then finishes.
     */
    private class AceptarViaje extends AsyncTask<Integer, JSONObject,Boolean>
    {

        boolean fintiempo = false;
        @Override
        protected Boolean doInBackground(Integer... params)
        {


            Boolean resul = true;
            try{
                int idViaje= params[0];
                int idVehiculo= params[1];
                int idConductor= params[2];

                HttpClient httpClient = new DefaultHttpClient();
                HttpPut put = new HttpPut(config.getURL()+"/conductor/navegando/aceptar_viaje.php");

                put.setHeader("content-type", "application/json");
                // Acceptance also uses 10-second timeouts.
                put.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
                put.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);

                JSONObject dato = new JSONObject();

                dato.put("Clave", "APP_KEY_PLACEHOLDER");
                dato.put("IdViaje",idViaje);
                dato.put("IdVehiculo",idVehiculo);
                dato.put("IdConductor",idConductor);

                StringEntity entity =  new StringEntity( dato.toString());//Create a string entity
                put.setEntity(entity);//Attach the entity to the request header
                HttpResponse resp = httpClient.execute(put);//Execute the request and obtain response
                String respStr = EntityUtils.toString(resp.getEntity());

                JSONObject respJSON = new JSONObject(respStr);
                fintiempo = false;
                boolean ok = respJSON.has("OK");
                if(ok)
                {
                    // Hands the reply to the UI thread, where it becomes jsonViaje before
                    // onPostExecute reads it.
                    publishProgress(respJSON);
                    resul = true;
                }
                else
                {
                    resul = false;
                }


            }
            catch (Exception ex)
            {
                Log.e("ServicioRest", "Error!", ex);
                fintiempo=true;
                resul = false; //Error
            }

            return resul;
        }

        protected void onProgressUpdate(JSONObject... values)
        {
            jsonViaje = values[0];

        }

        protected void onPreExecute()
        {

                procesar = ProgressDialog.show(Navegando.this,getString(R.string.procesando), getString(R.string.espere), true);
        }

        protected void onPostExecute(Boolean result)
        {


            // The offer dialog, sound and vibration are closed whatever the result.
            procesar.dismiss();
            if(dialogoViaje!=null)dialogoViaje.cancel();
            if(viaje!=null)viaje.stop();
            if(vibrator!=null)vibrator.cancel();
            if(result)
            {

                Intent intent = new Intent(Navegando.this, RecogerPasajero.class);

                Bundle b = new Bundle();

                try {

                    // idViaje here is the activity field, still holding the accepted offer,
                    // because only the countdown, delegation and cancellation reset it.
                    b.putInt("IdViaje",idViaje);
                    b.putString("DirOrigen",jsonViaje.getString("DirOrigen"));
                    b.putString("DirDestino",jsonViaje.getString("DirDestino"));
                    b.putDouble("LatitudVehiculo",LatitudVehiculo);
                    b.putDouble("LongitudVehiculo",LongitudVehiculo);
                    b.putDouble("LatitudOrigen",jsonViaje.getDouble("LatitudOrigen"));
                    b.putDouble("LongitudOrigen",jsonViaje.getDouble("LongitudOrigen"));
                    b.putDouble("LatitudDestino",jsonViaje.getDouble("LatitudDestino"));
                    b.putDouble("LongitudDestino",jsonViaje.getDouble("LongitudDestino"));
                    b.putString("Observaciones",jsonViaje.getString("Observaciones"));
                    b.putString("IdCercanos",idCercanos);
                    b.putString("IdGcmCercanos",idGcmCercanos);
                    b.putString("IdGcmPasajero",idGcmPasajero);

                } catch (JSONException e) {
                    Log.e("JSONException", "Error!", e);
                    // A reply missing one of the trip keys logs the error and returns without
                    // opening the next screen.
                    return;
                }

                intent.putExtras(b);
                startActivity(intent);

                finish(); //Cerramos la actividad

        }
        else
        {
            // The accept button removed location updates, so a failure registers them again.
            Toast.makeText(Navegando.this, getString(R.string.error_cancel_viaje), Toast.LENGTH_LONG).show();
            locManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5000, 0, locListener);
            locManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 5000, 0, locListener);
        }



    }


        @Override protected void onCancelled() {

        }

    }

    /**
     * Counts down 15 seconds on a background thread, publishing each remaining second. Odd seconds
     * vibrate and play the alert, and when the count completes the trip is delegated. It works as
     * a thread-based alternative to the CountDownTimer in crearDialogoViajeDisponible.
     */
    private class Tiempo extends AsyncTask<Void, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params) {
            int seg = 15;   //tiempo en segundos
            try
            {
                while (seg>0)
                {
                    publishProgress(seg);
                    Thread.sleep(1000);
                    seg--;
                }

            }
            catch(InterruptedException e) {
                Log.e("Contador!", "Error!", e);
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            TextView textSegundos = (TextView)contenidoDialogo.findViewById(R.id.textSegundos);
            textSegundos.setText(String.valueOf(values[0]));



            // Example: 15 is odd and alerts, 14 does not, and 1 alerts on the last published
            // second.
            if(values[0] % 2 == 1)
            {  // impar
                if (vibrator!=null)
                    vibrator.vibrate(1000);

                if (viaje != null)
                    viaje.start();
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result) {
                // enviar delegar viaje
                new DelegarViaje().execute(String.valueOf(idViaje),String.valueOf(idVehiculo),idCercanos,idGcmCercanos,idGcmPasajero,observaciones);
            }
        }
        @Override
        protected void onCancelled() {

        }

    }

    /**
     * PUTs the prepared state body built by the button or the CambiarEstado push, succeeding only
     * on an OK reply. Success flips the local state through cambiarestado and shows a toast.
     * runEst is cleared in every outcome, so another change can be requested.
     */
    private class CambiarEstado extends AsyncTask<JSONObject,Void,Boolean>
    {

        @Override
        protected Boolean doInBackground(JSONObject... params)
        {

            Boolean resul = true;
            try{

                HttpClient httpClient = new DefaultHttpClient();
                HttpPut put = new HttpPut(config.getURL()+"/conductor/mi_estado/confirmar.php");

                put.setHeader("content-type", "application/json");
                put.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
                put.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);

                StringEntity entity =  new StringEntity( params[0].toString());//Create a string entity
                put.setEntity(entity);//Attach the entity to the request header
                HttpResponse resp = httpClient.execute(put);//Execute the request and obtain response
                String respStr = EntityUtils.toString(resp.getEntity());

                JSONObject respJSON = new JSONObject(respStr);

                boolean ok = respJSON.has("OK");
                if(ok)
                {
                    resul = true;
                }
                else
                {
                    resul = false;
                }

            }
            catch (Exception ex)
            {
                Log.e("ServicioRest", "Error!", ex);
                resul = false;
            }

            return resul;
        }

        protected void onProgressUpdate(Void... values)
        {

        }

        protected void onPreExecute()
        {
            procesar = ProgressDialog.show(Navegando.this,getString(R.string.procesando), getString(R.string.espere), true);
        }

        protected void onPostExecute(final Boolean success) {
            procesar.dismiss();

            if(success)
            {
                try {
                    if(actualiza!=null)
                    {
                        actualiza.cancel(true);

                    }
                    // This intent and its extra are built, but only cambiarestado changes the
                    // screen.
                    Intent intent = new Intent(Navegando.this, Navegando.class);
                    Bundle b = new Bundle();
                    if(!noDisponible)
                    {
                        b.putString("NoDisponible", "NoDisponible");
                        intent.putExtras(b);
                    }
                    cambiarestado();
                    Toast.makeText(Navegando.this, getString(R.string.change_status), Toast.LENGTH_LONG).show();
                }
                catch(Exception ex)
                {
                    // If updating the screen throws, location updates are registered again before
                    // the error toast.
                    locManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 5000, 0, locListener);
                    locManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 5000, 0, locListener);
                    Log.e("JSONError", "Error en postExecute", ex);
                    Toast.makeText(Navegando.this,getString(R.string.error),Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Navegando.this,getString(R.string.error),Toast.LENGTH_LONG).show();

            }

            runEst =false;
        }



    }

    /**
     * PUTs the vehicle id to the exit endpoint. onPostExecute closes the notification and finishes
     * the screen whether or not the reply had OK.
     */
    private class Salir extends AsyncTask<Integer, JSONObject,Boolean>
    {

        @Override
        protected Boolean doInBackground(Integer... params)
        {
            Boolean resul = true;

            try{
                HttpClient httpClient = new DefaultHttpClient();
                HttpPut put = new HttpPut(config.getURL()+"/conductor/navegando/salir.php");

                put.setHeader("content-type", "application/json");
                put.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
                put.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);

                JSONObject dato = new JSONObject();
                dato.put("Clave", "APP_KEY_PLACEHOLDER");
                dato.put("IdVehiculo",params[0]);

                StringEntity entity =  new StringEntity( dato.toString());//Create a string entity
                put.setEntity(entity);//Attach the entity to the request header
                HttpResponse resp = httpClient.execute(put);//Execute the request and obtain response
                String respStr = EntityUtils.toString(resp.getEntity());

                JSONObject respJSON = new JSONObject(respStr);
                boolean ok = respJSON.has("OK");

                if(ok){
                    resul=true;
                } else {
                    resul=false;
                }

            }
            catch (Exception ex)
            {
                Log.e("ServicioRest", "Error!", ex);
                resul = false;
            }
            return resul;
        }

        protected void onProgressUpdate(JSONObject... values)
        {

        }

        protected void onPreExecute()
        {
            procesar = ProgressDialog.show(Navegando.this,getString(R.string.procesando), getString(R.string.espere), true);
        }

        protected void onPostExecute(Boolean result)
        {

            procesar.dismiss();
            closenotification();
            finish();}

        @Override protected void onCancelled()
        {

        }
    }

    /**
     * PUTs the session and vehicle ids to the logout endpoint. Only an OK reply empties
     * datos_sesion.txt, so later restores find nothing to parse and leave Config unchanged, then
     * closes the notification and finishes. A failed reply keeps the screen open with an error.
     */
    private class CerrarSesion extends AsyncTask<Integer, JSONObject,Boolean>
    {

        @Override
        protected Boolean doInBackground(Integer... params)
        {
            Boolean resul = true;

            try{
                HttpClient httpClient = new DefaultHttpClient();
                HttpPut put = new HttpPut(config.getURL()+"/conductor/navegando/cerrar_sesion.php");

                put.setHeader("content-type", "application/json");
                put.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
                put.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);

                JSONObject dato = new JSONObject();
                dato.put("Clave", "APP_KEY_PLACEHOLDER");
                dato.put("IdSesion",params[0]);
                dato.put("IdVehiculo",params[1]);

                StringEntity entity =  new StringEntity( dato.toString());//Create a string entity
                put.setEntity(entity);//Attach the entity to the request header
                HttpResponse resp = httpClient.execute(put);//Execute the request and obtain response
                String respStr = EntityUtils.toString(resp.getEntity());

                JSONObject respJSON = new JSONObject(respStr);
                boolean ok = respJSON.has("OK");

                if(ok){
                    resul=true;
                } else {
                    resul=false;
                }

            }
            catch (Exception ex)
            {
                Log.e("ServicioRest", "Error!", ex);
                resul = false;
            }
            return resul;
        }

        protected void onProgressUpdate(JSONObject... values)
        {

        }

        protected void onPreExecute()
        {
            procesar = ProgressDialog.show(Navegando.this,getString(R.string.procesando), getString(R.string.espere), true);
        }

        protected void onPostExecute(Boolean result)
        {

            procesar.dismiss();
            if (result)
            {
                try {
                    OutputStreamWriter fout =
                            new OutputStreamWriter(
                                    openFileOutput("datos_sesion.txt", Context.MODE_PRIVATE));
                    // Truncating the file to empty is what forgets the saved session.
                    fout.write("");
                    fout.close();
                    closenotification();
                    finish();
                } catch (Exception e) {
                    Log.e("Ficheros", "Error al leer fichero desde memoria interna");
                    Toast.makeText(Navegando.this,getString(R.string.error),Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Navegando.this,getString(R.string.error),Toast.LENGTH_LONG).show();
            }

        }

        @Override protected void onCancelled()
        {

        }
    }

    /**
     * Uploads one position with the driver and vehicle ids and the busy flag. A (0,0) position
     * returns at once without a request. It shuts the connection manager down after sending, and
     * the result it returns is never read.
     */
    private class ActualizaCoordenadas extends AsyncTask<String, JSONObject,Boolean>
    {

        @Override
        protected Boolean doInBackground(String... params)
        {
            Boolean resul = false;

            int idConductor;
            int idVehiculo;
            double latitud;
            double longitud;
            String noDisponible;

            idConductor = Integer.valueOf(params[0]);
            idVehiculo = Integer.valueOf(params[1]);
            latitud = Double.valueOf(params[2]);
            longitud = Double.valueOf(params[3]);
            // The busy flag stays text here and is sent as the string "true" or "false".
            noDisponible = params[4].toString();

            if(latitud == 0 && longitud == 0)
                return true;

            try
            {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPut put = new HttpPut(config.getURL()+"/conductor/navegando/ap.php");

                put.setHeader("content-type", "application/json");
                put.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
                put.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);

                JSONObject dato = new JSONObject();
                dato.put("Clave", "APP_KEY_PLACEHOLDER");
                dato.put("IdConductor",idConductor);
                dato.put("IdVehiculo", idVehiculo);
                dato.put("Latitud",latitud);
                dato.put("Longitud", longitud);
                dato.put("NoDisponible",noDisponible);

                StringEntity entity =  new StringEntity( dato.toString());//Create a string entity
                put.setEntity(entity);//Attach the entity to the request header
                HttpResponse resp = httpClient.execute(put);//Execute the request and obtain response
                // Releases the client's connections right after the request, since each upload
                // creates its own client.
                httpClient.getConnectionManager().shutdown();
            }
            catch (Exception ex)
            {
                Log.e("ServicioRest", "Error!", ex);
            }

            return resul;
        }

        protected void onProgressUpdate(JSONObject... values)
        {
        }

        protected void onPreExecute()
        {
        }

        protected void onPostExecute(final Boolean success)
        {
        }


    }

}
