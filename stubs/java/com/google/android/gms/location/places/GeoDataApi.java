// Stand-in for Google Play services' GeoDataApi: predictions and place details made from the address
// list of the replacement server, asked through its Google geocoding endpoint (GeocodingService).
// Work runs on a background thread; results come as a PendingResult.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class GeoDataApi {

    GeoDataApi() {
    }

    /**
     * The addresses that the server's geocoding gives for the text, in its order. The bounds only bias
     * the real service's ranking and the filter is always null in the app: both are not used.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, final String consulta, LatLngBounds limites, AutocompleteFilter filtro) {
        return new BackgroundPendingResult<AutocompletePredictionBuffer>(
                new Callable<AutocompletePredictionBuffer>() {
                    @Override
                    public AutocompletePredictionBuffer call() throws Exception {
                        List<AutocompletePrediction> predicciones = new ArrayList<AutocompletePrediction>();
                        for (JSONObject resultado : GeocodingService.buscar(consulta)) {
                            predicciones.add(new AutocompletePrediction(resultado.getString("formatted_address")));
                        }
                        return new AutocompletePredictionBuffer(GeocodingService.EXITO, predicciones);
                    }
                },
                new BackgroundPendingResult.Fallo<AutocompletePredictionBuffer>() {
                    @Override
                    public AutocompletePredictionBuffer resultado(Status estado) {
                        return new AutocompletePredictionBuffer(estado, Collections.<AutocompletePrediction>emptyList());
                    }
                });
    }

    /**
     * The place whose formatted address is the id. The server matches streets, so the whole address
     * is asked first and then its street part; the result with the same formatted address is the
     * place. None: a failed Status (code 9011, NOT_FOUND in Places) and an empty buffer.
     */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String placeId) {
        return new BackgroundPendingResult<PlaceBuffer>(
                new Callable<PlaceBuffer>() {
                    @Override
                    public PlaceBuffer call() throws Exception {
                        JSONObject lugar = buscarDireccion(placeId, placeId);
                        if (lugar == null && placeId.contains(", ")) {
                            lugar = buscarDireccion(placeId.split(", ")[0], placeId);
                        }
                        if (lugar == null) {
                            return new PlaceBuffer(new Status(9011, "NOT_FOUND " + placeId),
                                    Collections.<Place>emptyList());
                        }
                        JSONObject pos = lugar.getJSONObject("geometry").getJSONObject("location");
                        Place place = new Place(placeId.split(", ")[0],
                                new LatLng(pos.getDouble("lat"), pos.getDouble("lng")));
                        return new PlaceBuffer(GeocodingService.EXITO, Collections.singletonList(place));
                    }
                },
                new BackgroundPendingResult.Fallo<PlaceBuffer>() {
                    @Override
                    public PlaceBuffer resultado(Status estado) {
                        return new PlaceBuffer(estado, Collections.<Place>emptyList());
                    }
                });
    }

    private static JSONObject buscarDireccion(String texto, String direccion) throws Exception {
        for (JSONObject resultado : GeocodingService.buscar(texto)) {
            if (direccion.equals(resultado.getString("formatted_address"))) {
                return resultado;
            }
        }
        return null;
    }
}
