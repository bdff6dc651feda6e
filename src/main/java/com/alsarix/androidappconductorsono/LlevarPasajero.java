/*
 * Runs the screen a driver uses while carrying a passenger: it shows the pickup and drop-off
 * addresses, a map with the vehicle, an optional route, and the running fare, distance and waiting
 * charge. GPS and network fixes move the vehicle marker and camera, and each accepted fix posts
 * the tariff state to the server through ActualizaCoordenadas; its reply replaces the local fare
 * fields and refreshes the labels. Ending the trip goes through FinalizarViaje, whose status code
 * decides between the payment screen, a waiting dialog and an error toast. A broadcast receiver
 * registered in onCreate handles pushed cancellations, chat messages and forced finishes. Fields
 * are shared between UI callbacks and background tasks, and inicializaUI must run first because it
 * creates the map, the markers and the tariff values that the others read.
 */
package com.alsarix.androidappconductorsono;

import android.Manifest;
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
import android.content.pm.PackageManager;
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
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LlevarPasajero extends AppCompatActivity {
	
	/**
	 * Map taken from the fragment in inicializaUI; ubicarCamara, the marker setup and DibujarRuta
	 * all draw on it.
	 */
	public  GoogleMap mapa;
	
	/**
	 * Sent as Costo_tiempo in each position update and overwritten from the same key in every
	 * successful reply.
	 */
	private double acumcostotiempo;
    /**
     * Loaded from Config; FinalizarViaje raises the fare it sends to this value when the fare is
     * lower.
     */
    private double costominimo;
	/**
	 * Read from Config, then set to 0 in inicializaUI before it is sent as Costo_penalizacion.
	 */
	private double costopenalizacion;
	/**
	 * Zeroed in inicializaUI and sent as Costo_toll in both the position and finish requests.
	 */
	private double costotoll;
    /**
     * Loaded from Config and sent unchanged as Ficha with each position update.
     */
    double ficha;
	/**
	 * Loaded from Config; it is the fare's starting value and is sent in both the position and
	 * finish requests.
	 */
	double bajada;
    /**
     * Fixed value sent as Fee in the finish request.
     */
    double fee = 1.45;

	/**
	 * Current vehicle position: starts at the trip origin from the intent and is overwritten by
	 * each accepted location fix.
	 */
	public double LatitudVehiculo;
	public double LongitudVehiculo;
	/**
	 * Previous vehicle position, copied just before an accepted fix overwrites LatitudVehiculo and
	 * LongitudVehiculo.
	 */
	public double LatitudAnterior = 0.0;
	public double LongitudAnterior = 0.0;
	/**
	 * When both destination coordinates are 0.0 the trip has no destination: no pickup or drop-off
	 * markers, no route, and the camera centres on the vehicle.
	 */
	public double LatitudDestino;
	public double LongitudDestino;
	
	/**
	 * Loaded from Config in inicializaUI and sent with every server request made from this screen.
	 */
	int idVehiculo;
	int idConductor;
	/**
	 * Trip id from the IdViaje intent extra, sent in the position and finish requests.
	 */
	public int idViaje;
	/**
	 * Loaded from Config and sent as Metros with each position update.
	 */
	int metros;
	private double costotiempoemp;
	/**
	 * Straight-line metres from the vehicle to the destination, recomputed by ubicarCamara only
	 * when a destination exists.
	 */
	public int distancia;
	
	/**
	 * Counter echoed with the server: each successful position reply sets it from Contador and
	 * then adds one, so the next request sends the reply value plus one.
	 */
	private int contador = 0;
	
	/**
	 * alertdialog holds the waiting dialog from crearDialogEsperar, which is closed by a
	 * forced-finish push or by opening the payment screen; builder_noti holds the last
	 * notification dialog opened by the receiver.
	 */
	private AlertDialog alertdialog, builder_noti;
	
	/**
	 * Reply of the last successful finish request, stored by FinalizarViaje.onProgressUpdate and
	 * read in its onPostExecute.
	 */
	private JSONObject json;
	
	/**
	 * Progress dialog shown by the message, predefined-message and finish tasks in onPreExecute
	 * and dismissed in their onPostExecute; each new show replaces the reference.
	 */
	ProgressDialog procesar;
	
	/**
	 * Step list of the shortest route, set on the UI thread by DibujarRuta.onProgressUpdate before
	 * its onPostExecute draws it.
	 */
	JSONArray puntos_ruta = null;
	
	/**
	 * Vehicle marker, created in inicializaUI before the first ubicarCamara call, which moves it
	 * on every call.
	 */
	public Marker posicionVehiculo; 
	
	/**
	 * The listener is replaced on each actualizarPosicion call, and its updates are removed when
	 * the trip ends, is cancelled or the activity is destroyed.
	 */
	LocationManager locManager;
	LocationListener locListener;

	IntentFilter intentFilter;
	
	/**
	 * Chooses the Solicitud value in the finish request: true sends an empty string, false sends
	 * "Cobro". The driver's own confirmation sets it true; the forced paths set it false.
	 */
	boolean pedir_propina = false;

	/**
	 * Set by onPause and cleared by inicializaUI; onConfigurationChanged rebuilds the screen only
	 * while it is false.
	 */
	boolean paused = false;

	String mje = "";
	/**
	 * Sent as Forzar when finishing: an empty string from the driver's confirmation, a string
	 * resource from the waiting dialog, or the pushed value from a Forzar message.
	 */
	private String forzar_cancelar;
	/**
	 * Tip amount taken from a Forzar push and sent as Propina; it keeps its last value, 0 at
	 * start, when the push cannot be parsed.
	 */
	int propina;
	/**
	 * Cleared in inicializaUI, set from a Forzar push and sent as Nonce in the finish request.
	 */
	private String nonce;
	/**
	 * Becomes true on any accepted GPS fix; while true, network fixes are ignored. Disabling the
	 * GPS provider or a non-available status clears it.
	 */
	boolean gpsOn;
	/**
	 * Trip distance in metres as reported by the server, shown through formato_distancia.
	 */
	int recorrido = 0;
	/**
	 * Current fare, starting at bajada and replaced by each successful position reply.
	 */
	double costo = 0;
	/**
	 * Sound played when a NuevoMensaje push arrives; it may be null if it could not be created,
	 * which the receiver checks.
	 */
	MediaPlayer mensaje;
	
	Vibrator vibrator;
	
	/**
	 * Starts from the YaVoy intent extra and is set true when a MensajeYaVoy push arrives.
	 */
	boolean yaVoy;
	/**
	 * View of the send-message dialog; MensajesPredefinidos fills its spinner later and the Send
	 * button reads its fields.
	 */
	View viewMensaje;
	
	/**
	 * Waiting count and amount from the server reply; refreshData shows the amount and adds it to
	 * the fare for the total.
	 */
	int espera;
	double espera_monto;
	String estadoViaje;
	
	/**
	 * Panic-gesture state for onKeyUp: the number of volume-key releases in the current run and
	 * the time of the last one, where 0 means no run.
	 */
	int contadorPanico = 0;
	long tiempoPanico = 0;

    //-------------------------------------------------------------------------

    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
    	
        // Handles "GCM" broadcasts; the titulo extra selects the branch. The branches are separate
        // ifs, but each compares against a different title, so at most one runs.
        @Override
    	public void onReceive(Context context, Intent intent) {
            
    		Bundle extras = intent.getExtras();
    		
    		// Extras must be non-empty before titulo is read; an empty bundle skips straight to
    		// the final log.
    		if (!extras.isEmpty()) {

   			 final String titulo = extras.getString("titulo");
   			 	
   			 	//Carga el mensaje y lo muestra en pantalla.
   			 	if(titulo.equals("ViajeCanceladoPasajero")){
   			 		// A trip cancelled by the passenger vibrates for one second and rings until
   			 		// the driver acknowledges it.
   			 		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    		    if (v != null) {
	    		    	v.vibrate(1000);
	    		    }
	    		    
	    		    final MediaPlayer tono = MediaPlayer.create(LlevarPasajero.this, 
    		    			R.raw.viaje);
	    		    
	    		    if (tono != null) {
	    		    	// Looping keeps the tone playing until Aceptar is pressed, where it is
	    		    	// stopped and released.
	    		    	tono.setLooping(true);
	    		    	tono.start();
	    		    }
   			 		
		    		AlertDialog.Builder builder = new AlertDialog.Builder(LlevarPasajero.this); 
		            builder.setTitle(getString(R.string.notif_mensaje_chat));
		            builder.setMessage("El viaje ha sido cancelado");
		            builder.setPositiveButton(getString(R.string.aceptar), 
				           new DialogInterface.OnClickListener() {  
		            	
		            public void onClick(DialogInterface dialog, int which) {  
		            
		            tono.stop();
		            tono.release();
		            dialog.cancel();
		            
		            // Location updates stop before leaving, so the listener no longer posts
		            // coordinates for the cancelled trip.
		            locManager.removeUpdates(locListener);
		            
		            Toast.makeText(LlevarPasajero.this, getString(R.string.cancel_pasajero), Toast.LENGTH_LONG).show();
		            // Returns to Navegando; finish removes this screen from the back stack.
		            Intent intentCancelado = new Intent(LlevarPasajero.this, Navegando.class);
		            startActivity(intentCancelado);
		            finish();
		            	 
		             }  
		           });
		            
    		    	// Kept in builder_noti so a later MensajeYaVoy push can close it.
    		    	builder_noti= builder.create();
    		    	builder_noti.show();
    		    	
   			 	}
   			    
   			    //Mensaje de YA VOY. Ejecuta la misma lógica que el mensaje normal pero tiene una variable de control.
				if(titulo.equals("MensajeYaVoy")){			
					
					yaVoy = true;
					
					String msj;
					try{
						// The mensaje extra is JSON whose msj value is URL-encoded in ISO-8859-1;
						// a parse or decoding failure logs the error and drops the message without
						// showing anything.
						JSONObject mensajes = new JSONObject(extras.getString("mensaje"));
						msj = URLDecoder.decode(mensajes.getString("msj"), "ISO-8859-1");
					}catch (Exception e) {
						Log.e("Navegando", "MensajeYaVoy " + e.toString());
						return;
					}
					
					// Closes the previous notification dialog so that only the newest one stays on
					// screen.
					if(builder_noti != null){
						builder_noti.cancel();
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(LlevarPasajero.this); 
		            builder.setTitle(getString(R.string.notif_mensaje_chat));
		            builder.setMessage(msj);
		            builder.setPositiveButton(getString(R.string.aceptar), 
				           new DialogInterface.OnClickListener() {  
		            	
		            public void onClick(DialogInterface dialog, int which) {  
		            
		            dialog.cancel();
		            
		             }  
		           });
		            
    		    	builder_noti= builder.create();
    		    	builder_noti.show();

				}
   			 	
				//Generación de mensaje. Solo tiene que poder cerrarse. No puede ingresarse respuesta.
				if(titulo.equals("NuevoMensaje")){
					
					// Double quotes are replaced by spaces before the text is passed on;
					// crearDialogoMensajeDisponible then URL-decodes it.
					String mes = extras.getString("mensaje").replace('"', ' ');
					if (vibrator != null) {					    
					    vibrator.vibrate(1000);
					}
					if (mensaje != null) {
					    mensaje.start();
					}
					
					Dialog dialogo = crearDialogoMensajeDisponible(mes); 
					dialogo.show();

					}
				
				// Forced finish pushed by the server: the waiting dialog is closed and the trip is
				// finished with the pushed nonce, mode and tip.
				if(titulo.equals("Forzar")){
					
					if(alertdialog != null){
						alertdialog.cancel();
					}
					
					JSONObject json;
					try{
						// Reads Nonce, Forzar and Propina. If parsing fails, nonce is cleared and
						// the mode is set to "Forzar"; propina keeps whatever value it had before.
						json = new JSONObject(extras.getString("mensaje"));
						nonce = json.getString("Nonce");
						forzar_cancelar = json.getString("Forzar");
						propina = json.getInt("Propina");
					}catch (JSONException e){
						Log.e("LlevarPasajero", "Cobroviaje: " + e.toString());
						Toast.makeText(LlevarPasajero.this, getString(R.string.toast_error_cobro_viaje), Toast.LENGTH_LONG).show();
						nonce = "";
						forzar_cancelar = "Forzar";
					}

					// A forced finish requests the charge directly (Solicitud "Cobro") using the
					// current distance, fare and ids, passed as doubles.
					pedir_propina = false;
					new FinalizarViaje().execute((double) recorrido, costo, (double) idViaje, (double) idVehiculo);

				}
  		  	
   			}
    		
   			// Logged at the end of every broadcast, whichever branch ran.
   			Log.e("Llevar_pasajero", "FIN");
   		}
    	
       };

    //-------------------------------------------------------------------------
    
    public String formato_distancia(int distancia){
    
	 	// Below 1000 the value is shown in metres, otherwise in kilometres with two decimals: 850
	 	// gives "850 mts" and 1234 gives "1.23 kms", with the decimal separator taken from the
	 	// default locale.
	 	if(distancia < 1000){
		
	 		return distancia + " mts";
		
	 	}else{
		
	 		return String.format("%.2f", distancia/1000.0) + " kms";
	 	}
	 }

    //-------------------------------------------------------------------------

    public void refreshData (){
        
    	// Rounds every amount to whole units: costo 1234.6 and espera_monto 100 show as "$ 1235",
    	// "$ 100" and a total of "$ 1335".
    	TextView textCosto = (TextView) findViewById(R.id.costo);
        TextView textDistancia = (TextView) findViewById(R.id.distancia);
        
        textCosto.setText("$ " + String.format("%.0f", costo));
        
        TextView textEspera = (TextView) findViewById(R.id.espera);
        textEspera.setText("$ " + String.format("%.0f", espera_monto));
        
        TextView textTotal = (TextView) findViewById(R.id.total);
        textTotal.setText("$ " + String.format("%.0f", costo + espera_monto));
        
        textDistancia.setText(formato_distancia(recorrido));

    }
    
    //-------------------------------------------------------------------------

    public void ubicarCamara(){
    	
    	// The destination counts as set when either coordinate is non-zero; otherwise the camera
    	// just follows the vehicle at zoom 16.
    	if(LatitudDestino != 0.0 || LongitudDestino != 0.0){
	    	double latDesRadianes = (LatitudDestino * Math.PI) / 180;
	    	double longDesRadianes = (LongitudDestino * Math.PI) / 180;
	    	double latVehRadianes = (LatitudVehiculo * Math.PI) / 180;
	    	double longVehRadianes = (LongitudVehiculo * Math.PI) / 180;
	    	
	    	//Obtengo la distancia en metros.
	    	double d = Math.acos(Math.sin(latDesRadianes) * Math.sin(latVehRadianes) + Math.cos(latDesRadianes) * Math.cos(latVehRadianes) * Math.cos(longDesRadianes - longVehRadianes));
	    	distancia = (int) (6370947 * d);
	    	
	    	//Obtengo el zoom necesario para la distancia dada.
	    	int zoom = 0;
	    	// Thresholds map distance to a zoom level: 6370 m falls below 10000 and gets 11, 30 m
	    	// gets 19, and 50000 m or more leaves zoom at 0, the widest view.
	    	if(distancia < 50){
	    		
	    		zoom = 19;
	    	
	    	}else 
	    		if(distancia < 100){
	    			
		    		zoom = 18;
	    		
	    		}else 
	    			if(distancia < 200){
	    			
			    		zoom = 17;
	    			
	    			}else 
	    				if(distancia < 500){
	    			
				    		zoom = 16;
	    				
	    				}else 
	    					if(distancia < 1000){
	    			
					    		zoom = 15;
	    					
	    					}else 
	    						if(distancia < 2000){
	    			
						    		zoom = 14;
	    						
	    						}else 
	    							if(distancia < 4000){
	    			
							    		zoom = 13;
	    							
	    							}else 
	    								if(distancia < 5000){
	    			
								    		zoom = 12;
	    								
	    								}else 
	    									if(distancia < 10000){
	    			
									    		zoom = 11;
	    									
	    									}else 
	    										if(distancia < 20000){
	    			
										    		zoom = 10;
	    										
	    										}else 
	    											if(distancia < 50000){
	    			
											    		zoom = 9;
	    											
	    											}
	    	

	    	
	    	//Genero la cámara con el valor justo para las posiciones actuales.
	        CameraUpdate camUpd3 =
	    	    CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
	    	        .target(new LatLng((LatitudDestino + LatitudVehiculo)/2, (LongitudDestino + LongitudVehiculo)/2))
	    	        .zoom(zoom)
	    	        .bearing(0)
	    	        .build());

	        //Ubico la cámara y muevo el pin a a la nueva posición.
	    	mapa.animateCamera(camUpd3);
	        // The camera centres on the simple average of the two points, and the vehicle marker
	        // is moved to the new fix on every call.
	        posicionVehiculo.setPosition(new LatLng(LatitudVehiculo, LongitudVehiculo));
    	}else{
    		
    		CameraUpdate camUpd3 =
		    	    CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
		    	        .target(new LatLng(LatitudVehiculo, LongitudVehiculo))
		    	        .zoom(16)
		    	        .bearing(0)
		    	        .build());

	    	//Ubico la cámara y muevo el pin a a la nueva posición.
	    	mapa.animateCamera(camUpd3);
	        posicionVehiculo.setPosition(new LatLng(LatitudVehiculo, LongitudVehiculo));

    	}
    }
    
    //-------------------------------------------------------------------------

    public void actualizarPosicion(){
    	
    	//Obtener ubicación actual del vehículo.
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The last known GPS fix is read before the permission check and is only used as a seed
        // further down.
        Location location_gps = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // The listener is registered only with fine or coarse location permission; without either,
        // the position stays at the intent's origin.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location_net = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // The previous listener is removed first so that repeated calls, such as a UI rebuild,
            // do not leave duplicate listeners posting updates.
            if (locListener != null) locManager.removeUpdates(locListener);
            locListener = new LocationListener() {

                // Each accepted fix moves the camera and starts one ActualizaCoordenadas request,
                // so server updates follow the pace of location fixes.
                public void onLocationChanged(Location location) {

                    if (location != null) {

                        //Valido el rango de la precisión.
                        float precision = location.getAccuracy();
                        // Fixes with an accuracy radius of 200 m or more are ignored.
                        if (precision < 200.0) {

                            String proveedor = location.getProvider();

                            if (proveedor.equals(LocationManager.GPS_PROVIDER)) {
                                gpsOn = true;
                            }

                            // A fix is accepted unless GPS is on and the fix comes from the
                            // network, so once GPS delivers, network fixes are dropped until gpsOn
                            // is cleared.
                            if (!gpsOn || !(proveedor.equals(LocationManager.NETWORK_PROVIDER))) {

                                LatitudAnterior = LatitudVehiculo;
                                LongitudAnterior = LongitudVehiculo;

                                LatitudVehiculo = location.getLatitude();
                                LongitudVehiculo = location.getLongitude();

                                ubicarCamara();

                                //Actualizo las coordenadas del vehículo.
                                try {
                                    // A failure to start the task is caught and ignored, so the
                                    // next fix simply tries again.
                                    new ActualizaCoordenadas().execute();
                                } catch (Exception e) {


                                }

                            }

                        }

                    }

                }

                // Turning GPS off clears gpsOn so network fixes are accepted again; both providers
                // show a toast asking the driver to enable them.
                public void onProviderDisabled(String provider) {

                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        gpsOn = false;
                        Toast.makeText(LlevarPasajero.this, getString(R.string.turnOn_gps), Toast.LENGTH_LONG).show();
                    }

                    if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                        Toast.makeText(LlevarPasajero.this, getString(R.string.turnOn_redMovil), Toast.LENGTH_LONG).show();
                    }

                }

                public void onProviderEnabled(String provider) {

                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        Toast.makeText(LlevarPasajero.this, getString(R.string.gps_enabled), Toast.LENGTH_SHORT).show();
                    }

                    if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                        Toast.makeText(LlevarPasajero.this, getString(R.string.redMovil_enabled), Toast.LENGTH_SHORT).show();
                    }

                }

                // Any GPS status other than AVAILABLE clears gpsOn, which lets network fixes
                // through again.
                public void onStatusChanged(String provider, int status, Bundle extras) {

                    //Si GPS no esta disponible lo marco como apagado.
                    if (provider.equals(LocationManager.GPS_PROVIDER)) {

                        if (status != LocationProvider.AVAILABLE) {
                            gpsOn = false;
                        }

                    }

                }

            };

            //Ejecuto la Primera invocacion forzosamente.
            locListener.onLocationChanged(location_net);
            locListener.onLocationChanged(location_gps);

            //Establezco los parametros para Actualizar la Geo-Localizacion.
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locListener);
            // Both providers report every 5000 ms with no minimum distance, so the same listener
            // receives fixes from each.
            locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, locListener);
        }

    }

  //--------------------------------------------------------------------------------------------------------------------
    
    public Dialog crearDialogoMensajeDisponible(String texto)
    {
    	// Builds a read-only message dialog with only a Back button; the caller shows it.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
       //LayoutInflater permite "materializar" un XML
       LayoutInflater inflater = this.getLayoutInflater();

       //Asigno el XML para que funcione como vista.
       View vMje=inflater.inflate(R.layout.dialogo_mensaje_disponible, null);       
       builder.setView(vMje);
       
       //Texto del mensaje.
       TextView textoMje=(TextView) vMje.findViewById(R.id.textoMje);
       
       try {
    	   // The text is URL-decoded as ISO-8859-1; if decoding fails the dialog shows an empty
    	   // message.
    	   textoMje.setText(URLDecoder.decode(texto,"ISO-8859-1"));
       } catch (Exception e1) {
			textoMje.setText("");
       }
          
            
              
       //Defino los botones
       builder.setNeutralButton(getString(R.string.back), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                Log.i("Dialogos", "Confirmación Cancelada.");
                dialog.cancel();
            }
        });
            
        return builder.create();
    }
    
  //--------------------------------------------------------------------------------------------------------------------
           
    public Dialog crearDialogoEnviarMensaje()
    {
    	// Builds the chat dialog that lets the driver pick a predefined text, type one, or combine
    	// both; the caller shows it.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
       //LayoutInflater permite "materializar" un XML
       LayoutInflater inflater = this.getLayoutInflater();

       //Asigno el XML para que funcione como vista.
       viewMensaje = inflater.inflate(R.layout.dialogo_enviar_mensaje, null);       
       builder.setView(viewMensaje);
       builder.setTitle(getString(R.string.max_lenght_message));
       
       //Cargar los mensajes predefinidos.
       new MensajesPredefinidos().execute(idVehiculo);

       
       
       //Defino los botones
       builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                Log.i("Dialogos", "Confirmación Aceptada.");
                
                Spinner SpinnerMje=(Spinner) viewMensaje.findViewById(R.id.MensajePredefinido);
                ClaseMensaje elegido = (ClaseMensaje)SpinnerMje.getSelectedItem();
                
                
                //Texto Mensaje.
                EditText textContenido=(EditText) viewMensaje.findViewById(R.id.TextContenido);
                String texto=textContenido.getText().toString();
                
                // At least one source of text is required; with neither, a toast is shown and the
                // dialog stays open.
                if(texto.equals("") && (elegido == null))
                {
                	Toast.makeText(LlevarPasajero.this, getString(R.string.put_content_message), Toast.LENGTH_LONG).show();
                	return;
                }
                
                //Genero el mensaje en JSON.
                JSONObject datos=new JSONObject();
                
                try {
					datos.put("Clave", "YOUR_API_KEY");
					datos.put("IdVehiculo", idVehiculo);
					
					// Message text: only the predefined text when nothing is typed, only the typed
					// text when nothing is picked, otherwise both joined, so "A" and "B" become "A
					// - B".
					if(texto.equals(""))
					{
						datos.put("Texto", elegido.getTexto());
					}
					else
					{
						if(elegido==null)
						{
							datos.put("Texto", texto);
						}
						else
						{
							datos.put("Texto", elegido.getTexto() + " - " + texto);
						}
					}
						
				} catch (JSONException e) {
					
					Toast.makeText(LlevarPasajero.this, getString(R.string.error), Toast.LENGTH_LONG).show();
					return;
				}
                
        		//Envio el mensaje, muestro respuesta y cierro el diálogo.
                new EnviarMensaje().execute(datos);
                   
        		dialog.cancel();
                
            }
        });
       
       builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                Log.i("Dialogos", "Confirmación Cancelada.");
                dialog.cancel();
            }
        });
            
       
 //-----------------------------------------------------------------------------------------------------------------------------------          
            
        return builder.create();
    }
  
    //--------------------------------------------------------------------------------------------------------------------
    
    public Dialog crearDialogoFinalizacion(final String forzar)
    {
    	
        // Confirmation before finishing the trip. A non-empty forzar also closes the waiting
        // dialog; every caller in this class passes an empty string.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
      
        builder.setTitle(getString(R.string.dialog_confirmacion_cancelarviaje_tit));      
        builder.setMessage(getString(R.string.dialog_confirmacion_cancelarviaje_msj));
        
        builder.setPositiveButton(getString(R.string.dialog_confirmacion_cancelarviaje_btn1), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                Log.i("DialogosRA", "Confirmación Aceptada.");
                
                if(!forzar.equals("")){
                	alertdialog.cancel();
                }
                
                // A driver-confirmed finish sends pedir_propina true, which puts an empty
                // Solicitud in the request.
                forzar_cancelar = forzar;
                pedir_propina = true;
                
                //Verifico si tiene conexión a internet wifi o a datos.
                if(conectadoRedMovil() || conectadoWifi()){
                
                	new FinalizarViaje().execute((double) recorrido, costo, (double) idViaje, (double) idVehiculo);
                
                	dialog.cancel();
                
                }else{
                 
                	Toast.makeText(LlevarPasajero.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
                 
                }
                
            }
        });
       
        builder.setNegativeButton(getString(R.string.dialog_confirmacion_cancelarviaje_btn2), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                Log.i("DialogosRA", "Confirmación Cancelada.");
                dialog.cancel();
            }
        });
            
        return builder.create();
    }
    
  //----------------------------------------------------------------------------------------------
    
    protected Boolean conectadoWifi(){
        
    	// Uses the per-type network lookup and reports only a connected state, not connecting; a
    	// missing service or info counts as not connected.
    	ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null)
                if (info.isConnected())
                {
                    return true;
                }
        }
        
        return false;
    }
    
  //----------------------------------------------------------------------------------------------
    
    protected Boolean conectadoRedMovil(){
        
    	// Same check as conectadoWifi, applied to the mobile data network.
    	ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null)
                if (info.isConnected())
                {
                    return true;
                }
        }
        
        return false;
    }
    
    //------------------------------------------------------------------------------------------------------------------------
    
    public void crearDialogEsperar(){
    	
        // Shown when the finish reply has status 1003. The first button forces the finish at once;
        // the second reopens the normal confirmation if there is a network.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
      
        builder.setTitle(getString(R.string.dialog_esperando_tit));      
        builder.setMessage(getString(R.string.dialog_esperando_msj));
        
        builder.setPositiveButton(getString(R.string.dialog_esperando_btn1), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                Log.i("DialogosESP", "Cancelación forzada.");
                
                // A forced finish takes its mode from a string resource and asks for the charge
                // directly, without the tip step.
                forzar_cancelar = getString(R.string.force);
                pedir_propina = false;
                new FinalizarViaje().execute((double) recorrido, costo, (double) idViaje, (double) idVehiculo);
                
                dialog.cancel();
                
            }
        });
        
        builder.setNegativeButton(getString(R.string.dialog_esperando_btn2), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
            	if (!conexionInternet()) {
    			    
            		Toast.makeText(LlevarPasajero.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
    			
            	}else{
            		
            		crearDialogoFinalizacion("").show();
            		
            	}
                
            	dialog.cancel();
                
            }
        });
            
        // Kept in alertdialog so a Forzar push or opening the payment screen can close it.
        alertdialog = builder.create();
        alertdialog.show();
        
    }
   
    //------------------------------------------------------------------------------------------------------------------------
    
    public void iniciarDetallePago(JSONObject detalles){
    
	     // Copies the 13 listed keys from Detalles into the DetallePago intent as strings; a
	     // missing key becomes an empty string through optString.
	     Intent intent = new Intent(LlevarPasajero.this, DetallePago.class);
	     String[] campos = {"Fecha_ini", "Fecha_fin", "Transaccion", "Costo", "Descuento", "Total", "Detalles", "Det1", "Det2", "Det3", "Det4", "Det5", "Det6"};
	     for (String campo : campos) intent.putExtra(campo, detalles.optString(campo));
	     startActivity(intent);
	     // The activity finishes before the waiting dialog is closed; the dialog is cancelled only
	     // if it was ever created.
	     finish();
	     
	     if(alertdialog != null){
	     	alertdialog.cancel();
	    }
	     
    }
    
    //------------------------------------------------------------------------------------------------------------------------
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

    	// Panic gesture: five volume-key releases, each within 2000 ms of the previous one, send
    	// Panico. Releases at 0, 1500, 3000, 4200 and 5900 ms count 1 to 5; a gap over 2000 ms
    	// restarts the count at 1.
    	if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ) {
    		
    		long tiempoActual = System.currentTimeMillis();
    		
    		if(tiempoPanico == 0){
    			contadorPanico = 1;
    			tiempoPanico = tiempoActual;
    		}else{
    			if(tiempoActual - tiempoPanico <= 2000){
    				contadorPanico++;
        			tiempoPanico = tiempoActual;
    			}else{
    				contadorPanico = 1;
        			tiempoPanico = tiempoActual;
    			}
    		}
    		
    		// The counter and time reset after triggering, so another five releases are needed for
    		// the next alert.
    		if(contadorPanico == 5){
    			
    			contadorPanico = 0;
				tiempoPanico = 0;
				
				new Panico().execute(idVehiculo);

    		}
    		
            // Returns false, so the volume change itself still takes place.
            return false;
        }
    	else if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// The back key only shows a toast here, and super.onKeyUp is not called.
    		Toast.makeText(LlevarPasajero.this, getString(R.string.can_not_comeback), Toast.LENGTH_LONG).show();
    	}
    	
    	return false;
    	
    }
  //----------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
            super.onPause();
            // Marks the screen as paused so a configuration change that arrives in the background
            // does not rebuild the UI.
            paused = true;
    }

 //----------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Only a change to landscape while the screen is in the foreground locks landscape and
            // rebuilds the whole screen. The rebuild resets costo, contador and espera to their
            // start values until the next position reply.
            if(!paused){
                    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            inicializaUI();
                    }
            }
    }

 //---------------------------------------------------------------------------------------------------------------------------------------------------------------
    
    private void inicializaUI(){
    	
        // Builds the whole screen: preferences, layout, Config tariff values, intent data, map
        // markers, location updates, route and the finish button. A second call, from
        // onConfigurationChanged, repeats all of it.
        paused=false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        
        // With the horizontal preference set and a portrait request in place, this call only asks
        // for landscape and builds nothing else on this pass.
        if (pref.getBoolean("horizontal", false) && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
                boolean fullscreen = pref.getBoolean("fullscreen", false);
                if (fullscreen) {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                
               // Text size from the letra preference: PEQ gives 14, MED gives 18, GRA gives 24,
               // and any other value keeps 18.
               String prefTamanio = pref.getString("letra", "MED");      
                
                float tamanio = 18;
                
                if(prefTamanio.equals("PEQ")){
                	
                	tamanio = 14;
	                
	            }else
	            	
	            	if(prefTamanio.equals("MED")){
	            	
	                	tamanio = 18;
	            		
	            	}else
	            		
	            		if(prefTamanio.equals("GRA")){
	            			
	                    	tamanio = 24;
	            			
	            		}
                
                setContentView(R.layout.activity_llevar_pasajero);
                
                //Inicializa componentes y obtiene datos globales.
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);

                //Cambia el icono
                toolbar.setNavigationIcon(R.mipmap.ic_launcher);

                
                // Keeps the screen on for the whole trip.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                
                mensaje = MediaPlayer.create(LlevarPasajero.this, R.raw.mensaje);
                
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                
                gpsOn = false;
                
                nonce = "";
                
                //Defino los componentes del layout:
                Button btnFinViaje = (Button)findViewById(R.id.BtnFinViaje);
                
                TextView textDirOrigen = (TextView)findViewById(R.id.dirOrigen);
                TextView textDirDestino = (TextView)findViewById(R.id.dirDestino);
                
                TextView textCosto = (TextView)findViewById(R.id.costo);
                TextView textDistancia = (TextView)findViewById(R.id.distancia);
                
                TextView tvOrigen = (TextView)findViewById(R.id.origen);
                TextView tvDestino = (TextView)findViewById(R.id.destino);
                
                TextView tvCosto = (TextView)findViewById(R.id.textCosto);
                TextView tvDistancia = (TextView)findViewById(R.id.textDistancia);
                
                TextView textEspera = (TextView)findViewById(R.id.textEspera);
                TextView textTotal = (TextView)findViewById(R.id.textTotal);
              
                TextView tvEspera = (TextView)findViewById(R.id.espera);
                TextView tvTotal = (TextView)findViewById(R.id.total);
                
                textDirOrigen.setTextSize(tamanio);
                textDirDestino.setTextSize(tamanio);
                
                textCosto.setTextSize(tamanio);
                textDistancia.setTextSize(tamanio);
                
                tvOrigen.setTextSize(tamanio);
                tvDestino.setTextSize(tamanio);
                
                tvCosto.setTextSize(tamanio);
                tvDistancia.setTextSize(tamanio);
                
                tvEspera.setTextSize(tamanio);
                tvTotal.setTextSize(tamanio);
                
              
                textEspera.setTextSize(tamanio);
                textTotal.setTextSize(tamanio);
                
                //Defino el mapa.
                mapa = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	    		
                //Obtengo datos globales y de paso del Intent.
                Config config = (Config)getApplicationContext();
                idVehiculo = config.getIdVehiculo();
                idConductor = config.getIdConductor();
                bajada = config.getBajada();
                ficha = config.getFicha();
                
                metros = config.getMetros();
                costotiempoemp = config.getCostoTiempo();
                costopenalizacion = config.getCostoPenalidad();
                costominimo = config.getCostoMinimo();
                
                // The fare starts at the initial charge; the following lines reset the local trip
                // accumulators to zero.
                costo = bajada;
                
                acumcostotiempo = 0;
                contador = 0;
    	        costopenalizacion = 0;
    	        costotoll = 0;
    	        
    	        espera = 0;
    	        espera_monto = 0;
    	        
    	        // The first display uses two decimals; after that, refreshData shows whole units.
    	        textCosto.setText("$ " + String.format("%.2f", costo));
                textDistancia.setText(formato_distancia(recorrido));
                
                //Datos recibidos en el intent.
                Bundle bundle = this.getIntent().getExtras();
                 
                // The intent must carry these extras. The origin coordinates seed the vehicle
                // position until the first fix arrives.
                idViaje = bundle.getInt("IdViaje");
                yaVoy = bundle.getBoolean("YaVoy");
                
                LatitudDestino = bundle.getDouble("LatitudDestino");
                LongitudDestino = bundle.getDouble("LongitudDestino");
                
                LatitudVehiculo = bundle.getDouble("LatitudOrigen");
                LongitudVehiculo = bundle.getDouble("LongitudOrigen");

                // Addresses arrive URL-encoded in ISO-8859-1. A null or empty destination shows
                // not_define, and a decoding error shows the raw strings instead.
                try {
                	textDirOrigen.setText(URLDecoder.decode(bundle.getString("DirOrigen"),"ISO-8859-1"));
                	if(bundle.getString("DirDestino") != null){
	                	if(!bundle.getString("DirDestino").equals("")){
	                		textDirDestino.setText(URLDecoder.decode(bundle.getString("DirDestino"),"ISO-8859-1"));
	                	}else{
	                		textDirDestino.setText(getString(R.string.not_define));
	                	}
                	}else{
                		textDirDestino.setText(getString(R.string.not_define));
                	}
                } catch (UnsupportedEncodingException e) {
                	textDirOrigen.setText(bundle.getString("DirOrigen"));
                	if(bundle.getString("DirDestino") != null){
	                	if(!bundle.getString("DirDestino").equals("")){
	                		textDirDestino.setText(bundle.getString("DirDestino"));
	                	}else{
	                		textDirDestino.setText(getString(R.string.not_define));
	                	}
                	}else{
                		textDirDestino.setText(getString(R.string.not_define));
                	}
					Log.e("utf8", "conversion", e);
				}
             
                //Desactivo el zoom y el boton para select my local.
                UiSettings set = mapa.getUiSettings();
    	    	set.setZoomControlsEnabled(false);
    	    	set.setMyLocationButtonEnabled(false);
    	    	
    	    	//Markers.
    	    	if(LatitudDestino != 0.0 || LongitudDestino != 0.0){
    	    		
	    	    	mapa.addMarker(new MarkerOptions()
		    	    	.icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_pasajero))
		    	    	.position(new LatLng(LatitudVehiculo, LongitudVehiculo)));
    	    		
    	    		mapa.addMarker(new MarkerOptions()
		    	    	.icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_llegada))
		    	    	.position(new LatLng(LatitudDestino, LongitudDestino)));
    	    	}
    	    	
    	    	// The vehicle marker must exist before ubicarCamara runs, because that method
    	    	// moves it.
    	    	posicionVehiculo = mapa.addMarker(new MarkerOptions()
    		    	.icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_vehiculo))
    		    	.position(new LatLng(LatitudVehiculo, LongitudVehiculo)));
    	    	 
    	    	ubicarCamara();
    	    	// The camera is placed at the origin first; actualizarPosicion then seeds it with
    	    	// the last known fixes and starts live updates.
    	    	actualizarPosicion();

    	    	//Dibuja la ruta.
				if(LatitudDestino != 0.0 || LongitudDestino != 0.0){   	    	
        	    	// The route is requested from the Directions web service only when a
        	    	// destination is set.
        	    	new DibujarRuta().execute(LatitudVehiculo, LongitudVehiculo, LatitudDestino, LongitudDestino);
				}
    	    	
				//Botones.
    	    	btnFinViaje.setOnClickListener(new View.OnClickListener() {
    		    	
    	    		public void onClick(View v) {
    		    		
    	    			// The button needs an active or connecting network before the confirmation
    	    			// dialog opens.
    	    			if (!conexionInternet()) {
    				    
    	    				Toast.makeText(LlevarPasajero.this, getString(R.string.verif_internet), Toast.LENGTH_LONG).show();
    				
    	    			}else{
    	    				
    	    				crearDialogoFinalizacion("").show();
    	    				
    	    			}

        	    	}
    	    	});
    	    	
    	    	
        }
        
    }
    
    //------------------------------------------------------------------------------------------------------------------------
    
    public boolean conexionInternet() {
		   
    	// Checks the active network and accepts a connecting state as well, unlike the stricter
    	// per-type checks above.
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		   
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		      
			return true;
		   
		}
		
		return false;
    }
    //----------------------------------------------------------------------------------------------------------------------------
    
   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      
      //Inicializo el filtro y activo el Intent Receiver.       
      intentFilter = new IntentFilter();
      // Priority and the C2D_MESSAGE permission argument mean only senders holding that permission
      // reach the receiver, and it is ordered ahead of lower-priority receivers.
      intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY); // prioridad máxima.
       
      intentFilter.addAction("GCM");
      
      // The receiver is registered before the UI is built and unregistered in onDestroy.
      registerReceiver(intentReceiver, intentFilter, com.alsarix.androidappconductorsono.Manifest.permission.C2D_MESSAGE, null);
      
      //Detecta la orientación y genera la vista.
      inicializaUI();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      unregisterReceiver(intentReceiver);
      // Stops the location listener if one was registered, so no more position updates are posted
      // after the screen is gone.
      if (locManager != null && locListener != null) locManager.removeUpdates(locListener);
   }
 
 //----------------------------------------------------------------------------------------------------------------------------   

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
     // The context menu and the options menu inflate the same llevar_pasajero resource.
     super.onCreateContextMenu(menu, v, menuInfo);       
           
     //Infla el menú. Asigna el menú en el XML al objeto "menu".
     MenuInflater inflater = getMenuInflater();
     inflater.inflate(R.menu.llevar_pasajero, menu);
   
   }

   //---------------------------------------------------------------------------------------------------------------------------------
  
   @Override
   public boolean onContextItemSelected(MenuItem item) {

     // Only the mensajes item opens the send-message dialog, and every item is reported as
     // handled.
     switch (item.getItemId()) {
    	 
       case R.id.mensajes:
           
    	   Dialog dialog = crearDialogoEnviarMensaje(); 
    	   dialog.show();
                        
           break;
     }

     //Mensaje resuelto.
     return true;
   }
   
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {     

        //Infla el menú. Asigna el menú en el XML al objeto "menu" del action bar.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.llevar_pasajero, menu); 

		//Muestra el menu.
	    return true;
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {       

       // Items other than mensajes are passed to the superclass, which decides the return value.
       boolean resultado = true;
      // Handle item selection
      switch (item.getItemId()) {
        
          case R.id.mensajes:
              
             Dialog dialog = crearDialogoEnviarMensaje(); 
             dialog.show();
             
             break;
          
		  default:
             resultado = super.onOptionsItemSelected(item);                  
      }
      
      return resultado;
   }
   
 //-------------------------------------------------------------------------------------------------------------------

	private class EnviarMensaje extends AsyncTask<JSONObject, JSONObject, Boolean>{

	    /**
	     * Sends the message JSON with a PUT request and 40-second timeouts. Success needs a reply
	     * object containing the OK key; any exception, such as a non-JSON reply, counts as
	     * failure.
	     */
	    @Override
	    protected Boolean doInBackground(JSONObject... params) {
	       
	       Boolean b;
	       
			try{
				
				Config config = (Config)getApplicationContext();
				
				HttpClient httpClient = new DefaultHttpClient();
				
				HttpPut post = new HttpPut(config.getURL() + "/conductor/mensajes/enviar.php");
				
				post.setHeader("content-type", "application/json");
	
				post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000); //Tiempo máximo de la petición.
				post.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000); //Tiempo de conexion a servicio.
				
				StringEntity entity = new StringEntity(params[0].toString());
				post.setEntity(entity);
				
				HttpResponse resp = httpClient.execute(post);
				String respStr = EntityUtils.toString(resp.getEntity());
				
				JSONObject respJSON = new JSONObject(respStr);
				
				if(respJSON.has("OK")){
					
					b= true;
					
				}else{
					
					b= false;
				}
				
			}catch(Exception ex){
	
				Log.e("ServicioRest","Error!", ex);
				
				b = false;
				
			} 
			
		return b;   
			
		}
	
	    @Override
	    protected void onProgressUpdate(JSONObject... values) {
	     
	    	
	    }
	
	    @Override
	    protected void onPreExecute() {
	    	
	    	// The progress dialog blocks the screen until onPostExecute dismisses it.
	    	procesar= ProgressDialog.show(LlevarPasajero.this, getString(R.string.procesando), getString(R.string.espere), true);
	       
	    }
	
	    @Override
	    protected void onPostExecute(Boolean result) {
	    	
	    	procesar.dismiss();
	
	    	if(result){
	           
	    		Toast.makeText(LlevarPasajero.this, getString(R.string.message_sent_ok), Toast.LENGTH_LONG).show();
	    		
	    	}else{
	    		
	    		Toast.makeText(LlevarPasajero.this, getString(R.string.error), Toast.LENGTH_LONG).show();
	    	
	    	}
	       
	    }
	
	    @Override
	    protected void onCancelled() {
	       
	    }
	
	}
	 
  //-------------------------------------------------------------------------------------------------------------

	private class MensajesPredefinidos extends AsyncTask<Integer, ClaseMensaje[], Boolean> {
	    
		/**
		 * Fetches the predefined texts for the vehicle with a GET request that carries the key and
		 * vehicle id in the query string.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			 
	    	Boolean b;
	    	
			try {
				
				Config config = (Config) getApplicationContext();

				HttpClient httpClient = new DefaultHttpClient();

				HttpGet get = new HttpGet(config.getURL()
						+ "/conductor/mensajes/mensajes_predefinidos.php" 
						+ "?Clave=YOUR_API_KEY"
						+ "&IdVehiculo=" + params[0].toString());
				
				get.setHeader("content-type", "application/json");
				get.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000); // Tiempo máximo de la petición.
				get.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000); // Tiempo de conexion a servicio.

				HttpResponse resp = httpClient.execute(get);
				String respStr = EntityUtils.toString(resp.getEntity());

				// An object reply with an error key means failure. A reply that is not an object
				// throws here and is ignored, so the array parse below handles it.
				try {
					
					JSONObject respJSONError = new JSONObject(respStr);
					boolean error =  respJSONError.has("error");

					if (error) {
					    return false;
					} 

				} catch (Exception e) {
					//Nada pasa.
				}

				JSONArray respJSON = new JSONArray(respStr);

				// Each texto is URL-decoded as ISO-8859-1 and falls back to the raw value if
				// decoding fails; the array keeps the server's order.
				ClaseMensaje[] mjePredef = new ClaseMensaje[respJSON.length()];
				
				for (int i = 0; i < respJSON.length(); i++) {

					JSONObject obj = respJSON.getJSONObject(i);

					String texto = "";

					try {

						texto = URLDecoder.decode(obj.getString("texto"), "ISO-8859-1");

					} catch (UnsupportedEncodingException e) {

						texto = obj.getString("texto");

					}
					
					mjePredef[i] = new ClaseMensaje(texto);
								
				}

				// Sends the texts to the UI thread, where onProgressUpdate fills the spinner of
				// the open dialog.
				publishProgress(mjePredef);
				
				b= true;

			} catch (Exception ex) {

				Log.e("ServicioRest", "Error!", ex);

				b = false;
			}

			return b;
		}

		@Override
		protected void onProgressUpdate(ClaseMensaje[]... values) {
			
			// Sets the adapter on the spinner inside viewMensaje, the view of the most recently
			// created send-message dialog.
			ListadoMensajesPredefinidos adaptador = new ListadoMensajesPredefinidos(LlevarPasajero.this, values[0]);
			
	        Spinner mensajePredefinido=(Spinner) viewMensaje.findViewById(R.id.MensajePredefinido);
	        mensajePredefinido.setAdapter(adaptador);
	        
		}

		@Override
		protected void onPreExecute() {
		    
			procesar = ProgressDialog.show(LlevarPasajero.this,getString(R.string.procesando), getString(R.string.espere), true);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// Dismissed whether loading worked or not; a failure leaves the spinner empty, and the
			// driver can still send typed text.
			procesar.dismiss();
			
		}

		@Override
		protected void onCancelled() {
		    
		}

	}
	
 //-------------------------------------------------------------------------------------------------------------
		
		private class Panico extends AsyncTask<Integer, Void, Boolean>{

		    /**
		     * Posts the panic alert for the vehicle id passed in, which shadows the field, with no
		     * progress dialog so the screen gives no visible sign.
		     */
		    @Override
		    protected Boolean doInBackground(Integer... params) {
		       
		       Boolean b;
		       
				try{
					
					int idVehiculo = params[0];
					
					Config config = (Config)getApplicationContext();
					
					HttpClient httpClient = new DefaultHttpClient();
					
					HttpPut post = new HttpPut(config.getURL() + "/conductor/navegando/panico.php");
					
					post.setHeader("content-type", "application/json");
		
					post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000); //Tiempo máximo de la petición.
					post.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000); //Tiempo de conexion a servicio.
					
					JSONObject dato = new JSONObject();

			        dato.put("Clave", "YOUR_API_KEY");
			        dato.put("IdVehiculo", idVehiculo);
			        
					StringEntity entity = new StringEntity(dato.toString());
					
					post.setEntity(entity);
					
					HttpResponse resp = httpClient.execute(post);
					String respStr = EntityUtils.toString(resp.getEntity());
					
					JSONObject respJSON = new JSONObject(respStr);
					
					if(respJSON.has("OK")){
						
						b= true;
						
					}else{
						
						b= false;
					}
					
				}catch(Exception ex){
		
					Log.e("ServicioRest","Error!", ex);
					
					b = false;
					
				} 
				
			return b;   
				
			}
		
		    @Override
		    protected void onProgressUpdate(Void... values) {
		
		    }
		
		    @Override
		    protected void onPreExecute() {
		    	
		    }
		
		    @Override
		    protected void onPostExecute(Boolean result) {
		    	
		    	// On success the phone vibrates as the only confirmation; a failure is logged and
		    	// nothing is shown.
		    	if(result){

		    	    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		    	    v.vibrate(1000);
		    	    v.vibrate(1000);
		    		  
		    	}
		       
		    }
		
		}
	 
  //-------------------------------------------------------------------------------------------------------------

	private class FinalizarViaje extends AsyncTask<Double, JSONObject, Boolean> {
		
		/**
		 * Records whether the last failure was an InterruptedIOException, which includes socket
		 * timeouts; onPostExecute retries only in that case.
		 */
		boolean fintiempo = false;
	    
		@Override
		protected Boolean doInBackground(Double... params) {
			 
            boolean ret = false;

            // Parameters arrive as Doubles so one AsyncTask type can carry them, and the ids and
            // distance are converted back to int.
            int recorrido = params[0].intValue();
            double costo = params[1];
            int viaje = params[2].intValue();
            int vehiculo = params[3].intValue();
                
            fintiempo = false;

			try {
				
				Config config = (Config)getApplicationContext();
				
                URL url = new URL(config.getURL() + "/conductor/llevar_pasajero/finalizar_viaje2.php");

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Ten-second timeouts, shorter than the other requests, so a stalled finish fails
                // quickly and reaches the timeout retry.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");

                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.connect();

                JSONObject dato = new JSONObject();
                
                // Minimum fare: a fare of 800 with costominimo 1000 is sent as 1000. Only the
                // local copy changes; the costo field stays as it was.
                if (costo < costominimo)
                    costo = costominimo;

                //JSON a enviar como parámetro de entrada.
                dato.put("Clave", "YOUR_API_KEY");
 			    dato.put("IdViaje", viaje);
			    dato.put("IdVehiculo", vehiculo);
                dato.put("Recorrido", recorrido);
                dato.put("Costo", costo);
                dato.put("Costo_toll", costotoll);
                dato.put("Forzar", forzar_cancelar);
                dato.put("Nonce", nonce);
                dato.put("Propina", propina);
                dato.put("Bajada", bajada);
                dato.put("Fee", fee);
                dato.put("Token", "delete");
                
                if(pedir_propina){
                	
                	dato.put("Solicitud", "");
                
                }else{
                	
                	dato.put("Solicitud", "Cobro");
                	
                }
                
                dato.put("Espera", espera);
                dato.put("Espera_monto", espera_monto);
                
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                
                // The request body is the JSON text written as bytes, and the whole reply is read
                // line by line before parsing.
                wr.writeBytes(dato.toString());
                
                wr.flush();
                wr.close();

                InputStream is = new BufferedInputStream(connection.getInputStream());
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                
                String line;
                StringBuilder respStr = new StringBuilder();
                
                while ((line = reader.readLine()) != null) {
                                    respStr.append(line + "\n");
                }
                reader.close();
                connection.disconnect();

                JSONObject respJSON = new JSONObject(respStr.toString());
                
                // Only a reply with an OK key counts as success; it is published so that json is
                // set on the UI thread before onPostExecute reads it.
                boolean ok = respJSON.has("OK");
                
                if (ok) {
                 
                    publishProgress(respJSON);
                    
                    ret = true;
                }
                
			} catch (Exception ex) {

				ret = false;
                fintiempo = ex instanceof InterruptedIOException;
                Log.e("ServicioRest", "Error!", ex);
				
			}

			return ret;
		}

		@Override
		protected void onProgressUpdate(JSONObject... values) {
			
			json = values[0];
			
		}

		@Override
		protected void onPreExecute() {
			
			procesar = ProgressDialog.show(LlevarPasajero.this,getString(R.string.procesando), getString(R.string.espere), true);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			procesar.dismiss();
			
			if(result){
				
            	// Location updates stop on any successful reply, before the status is checked,
            	// including the waiting status.
            	locManager.removeUpdates(locListener);
            	           	
            	JSONObject detalles;
            	String key_error;
			    
            	int key_encontrada = -1;
			    
			    try {
			
			         // The Status inside Detalles is mapped in two steps. 1001, 1002, 2001, 2002
			         // and 2003 open the payment screen; 1003 opens the waiting dialog; any other
			         // value shows an error toast.
			         detalles = (JSONObject) json.get("Detalles");
			
			         key_error = detalles.getString("Status");
			
			         switch(key_error){
			                   
				         case "1001":
				        	 key_encontrada = 0;
				        	 break;

				         case "1002":
				        	 key_encontrada = 1;
				        	 break;

				         case "1003":
				        	 key_encontrada = 5;
				        	 break;

				         case "2001":
				        	 key_encontrada = 2;
				        	 break;

				         case "2002":
				        	 key_encontrada = 3;
				        	 break;

				         case "2003":
				        	 key_encontrada = 4;
				        	 break;

			        }
			            
			        switch(key_encontrada){
			            
			                case 0:
			                case 1:
			                case 2:
			                case 3:
			                case 4:
			                    iniciarDetallePago(detalles);
			                break;
			                
			                case 5:
			                	crearDialogEsperar();
			                break;
			               
			                default:
			                	Toast.makeText(LlevarPasajero.this,getString(R.string.toast_error_cancelar_viaje), Toast.LENGTH_LONG).show();
			                break;
			        }

			        } catch (JSONException e) {
			        	// A missing Detalles or Status is only logged, and the driver stays on
			        	// this screen.
			        	Log.e("LlevarPasajero", e.toString());
			        }
				
			}else{
				
            	// After a timeout a new task starts with the current field values, and it repeats
            	// for as long as the timeouts continue.
            	if(fintiempo){
				
            		Toast.makeText(LlevarPasajero.this, "Reintentando...", Toast.LENGTH_LONG).show();
				
            		new FinalizarViaje().execute((double) recorrido, costo, (double) idViaje, (double) idVehiculo);
				
            	}else{
				
            		Toast.makeText(LlevarPasajero.this, getString(R.string.toast_error_cancelar_viaje), Toast.LENGTH_LONG).show();
				
            	}
			
            }
		}

		@Override
		protected void onCancelled() {
		    
		}

	}
  //-----------------------------------------------------------------------------------------------------------------------------
	
	private class DibujarRuta extends AsyncTask<Double, JSONArray, Boolean> {
	    
		/**
		 * Asks the Directions web service for the route and its alternatives, then keeps the one
		 * whose first leg is shortest.
		 */
		@Override
		protected Boolean doInBackground(Double... params) {
			
			double latitudVeh = params[0];
			double longitudVeh = params[1];
			double latitudDes = params[2];
			double longitudDes = params[3];
			
			Boolean b;
			
			try {
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet get = new HttpGet("http://maps.googleapis.com/maps/api/directions/json?"
					                                                        		+ "origin=" + latitudVeh + "," + longitudVeh 
					                                                        		+ "&destination=" + latitudDes + "," + longitudDes
					                                                        		+ "&sensor=false"
					                                                        		+ "&alternatives=true");
				
				
				get.setHeader("content-type", "application/json");
				
				get.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
				get.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);

				HttpResponse resp = httpClient.execute(get);
				String respStr = EntityUtils.toString(resp.getEntity());

				JSONObject respJSON = new JSONObject(respStr);
				JSONArray rutas = respJSON.getJSONArray("routes");
				
				// The 999999 start value lets the first route win. Legs of 5200, 4800 and 6100 m
				// select index 1; with no routes, reading index 0 throws and the task returns
				// false.
				int indice = 0;
				int distancia = 999999;
				int d;
				
				for(int i = 0; i < rutas.length(); i++){
					
					d = rutas.getJSONObject(i).getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getInt("value");
					
					if(distancia > d){
						
						indice = i;
						distancia = d;
						
					}
					
				}

				// Only the steps of the chosen route's first leg are published to be drawn.
				publishProgress(rutas.getJSONObject(indice).getJSONArray("legs").getJSONObject(0).getJSONArray("steps"));
				
				b= true;

			} catch (Exception ex) {

				Log.e("ServicioRest", "Error!", ex);

				b = false;
			}

			return b;
		}

		@Override
		protected void onProgressUpdate(JSONArray... values) {
			
			puntos_ruta = values[0];
			
		}
		

		@Override
		protected void onPreExecute() {
		    
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// Draws an 8-pixel blue line through the start and end of each step, so each step
			// appears as a straight segment.
			PolylineOptions ruta = new PolylineOptions();
			ruta.width(8);
	        ruta.color(Color.BLUE);
	        
			try{
		        for(int i = 0; i < puntos_ruta.length(); i++){
					
					JSONObject paso = puntos_ruta.getJSONObject(i);
					ruta.add(new LatLng(paso.getJSONObject("start_location").getDouble("lat"), paso.getJSONObject("start_location").getDouble("lng")));
		        	ruta.add(new LatLng(paso.getJSONObject("end_location").getDouble("lat"), paso.getJSONObject("end_location").getDouble("lng")));
					
				}

		        // When the request failed, puntos_ruta is still null; the loop throws, the catch
		        // swallows it and no line is drawn.
		        mapa.addPolyline(ruta);
		        
			}catch( Exception e){
				
			}

		}

		@Override
		protected void onCancelled() {
		    
		}

	}
	
 //-------------------------------------------------------------------------------------------------------------------------------------

	private class ActualizaCoordenadas extends AsyncTask<Void, JSONObject, Boolean> {
		/**
		 * Reply of this task only; it shadows the activity's json field used by FinalizarViaje.
		 */
		private JSONObject json;

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean ret = false;

			// A position of exactly 0.0, 0.0 is not sent, and the task reports failure without a
			// network call.
			if(LatitudVehiculo == 0.0 && LongitudVehiculo == 0.0){
				
				ret = false;
				
			}else{
			
				// Posts the vehicle position and the full tariff state with 40-second timeouts;
				// the server sends back the updated fare values.
				try {
	
					Config config = (Config) getApplicationContext();
	
					URL url = new URL(config.getURL()+ "/conductor/llevar_pasajero/actualizar_posicion2.php");
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	
					connection.setConnectTimeout(40000);
					connection.setReadTimeout(40000);
	
					connection.setRequestProperty("Content-Type", "application/json");
					connection.setRequestMethod("POST");
	
					connection.setDoInput(true);
					connection.setDoOutput(true);
	
					connection.connect();
	
					JSONObject dato = new JSONObject();
	
					dato.put("Clave", "YOUR_API_KEY");
					dato.put("IdVehiculo", idVehiculo);
					dato.put("IdViaje", idViaje);
					dato.put("Latitud", LatitudVehiculo);
					dato.put("Longitud", LongitudVehiculo);
					dato.put("Recorrido", recorrido);
					dato.put("Metros", metros);
					dato.put("Bajada", bajada);
					dato.put("Ficha", ficha);
					dato.put("Contador", contador);
					dato.put("Costo", costo);
					dato.put("Costo_tiempo", acumcostotiempo);
					dato.put("Costo_empresa", costotiempoemp);
					dato.put("Costo_penalizacion", costopenalizacion);
					dato.put("Costo_toll", costotoll);
					dato.put("Costo_minimo", costominimo);
					dato.put("Espera", espera);
					dato.put("Espera_monto", espera_monto);
	
					DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
	
					wr.writeBytes(dato.toString());
	
					wr.flush();
					wr.close();
	
					InputStream is = new BufferedInputStream(connection.getInputStream());
	
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	
					String line;
					StringBuilder respStr = new StringBuilder();
	
					while ((line = reader.readLine()) != null) {
	
						respStr.append(line + "\n");
	
					}
					reader.close();
					connection.disconnect();
	
					JSONObject respJSON = new JSONObject(respStr.toString());
	
					boolean ok = respJSON.has("OK");
	
					// Only a reply with an OK key is published and treated as success; any
					// exception is logged and returns false.
					if (ok) {
	
						publishProgress(respJSON);
	
						ret = true;
					}
	
				} catch (Exception ex) {
	
					Log.e("ServicioRest", "Error!", ex);
				}

			}

			return ret;
		}

		@Override
		protected void onProgressUpdate(JSONObject... values) {

			json = values[0];

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// Overwrites the local fare state from the reply. If a key is missing, the fields read
			// before it stay updated, the rest keep their old values, and the labels are not
			// refreshed.
			if (result) {
				
				try {
					
					costo = json.getDouble("Costo");
					contador = json.getInt("Contador");
					acumcostotiempo = json.getDouble("Costo_tiempo");
					recorrido = json.getInt("Recorrido");
					
					espera = json.getInt("Espera");
					espera_monto = json.getDouble("Espera_monto");
					
					refreshData();
					// Runs after the labels refresh, so the next request sends the server's
					// Contador plus one.
					contador = contador + 1;

				} catch (Exception e) {					
					Log.e("LlevarPasajero", e.toString());
				}
				
			}

		}

	}	
    
  //-------------------------------------------------------------------------------------------------------------------------------------  

}
