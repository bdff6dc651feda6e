/*
 * Turns coordinates into an Address, and free-text addresses into a list of street-level
 * Addresses, by calling the Google geocoding web service over HTTP with Spanish results. Both
 * methods build the query URL, run a GET with 40-second timeouts, parse the JSON reply and map its
 * fields onto android.location.Address objects. remove strips accents from the search text before
 * it is URL-encoded. Reverse lookup returns null on any failure, while forward lookup returns an
 * empty list instead.
 */
package com.alsarix.androidappconductorsono;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MyGeocoder
{
    Context context;

    /**
     * Replaces each accented letter with the character at the same index in ascii, so both strings
     * must stay the same length. For example, "canción" becomes "cancion". Characters not listed
     * are left as they are.
     */
    public static String remove(String entrada) {
        // Cadena de caracteres original a sustituir.
        String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
        // Cadena de caracteres ASCII que reemplazarán los originales.
        String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
        String salida = entrada;
        for (int i=0; i<original.length(); i++) {
            // Reemplazamos los caracteres especiales.
            salida = salida.replace(original.charAt(i), ascii.charAt(i));
        }
        return salida;
    }

    public MyGeocoder(Context context)
    {
        this.context = context;
    }

    /**
     * Reverse geocoding uses only the first result. It returns null when the status is not OK or
     * when any parsing or network step throws.
     */
    public Address ObtenerDireccion(double latitude, double longitude)
    {
        Address address = null;
        try
        {
            StringBuilder url = new StringBuilder("http://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=");
            url.append(latitude).append(',').append(longitude);
            url.append("&language=ES");

            // Enviamos la peticion a Web
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet get = new HttpGet(url.toString());
            get.setHeader("content-type", "application/json");
            get.getParams().setParameter("http.socket.timeout", 40000);
            get.getParams().setParameter("http.connection.timeout", 40000);

            // Ejecuto y Obtengo la respuesta HTTP
            HttpResponse resp = httpClient.execute(get);
            String respStr = EntityUtils.toString(resp.getEntity());
            JSONObject respJSON = new JSONObject(respStr);
            String estado = respJSON.getString("status");
            if (estado.equals("OK"))
            {
                try
                {
                    JSONArray resultado = new JSONArray(respJSON.getString("results"));
                    JSONObject json = resultado.getJSONObject(0);
                    address = new Address(Locale.getDefault());
                    address.setAddressLine(0, json.getString("formatted_address").split(", ")[0]);
                    JSONArray datos = json.getJSONArray("address_components");
                    String localidad = "";
                    for(int i=0;i<datos.length();i++)
                    {
                        JSONObject info = datos.getJSONObject(i);
                        // types is read as the JSON array's text, so contains matches any type
                        // name that includes locality, such as sublocality. When several
                        // components match, the last one wins; if none does, the locality stays an
                        // empty string.
                        String tipos = info.getString("types");
                        if(tipos.contains("locality")){
                            localidad = info.getString("long_name");
                        }
                    }
                    address.setLatitude(latitude);
                    address.setLongitude(longitude);
                    address.setLocality(localidad);
                }
                catch(Exception ex)
                {
                    Log.e("JSONObjectMyGeocoder", "Error!", ex);
                    address = null;
                }
            }
        }
        catch(Exception ex)
        {
            Log.e("ServicioRestMyGeocoder", "Error!", ex);
            address = null;
        }
        return address;
    }

    /**
     * Forward geocoding never returns null: an encoding failure, a non-OK status or any exception
     * all give an empty list.
     */
    public List<Address> ObtenerLatLng(String direccion)
    {
        List<Address> direcciones;
        try
        {
            StringBuilder url = new StringBuilder("http://maps.googleapis.com/maps/api/geocode/json?sensor=false");
            url.append("&language=ES");
            try {
                url.append("&address=").append(URLEncoder.encode(remove(direccion), "ISO-8859-1"));
            } catch(UnsupportedEncodingException ex){
                direcciones = new ArrayList<Address>();
                return direcciones;
            }

            // Enviamos la peticion a Web
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet get = new HttpGet(url.toString());
            get.setHeader("content-type", "application/json");
            get.getParams().setParameter("http.socket.timeout", 40000);
            get.getParams().setParameter("http.connection.timeout", 40000);

            // Ejecuto y Obtengo la respuesta HTTP
            HttpResponse resp = httpClient.execute(get);
            String respStr = EntityUtils.toString(resp.getEntity());
            JSONObject respJSON = new JSONObject(respStr);
            String estado = respJSON.getString("status");
            if (estado.equals("OK"))
            {
                try
                {
                    JSONArray resultado = new JSONArray(respJSON.getString("results"));
                    direcciones = new ArrayList<Address>(resultado.length());
                    // Every result is parsed, but only those whose types text contains
                    // street_address are kept. The list can therefore be shorter than the results
                    // array, or empty.
                    for(int i=0;i<resultado.length();i++)
                    {
                        JSONObject json = resultado.getJSONObject(i);
                        Address dire = new Address(Locale.getDefault());
                        //latitude
                        dire.setLatitude(json.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
                        dire.setLongitude(json.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
                        dire.setAddressLine(0, json.getString("formatted_address"));
                        // Locality is the second comma-separated piece of formatted_address. A
                        // result with no comma throws here, and the catch below then replaces
                        // everything collected so far with an empty list.
                        dire.setLocality(json.getString("formatted_address").split(", ")[1]);

                        String tipo = json.getString("types");
                        if(tipo.contains("street_address")){
                            direcciones.add(dire);
                        }
                    }
                }
                catch(Exception ex)
                {
                    Log.e("JSONObjectMyGeocoder", "Error!", ex);
                    direcciones = new ArrayList<Address>();
                }
            }
            else
            {
                direcciones = new ArrayList<Address>();
            }
        }
        catch(Exception ex)
        {
            Log.e("ServicioRestMyGeocoder", "Error!", ex);
            direcciones = new ArrayList<Address>();
        }
        return direcciones;
    }
}
