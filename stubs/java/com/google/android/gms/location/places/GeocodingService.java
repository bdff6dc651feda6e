// Part of the Places stand-in (not a Google class): asks the replacement server's Google geocoding
// endpoint for an address text and returns its results.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

final class GeocodingService {

    static final Status EXITO = new Status(0, "SUCCESS");

    private static final String URL_GEOCODIFICACION = "http://maps.googleapis.com/maps/api/geocode/json?address=";

    private GeocodingService() {
    }

    /**
     * The results for the text: empty for ZERO_RESULTS, IOException for any other non-OK status.
     * Accents are stripped and the text is sent percent-encoded in ISO-8859-1, as the server expects.
     */
    static List<JSONObject> buscar(String texto) throws Exception {
        // Unlike Google's geocoding service, which takes the address percent-encoded in UTF-8 with
        // its accents, this stub sends it without marks (NFD splits "é" into "e" plus a mark that
        // \p{M} removes) and encodes it in ISO-8859-1.
        String sinAcentos = Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        URL url = new URL(URL_GEOCODIFICACION + URLEncoder.encode(sinAcentos, "ISO-8859-1"));
        HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
        try {
            conexion.setConnectTimeout(20000);
            conexion.setReadTimeout(20000);
            JSONObject respuesta = new JSONObject(leer(conexion));
            String estado = respuesta.optString("status");
            List<JSONObject> resultados = new ArrayList<JSONObject>();
            if ("ZERO_RESULTS".equals(estado)) {
                return resultados;
            }
            if (!"OK".equals(estado)) {
                throw new IOException("geocoding status " + estado);
            }
            JSONArray lista = respuesta.getJSONArray("results");
            for (int i = 0; i < lista.length(); i++) {
                resultados.add(lista.getJSONObject(i));
            }
            return resultados;
        } finally {
            conexion.disconnect();
        }
    }

    private static String leer(HttpURLConnection conexion) throws IOException {
        String charset = "UTF-8";
        String tipo = conexion.getContentType();
        if (tipo != null && tipo.toLowerCase().contains("charset=")) {
            charset = tipo.substring(tipo.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
        }
        InputStream entrada = conexion.getInputStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] bloque = new byte[4096];
            int n;
            while ((n = entrada.read(bloque)) != -1) {
                bytes.write(bloque, 0, n);
            }
            return new String(bytes.toByteArray(), charset);
        } finally {
            entrada.close();
        }
    }
}
