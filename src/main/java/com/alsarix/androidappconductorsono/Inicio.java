/*
 * Shows the start screen, applies the saved display preferences, then runs a background check that
 * decides where the driver goes next. The check waits three seconds and requires two files in
 * internal storage: a terms-acceptance file and a session file. It then sends a PUT to the server
 * with the driver and vehicle ids, the app version code and a device description. Each return path
 * publishes a small JSON message into the shared mensaje field, which onPostExecute reads to
 * choose what happens next. On success it loads session and fare values into Config and opens
 * Navegando; otherwise it opens Login or Terminos, shows a toast and finishes, or shows a blocking
 * debt dialog.
 */
package com.alsarix.androidappconductorsono;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Inicio extends AppCompatActivity {

	/**
	 * Last message published by the background task; onPostExecute branches on which key it
	 * contains.
	 */
	JSONObject mensaje;
	/**
	 * Set in onPause and cleared by inicializaUI, so a rotation that arrives while the activity is
	 * paused does not rebuild the screen.
	 */
	boolean paused = false;
	
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation to landscape while in the foreground locks the activity to landscape and
		// rebuilds the layout, which also starts a new verification task.
		if(!paused && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			inicializaUI();
		}
	}
	
	private void inicializaUI()
	{
		paused = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Landscape is forced only when the preference is on and portrait was the explicitly
		// requested orientation; any other requested value is left alone.
		if(pref.getBoolean("horizontal", false) && getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		if(pref.getBoolean("fullscreen", false))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_inicio);
		// Each call starts a new verification task, so every rebuild repeats the whole check.
		new VerificarHabilitacion().execute();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inicializaUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.inicio, menu);
		return true;
	}

	private class VerificarHabilitacion extends
	AsyncTask<String, JSONObject, Boolean> {
		/**
		 * Debt warning dialog, kept so it is held for as long as it is shown.
		 */
		private AlertDialog builder_noti;
		  @Override
          protected Boolean doInBackground(String... params)
          {
              boolean estado=false;

              try
              {
               // Delays the whole check by three seconds before any file or network work.
               Thread.sleep(3000);
    				JSONObject memInterna = new JSONObject();

    				// verifica si el fichero existe
    				BufferedReader fin;
    				// Only the file's existence matters; it is opened and closed without being
    				// read, and any failure sends the user to the terms screen.
    				try {
    					// verifica si el usuario aceptó los términos
    					fin = new BufferedReader(new InputStreamReader(
    							openFileInput("terminos.txt")));
    					fin.close();
    				} catch (Exception ex) {
    					Log.e("Ficheros", "Error al leer fichero desde memoria interna");
    					publishProgress(new JSONObject("{'terminos': 'terminos'}"));
    					return false;
    				}

    				// The session is a single JSON line. Fewer than five keys or a missing
    				// IdVehiculo counts as no session, and so does any read or parse error; both
    				// send the user to login.
    				try {
    					fin = new BufferedReader(new InputStreamReader(
    							openFileInput("datos_sesion.txt")));
    					String texto = fin.readLine();
    					fin.close();

    					memInterna = new JSONObject(texto);
    					if (memInterna.length() < 5 || !memInterna.has("IdVehiculo")) {
    						publishProgress(new JSONObject("{'login': 'login'}"));
    						return false;
    					}

    				} catch (Exception ex) {
    					Log.e("Ficheros", "Error al leer fichero desde memoria interna");
    					publishProgress(new JSONObject("{'login': 'login'}"));
    					return false;
    				}

    					
    				Config config = (Config)getApplicationContext();
    				HttpClient httpClient = new DefaultHttpClient();
    				HttpPut put = new HttpPut(config.getURL()+"/conductor/inicio/verifica_habilitacion.php");
    				put.setHeader("content-type", "application/json");
    				// Both the read and the connect timeouts are 40000 ms, so a stalled server
    				// fails into the catch below after about 40 seconds.
    				put.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000);
    				put.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);
    				
    				
    				JSONObject dato = new JSONObject();
    				dato.put("Clave", "CLAVE_APP_PLACEHOLDER");
    				
    				dato.put("IdConductor", memInterna.getInt("IdConductor"));
    				dato.put("IdVehiculo", memInterna.getInt("IdVehiculo"));
    				final PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    				int verCode = pinfo.versionCode;
    				// Builds the device description from the manufacturer, the model, the release
    				// string and the name of the Build.VERSION_CODES field at index SDK_INT,
    				// joined by single spaces.
    				String celudata = Build.MANUFACTURER +" "+
    				    Build.MODEL +" "+ Build.VERSION.RELEASE +" "+
    				    Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();
    				dato.put("Version", verCode);
    				dato.put("CeluData", celudata);
    				
    				StringEntity entity = new StringEntity(dato.toString());
    				put.setEntity(entity);

    				HttpResponse resp = httpClient.execute(put);
    				String respStr = EntityUtils.toString(resp.getEntity());

    				JSONObject respJSON = new JSONObject(respStr);
    				// On "OK" the message merges the identity from the session file with the
    				// tariffs from the response. If any of these keys is missing, the getter
    				// throws and the outer catch publishes error2 instead.
    				if (respJSON.has("OK")) {

    					JSONObject info = new JSONObject();
    					info.put("IdConductor", memInterna.getInt("IdConductor"));
    					info.put("IdVehiculo", memInterna.getInt("IdVehiculo"));

    					info.put("Apellido", memInterna.getString("Apellido"));
    					info.put("Nombre", memInterna.getString("Nombre"));
    					info.put("Patente", memInterna.getString("Patente"));
    					info.put("NroRegistro", memInterna.getString("NroRegistro"));
    					info.put("IdSesion", memInterna.getInt("IdSesion"));
    					info.put("Bajada", respJSON.getDouble("Bajada"));
    					info.put("Ficha", respJSON.getDouble("Ficha"));
    					info.put("Metros", respJSON.getInt("Metros"));
    					
    					info.put("CostoTiempo", respJSON.getDouble("CostoTiempo"));
    					info.put("CostoMinuto", respJSON.getDouble("CostoMinuto"));
    					info.put("CostoPenalidad", respJSON.getDouble("CostoPenalidad"));
    					info.put("ServiceFee", respJSON.getDouble("ServiceFee"));
    					info.put("CostoMinimo", respJSON.getDouble("CostoMinimo"));
    					
    					publishProgress(info);
    					estado = true;
    					
    				} else if (respJSON.has("error") || respJSON.has("loginno") || respJSON.has("facturacion")) {
    					publishProgress(respJSON);
    					estado = false;
    				} else {
    					publishProgress(new JSONObject("{'error': 'error'}"));
    					estado = false;
    				}

    			} catch (Exception ex) {
    				Log.e("ServicioRest", "Error!", ex);
    				try {
    					publishProgress(new JSONObject("{'error2': 'error2'}"));
    				} catch (JSONException e) {
    				}
    					estado = false;
    			}
              return estado;
          }

          @Override
          protected void onProgressUpdate(JSONObject... values) {
          	// Progress is delivered on the UI thread before onPostExecute, so by then mensaje
          	// holds the message published by doInBackground.
          	mensaje = values[0];
          }

          @Override
          protected void onPreExecute() {

          }

          @Override
          protected void onPostExecute(Boolean result)
          {
            /// Resultado de acceso	  
        	  if(result)
        	  {
                  // Copies the published values into the application-wide Config. A JSONException
                  // stops the copying at the failing key, but the switch to Navegando still
                  // happens.
                  Config config = (Config)getApplicationContext();
                		  try{
                		  config.setIdConductor(mensaje.getInt("IdConductor"));
                		  config.setIdVehiculo(mensaje.getInt("IdVehiculo"));
                		  config.setIdSesion(mensaje.getInt("IdSesion"));
                		  config.setBajada(mensaje.getDouble("Bajada"));
                		  config.setFicha(mensaje.getDouble("Ficha"));
                		  config.setMetros(mensaje.getInt("Metros"));
                		  
                		  config.setApellido(mensaje.getString("Apellido"));
                		  config.setNombre(mensaje.getString("Nombre"));
                		  config.setPatente(mensaje.getString("Patente"));
                		  config.setNroRegistro(mensaje.getString("NroRegistro"));
                		  config.setCostoTiempo(mensaje.getDouble("CostoTiempo"));
                		  config.setIdSesion(mensaje.getInt("IdSesion"));
                		  config.setCostoTiempo(mensaje.getDouble("CostoTiempo"));
                		  config.setCostoMinuto(mensaje.getDouble("CostoMinuto"));
                		  config.setCostoPenalidad(mensaje.getDouble("CostoPenalidad"));
                		  config.setServiceFee(mensaje.getDouble("ServiceFee"));
                		  config.setCostoMinimo(mensaje.getDouble("CostoMinimo"));
                		  }catch(JSONException je){}
                		  

                		  
                // Opens Navegando with the NoDisponible extra and finishes this activity, so Back
                // does not return to the start screen.
                Intent i = new Intent(Inicio.this, Navegando.class);
	    		Bundle b = new Bundle();
	    		b.putString("NoDisponible", "NoDisponible");
	    		i.putExtras(b);
	    		startActivity(i);
	    		finish();        		  

                
        	  }
        	  else
        	  {
                      // The keys are tested in a fixed order: error, error2, loginno, login,
                      // facturacion, terminos. Only the first one present takes effect.
                      if(mensaje.has("error")){
                    	  try {
    						Toast.makeText(Inicio.this,mensaje.getString("error"), Toast.LENGTH_LONG).show();
    					} catch (JSONException e) {
    					}
  	        			finish();
                      }

                      else if(mensaje.has("error2")){
                          Toast.makeText(Inicio.this,getString(R.string.error), Toast.LENGTH_LONG).show();
  	        			finish();
                      }

                      else if(mensaje.has("loginno")){
  	        			Intent intent = new Intent(Inicio.this, Login.class);
  	        			startActivity(intent);
  	        			finish();

                      }

                      else if(mensaje.has("login")){
  	        			Intent intent = new Intent(Inicio.this, Login.class);
  	        			startActivity(intent);
  	        			finish();

                      }
                      
            		  else if(mensaje.has("facturacion")){
  	    		        // The facturacion value is shown as the amount owed. If it cannot be read,
  	    		        // the message shows "$" with nothing after it.
  	    		        String monto = "";
  	    				try {
  	    					monto = mensaje.getString("facturacion");
  	    				} catch (JSONException e) {
  	    					e.printStackTrace();
  	    				}
            			  
  	    				AlertDialog.Builder builder = new AlertDialog.Builder(Inicio.this);
  		    			// The dialog cannot be dismissed with Back. Its only button ends the whole
  		    			// process through System.exit instead of finishing the activity.
  		    			builder.setCancelable(false);
  		    			
  		                builder.setTitle("Alerta de mora temprana");
  		    			builder.setMessage("Usted posee una deuda de $"+monto);
  		    			builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
  		    		          public void onClick(DialogInterface dialog, int id) {
  		    		        	  System.exit(0);
  		    		          }
  		    			});
  		    			builder_noti = builder.create();
  		    			builder_noti.show();
            		  }

                      else if(mensaje.has("terminos")){
      	        			// Reached when the terms file is missing. It opens the terms screen
      	        			// and closes this one.
      	        			Intent intent = new Intent(Inicio.this, Terminos.class);
      	        			startActivity(intent);
      	        			finish();

                          }
        	  }

          }

          @Override
          protected void onCancelled() {}
      }	  
	
}
