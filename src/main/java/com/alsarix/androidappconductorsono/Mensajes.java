/*
 * Shows a vehicle's message history fetched from a server, lets the driver send a new message, and
 * sends a panic request after a quick series of volume-key presses. onCreate calls inicializaUI,
 * which reads the vehicle and driver values from the application object, builds the screen and
 * starts ObtenerMensajes; that task parses the JSON reply into Mensaje objects and passes them
 * through publishProgress to the list adapter. The send button builds a dialog whose inflated view
 * is kept in viewMensaje, starts MensajesPredefinidos to fill its spinner, and on confirm runs
 * EnviarMensaje. The three request tasks share the procesar progress dialog, and Panico runs on
 * its own with no dialog.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mensajes extends AppCompatActivity 
{
	/**
	 * Copied from the application object each time inicializaUI builds the screen; idVehiculo is
	 * the id sent with every request made from this activity.
	 */
	int idVehiculo, idConductor, metros;
	double ficha, bajada;
	/**
	 * Shared by ObtenerMensajes, EnviarMensaje and MensajesPredefinidos: each onPreExecute stores
	 * its dialog here and each onPostExecute dismisses whatever the field holds at that moment, so
	 * overlapping tasks can overwrite each other's reference.
	 */
	ProgressDialog procesar;
	/**
	 * View of the send dialog built most recently; both the confirm handler and
	 * MensajesPredefinidos look up the spinner in it, so it must be inflated before that task
	 * publishes its results.
	 */
	View viewMensaje;
	JSONObject datosMensaje;
	/**
	 * contadorPanico counts volume-key releases that each came within 2000 ms of the one before,
	 * and tiempoPanico holds the time of the last one; a tiempoPanico of 0 means no sequence is in
	 * progress.
	 */
	int contadorPanico = 0;
	long tiempoPanico = 0;
	
	/**
	 * Expects a date part and a time part separated by one space, with the date split into three
	 * fields by dashes; it reverses the date fields, joins them with slashes and puts the time on
	 * a second line, e.g. "A-B-C T" becomes "C/B/A", newline, "T". Input with no space or fewer
	 * than two dashes throws ArrayIndexOutOfBoundsException, which ObtenerMensajes catches as a
	 * failed load.
	 */
	String formatoFecha(String fecha) {
    	String[] comp = fecha.split(" ");
    	String[] compFecha = comp[0].split("-");
    	
    	return 	compFecha[2] + "/" + compFecha[1] + "/" + compFecha[0] + "\n" + comp[1];
    	
    }
	
	
	/**
	 * Each call inflates a fresh view into viewMensaje and starts a new MensajesPredefinidos
	 * request, then returns the dialog without showing it.
	 */
	public Dialog crearDialogoEnviarMensaje() {
		    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	
    	
    	LayoutInflater inflater = this.getLayoutInflater();
    	viewMensaje = inflater.inflate(R.layout.dialogo_enviar_mensaje, null);
    	builder.setView(viewMensaje)
    	
    	.setTitle(getString(R.string.max_lenght_message)); 
    	
    	// Obtengo los mensajes predefinidos
    	new MensajesPredefinidos().execute(idVehiculo);
    	    	    	
    	// añado boton aceptar
    	builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			Log.i("Dialogos", "Confirmación Aceptada.");
    			Spinner SpinnerMje = (Spinner) viewMensaje.findViewById(R.id.MensajePredefinido);
    			
    			// getSelectedItem returns null while the spinner has no adapter or no items, for
    			// example before the predefined list arrives or when it is empty.
    			ClaseMensaje elegido = (ClaseMensaje)SpinnerMje.getSelectedItem();
    			
    			EditText textContenido = (EditText) viewMensaje.findViewById(R.id.TextContenido);
    			
    			String texto = textContenido.getText().toString();
    			    			
    			// How the text is built: both parts empty gives only a toast, and the AlertDialog
    			// still closes, so the driver has to open it again. A phrase alone is sent as is,
    			// typed text alone is sent as is, and both together become "phrase - typed", e.g.
    			// "P" and "T" give "P - T".
    			if(texto.equals("") && elegido == null) {
    				Toast.makeText(Mensajes.this, getString(R.string.put_content_message), Toast.LENGTH_LONG).show();
    			} else {
    				
    				JSONObject datos = new JSONObject();
    				
    				try {
						datos.put("Clave", "YOUR_API_KEY");
						datos.put("IdVehiculo", idVehiculo);
						
						if (texto.equals("")) {
							datos.put("Texto", elegido.getTexto());	
						} else {
							if (elegido == null) {
								datos.put("Texto", texto);
							} else {
								datos.put("Texto", elegido.getTexto() + " - " + texto);
							}
						}
						
					} catch (JSONException e) {
						Toast.makeText(Mensajes.this, getString(R.string.error), Toast.LENGTH_LONG).show();
						return;
					}
				    				
    				// The message is sent on a background thread, and the dialog is cancelled at
    				// once without waiting for the server's answer.
    				new EnviarMensaje().execute(datos);
    				
        			dialog.cancel();
    			}    			
    		}    		
    	});
    	    	
    	// añado boton Cancelar
    	builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			Log.i("Dialogos", "Confirmación Cancelada.");
    			dialog.cancel();
    		}
    	});   	
    	
    	return builder.create();
    	
    }
	
	/**
	 * Releases of volume up, down or mute count toward the panic gesture. Releases at 0, 1500,
	 * 3000, 4400 and 6000 ms reach a count of 5 and start Panico, while any gap over 2000 ms
	 * resets the count to 1 at that press. A back release opens Navegando and finishes this
	 * screen, and returning false leaves the event unhandled.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			long tiempoActual = System.currentTimeMillis();
			
			if (tiempoPanico == 0) {
				contadorPanico = 1;
				tiempoPanico = tiempoActual;
			} else {
				if ((tiempoActual - tiempoPanico) <= 2000) {
					contadorPanico++;
					tiempoPanico = tiempoActual;
				} else {
					contadorPanico = 1;
					tiempoPanico = tiempoActual;
				}
			}
			
			// Both values are reset after firing, so a sixth quick press starts a new count at 1
			// instead of continuing past 5.
			if (contadorPanico == 5) {
				contadorPanico = 0;
				tiempoPanico = 0;
				new Panico().execute(idVehiculo);
			}
		} else if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, Navegando.class);
			startActivity(intent);
			finish();				
		}
		     
        return false;
    }
	
	 /**
	  * Sends a PUT with the key and vehicle id to the panic endpoint. The result is true only when
	  * the JSON reply has an "OK" key; any exception, including a reply that is not a JSON object,
	  * yields false.
	  */
	 private class Panico extends AsyncTask<Integer, Void, Boolean> {
		 
		 
			
		 protected Boolean doInBackground(Integer... params) {
		   	 
		     boolean resul = true;
		   	 
		     HttpClient httpClient;
		     
		     try{
		    	 
		    	 int idVehiculo = params[0];
		    	 
		    	 Config config = (Config) getApplicationContext();
		    	 
		    	 httpClient = new DefaultHttpClient();
		    	 
		    	 HttpPut put = new HttpPut(config.getURL() + "/conductor/navegando/panico.php");
		    	 put.setHeader("content-type", "application/json");
		    	 // The socket read timeout and the connect timeout are both set to 40 seconds.
		    	 put.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 40000);
		    	 put.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 40000);
		    	 
		    	 JSONObject dato = new JSONObject();
		    	 
		    	 dato.put("Clave", "YOUR_API_KEY");
		    	 dato.put("IdVehiculo", idVehiculo);
		    	 
		    	 StringEntity entity = new StringEntity(dato.toString());
		    	 put.setEntity(entity);
		         
		    	 HttpResponse resp = httpClient.execute(put);
		    	 String respStr = EntityUtils.toString(resp.getEntity());
		    	 // The connection manager is shut down only after the body has been read into a
		    	 // string, because the entity is not used after that.
		    	 httpClient.getConnectionManager().shutdown();
		    	 
		    	 JSONObject respJSON = new JSONObject(respStr);

		    	 if (respJSON.has("OK")) {
		    		 resul = true;
		    	 } else {
		    		 resul = false;
		    	 }
		    	 
		     }catch(Exception ex){
		    	 Log.e("ServicioRest","Error!", ex);
		    	 resul = false;
		    }
		   	 
		   return resul;
		   
		 }
		 
		 protected void onProgressUpdate(Void... values) {
				
		}
		 
		 protected void onPreExecute() { 
		}

		 /**
		  * Success vibrates the phone; failure gives the driver no feedback.
		  */
		 protected void onPostExecute(Boolean result) {
				
			if(result == true){
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(1000);
				vibrator.vibrate(1000);
			}
		 }
		
	 }
	
	 
	 /**
	  * Set in onPause and cleared by inicializaUI; while it is true, onConfigurationChanged
	  * ignores orientation changes.
	  */
	 boolean paused = false;
	 @Override
	 protected void onPause() {
		 super.onPause();
		 paused = true;
	 }
	 
	 /**
	  * Only a change to landscape while the screen is not paused locks landscape and rebuilds the
	  * UI; a change to portrait leaves the current layout as it is.
	  */
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig); 
	     if(!paused){
		     // Determine the orientation of the device
		     if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    	 inicializaUI();
		     }
	     }
	 }
	 
	 /**
	  * When the "horizontal" preference is on and portrait is currently requested, this only
	  * requests landscape and builds no views; the screen is built on a later call, once the
	  * requested orientation is no longer portrait.
	  */
	 private void inicializaUI() {
		paused = false; 
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		if(pref.getBoolean("horizontal", false) && (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	     }else{

		 	if(pref.getBoolean("fullscreen", false)){
		 		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 	}
		 	
			setContentView(R.layout.activity_mensajes);
			
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	        setSupportActionBar(toolbar);
	        // Swap the action bar
	        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        getSupportActionBar().setDisplayShowHomeEnabled(true);
	        
	        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	Intent intent = new Intent(Mensajes.this, Navegando.class);
					startActivity(intent);
					finish();
	            }
	        });

			
			// Values are read again on every rebuild, and the history for idVehiculo is requested
			// right after, so each rebuild issues a new request.
			Config config = (Config) getApplicationContext();
			idVehiculo = config.getIdVehiculo();
			idConductor = config.getIdConductor();
			bajada = config.getBajada();
			ficha = config.getFicha();
			metros = config.getMetros();
	    	
			new ObtenerMensajes().execute(idVehiculo);
			
	    	final Button btnEnviar = (Button) findViewById(R.id.BtnEnviar);
	    	final ListView listado = (ListView) findViewById(R.id.listViewHistorial); 
	    	
	    	btnEnviar.setOnClickListener(new View.OnClickListener( ) {
	    		public void onClick(View v) {			
	    			crearDialogoEnviarMensaje().show();
	    		}
	    		
	    	});
	    	
	    	// Tapping a row shows the Mensaje held by the adapter at that position; operador equal
	    	// to 1 is labelled received and any other value is labelled sent.
	    	listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> a, View v, int position,
						long id) {
					Mensaje m = (Mensaje)a.getAdapter().getItem(position);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(Mensajes.this);
			    	builder.setTitle(getString(R.string.message_sent_ok) + (m.getOperador()==1 ? getString(R.string.received) : getString(R.string.send)));
			    	
			    	builder.setTitle("Mesagge " + (m.getOperador()==1 ? getString(R.string.received) : "sent"));
			    			    	
			    	StringBuilder contenido = new StringBuilder();
			    	// formatoFecha put a newline between date and time for the list row; here it
			    	// becomes a space so that date and time share one line.
			    	contenido.append(m.getFecha().replace("\n", " ") + "\n\n");
			    	contenido.append(m.getTexto() + "\n\n");
			    	
			    	builder.setMessage(contenido);
			    	
			    	// añado boton Volver
			    	builder.setPositiveButton(getString(R.string.back), new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int id) {
			    			dialog.cancel();			    			
			    		}
			    	});
			    				    	
			    	builder.show();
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
		getMenuInflater().inflate(R.menu.mensajes, menu);
		return true;
	}
	
	/**
	 * Holds one history entry as parsed by ObtenerMensajes; fechaHora is already reformatted by
	 * formatoFecha.
	 */
	public class Mensaje {
		private int idMensaje;
		private String texto;
		private String fechaHora;
		private int operador;
		
		public Mensaje(int id, String t, String f, int o) {
			idMensaje = id;
			texto = t;
			fechaHora = f;
			operador = o;
		}
		
		public String getFecha() { return fechaHora; }
		public String getTexto() { return texto; }
		public int getIdMensaje() { return idMensaje; }
		public int getOperador() { return operador; }
	}
	
	/**
	 * Sends the JSON built in the dialog as a PUT to the send endpoint, with success again meaning
	 * an "OK" key in the reply. On success the activity finishes and starts a new copy of itself
	 * so the history is fetched again; on failure it stays open with an error toast.
	 */
	private class EnviarMensaje extends AsyncTask<JSONObject, JSONObject, Boolean> {
   	 
		
		 protected Boolean doInBackground(JSONObject... params) {
		     boolean resul = true;
		     
		     HttpClient httpClient;
			     
		     try{
		    	 Config config = (Config) getApplicationContext();
		    	 httpClient = new DefaultHttpClient();
		    	 
		    	 HttpPut post = new HttpPut(config.getURL() + "/conductor/mensajes/enviar.php");
		    	 post.setHeader("content-type", "application/json");
		    	 post.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 40000);
		    	 post.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 40000);
		    	 
		    	 StringEntity entity = new StringEntity(params[0].toString());
		    	 post.setEntity(entity);
		         
		    	 HttpResponse resp = httpClient.execute(post);
		    	 String respStr = EntityUtils.toString(resp.getEntity());
		    	 httpClient.getConnectionManager().shutdown();
		    	     	
		    	 JSONObject respJSON = new JSONObject(respStr);
		    	    
		    	 if (respJSON.has("OK")) {
		    		 resul = true;
		    	 } else {
		    		 resul = false;
		    	 }
		        
		       }catch(Exception ex){
		         Log.e("ServicioRest","Error!", ex);
		         resul = false;
		       }
		   
		     return resul;
		 }
		 
		 protected void onProgressUpdate(JSONObject... mensajes) {
				
		 }
		 
		 protected void onPreExecute() { 
		 	procesar = ProgressDialog.show(Mensajes.this, getString(R.string.procesando),
		         getString(R.string.espere), true);
		 }

		protected void onPostExecute(Boolean result) {
			procesar.dismiss();
			if (result == true) {
				Toast.makeText(Mensajes.this, getString(R.string.message_sent_ok), Toast.LENGTH_LONG).show();
				Intent intent = new Intent(Mensajes.this, Mensajes.class);
				finish();
				startActivity(intent);
			} else {
				Toast.makeText(Mensajes.this, getString(R.string.error), Toast.LENGTH_LONG).show();
			}			
		 }
		
		 protected void onCancelled() {
			
		 }
		 
	}
	
	/**
	 * Sends a GET with the key and vehicle id in the query string. The reply is either an object
	 * with an "error" key or an array of objects with texto, fecha, id and operador fields.
	 */
	private class ObtenerMensajes extends AsyncTask<Integer, Mensaje[], Boolean> {

		 protected Boolean doInBackground(Integer... params) {
			     
		     boolean resul = true;
		   	 
		     HttpClient httpClient;
		     
		     try{
		    	 
		    	 Config config = (Config) getApplicationContext();
		    	 httpClient = new DefaultHttpClient();
		    	 
		    	 HttpGet get = new HttpGet(config.getURL() + "/conductor/mensajes/listado_mensajes.php?Clave=YOUR_API_KEY&IdVehiculo=" + params[0].toString());
		    	 get.setHeader("content-type", "application/json");
		    	 get.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 40000);
		    	 get.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 40000);
		    	 
		    	 HttpResponse resp = httpClient.execute(get);
		    	 String respStr = EntityUtils.toString(resp.getEntity());
		    	 httpClient.getConnectionManager().shutdown();
		    	     	
		    	 // The reply is first parsed as an object: an object with "error" ends the task
		    	 // with false. An array makes this parse throw, and the exception is swallowed so
		    	 // parsing continues below; an object without "error" then fails the array parse
		    	 // and is logged as a failure.
		    	 try {
		    		 JSONObject respJSON2 = new JSONObject(respStr);
		    		 
		    		 boolean error = respJSON2.has("error"); 
		    	    
			    	 if (error) {
			    		 return false;
			    	 }
		    	 } catch (Exception e) {}
		    	 
		    	 JSONArray respJSON = new JSONArray(respStr);
		    	 
		    	 Mensaje[] mensajes = new Mensaje[respJSON.length()];

		    	 for(int i = 0; i < respJSON.length(); i++) {
		    		 JSONObject obj = respJSON.getJSONObject(i);
		    		 String texto;
		    		 try {
		    			 // URL-decoding with ISO-8859-1 turns "+" into a space and each %XX
		    			 // sequence into a character of that charset; the raw text is kept only if
		    			 // the charset were unsupported.
		    			 texto = URLDecoder.decode(obj.getString("texto"), "ISO-8859-1");
		    		 } catch(UnsupportedEncodingException uee) {
		    			 texto = obj.getString("texto");
		    		 }
		    		 String fecha = formatoFecha(obj.getString("fecha"));
		    		 int id = obj.getInt("id");
		    		 int op = obj.getInt("operador");
		    		 
		    		 mensajes[i] = new Mensaje(id, texto, fecha, op);
		    	 }
		       
		    	 // publishProgress delivers the array to onProgressUpdate on the UI thread, which
		    	 // is the only place the list gets its adapter; an empty array installs an empty
		    	 // list.
		    	 publishProgress(mensajes);
		        
		     }catch(Exception ex){
			    	 Log.e("ServicioRest","Error!", ex);
			    	 resul = false;
		     }
		   
		     return resul;
		   
		 }
		 
		 protected void onProgressUpdate(Mensaje[]... mensajes) {
				
			ListadoMensajes adaptador = new ListadoMensajes(Mensajes.this, mensajes[0]);
			final ListView listadoMensajes = (ListView) findViewById(R.id.listViewHistorial);
			listadoMensajes.setAdapter(adaptador);	
						
		 }
		 
		 /**
		  * Errors from showing the dialog are swallowed, so procesar may still hold an older
		  * dialog or be null, which is why onPostExecute checks it before dismissing.
		  */
		 protected void onPreExecute() { 
			 try {
		     	procesar = ProgressDialog.show(Mensajes.this, getString(R.string.procesando),
		         getString(R.string.espere), true);
			 }catch(Exception e) {} 
		 }
		
		 protected void onPostExecute(Boolean result) {
			
			try {
				if(procesar != null && procesar.isShowing()) {
					procesar.dismiss();
				}
			}catch(Exception e) {} 
			
			// A failed load shows an error toast, then returns to Navegando and closes this
			// screen.
			if (result == false) {
				Toast.makeText(Mensajes.this, getString(R.string.error), Toast.LENGTH_LONG).show();
				Intent intent = new Intent(Mensajes.this, Navegando.class);
				startActivity(intent);
				finish();
			}
			
		 }
		
		 protected void onCancelled() {
		}
			
	}
	
	/**
	 * Follows the same request and parsing steps as ObtenerMensajes against the
	 * predefined-messages endpoint and builds one ClaseMensaje from each "texto". A failure only
	 * closes the progress dialog and leaves the spinner empty, so only typed text can be sent.
	 */
	private class MensajesPredefinidos extends AsyncTask<Integer, ClaseMensaje[], Boolean> {

		 protected Boolean doInBackground(Integer... params) {
			     
		     boolean resul = true;
		   	 
		     HttpClient httpClient;
		     
		     try{
		    	 
		    	 Config config = (Config) getApplicationContext();
		    	 httpClient = new DefaultHttpClient();
		    	 
		    	 HttpGet get = new HttpGet(config.getURL() + "/conductor/mensajes/mensajes_predefinidos.php?Clave=YOUR_API_KEY&IdVehiculo=" + params[0].toString());
		    	 get.setHeader("content-type", "application/json");
		    	 get.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 40000);
		    	 get.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 40000);
		    	 
		    	 HttpResponse resp = httpClient.execute(get);
		    	 String respStr = EntityUtils.toString(resp.getEntity());
		    	 httpClient.getConnectionManager().shutdown();
		    	    	 
		    	 try {
		    		 JSONObject respJSON2 = new JSONObject(respStr);
		    		 
		    		 boolean error = respJSON2.has("error"); 
		    	    
			    	 if (error) {
			    		 return false;
			    	 }
		    	 } catch (Exception e) {}
		    	 
		    	 JSONArray respJSON = new JSONArray(respStr);
		    	 
		    	 ClaseMensaje[] mjePredef = new ClaseMensaje[respJSON.length()];

		    	 for(int i = 0; i < respJSON.length(); i++) {
		    		 JSONObject obj = respJSON.getJSONObject(i);
		    		 String texto;
		    		 
		    		 try {
		    			 texto = URLDecoder.decode(obj.getString("texto"), "ISO-8859-1");
		    		 } catch(UnsupportedEncodingException uee) {
		    			 texto = obj.getString("texto");
		    		 }
		    		 
		    		 mjePredef[i] = new ClaseMensaje(texto);
		    	 }
		       
		    	 publishProgress(mjePredef);
		        
		     }catch(Exception ex){
			    	 Log.e("ServicioRest","Error!", ex);
			    	 resul = false;
		    }
		   
		     return resul;
		   
		 }
		 
		 /**
		  * mensajes[0] is the whole array passed to publishProgress, and it replaces any adapter
		  * the spinner already had.
		  */
		 protected void onProgressUpdate(ClaseMensaje[]... mensajes) {
				
			 ListadoMensajesPredefinidos adaptador = new ListadoMensajesPredefinidos(Mensajes.this, mensajes[0]);
			 Spinner mensajePredefinido = (Spinner) viewMensaje.findViewById(R.id.MensajePredefinido);
			 mensajePredefinido.setAdapter(adaptador);	
						
		 }
		 
		 protected void onPreExecute() { 
			 procesar = ProgressDialog.show(Mensajes.this, getString(R.string.procesando),
	         getString(R.string.espere), true);
		 }
		
		 protected void onPostExecute(Boolean result) {
			procesar.dismiss();
		}
		
		 protected void onCancelled() {}
			
	}
	
}
