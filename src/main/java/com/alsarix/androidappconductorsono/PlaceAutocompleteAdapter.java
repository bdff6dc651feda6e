package com.alsarix.androidappconductorsono;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Adapter of the origin and destination fields. Its filter asks Google Places for the predictions
 * of the typed text, and each row shows the full text of one prediction.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> {

    private static final String TAG = "PlaceAutocomplete";

    // Predicciones que muestra la lista, reemplazadas en cada filtrado.
    private List<AutocompletePrediction> mResultList = new ArrayList<AutocompletePrediction>();

    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;
    private AutocompleteFilter mPlaceFilter;

    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient,
                                    LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // La fila muestra la dirección completa de la predicción.
        TextView texto = (TextView) row.findViewById(android.R.id.text1);
        texto.setText(getItem(position).getFullText(null));
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's background thread, so the query can wait for its answer.
                FilterResults results = new FilterResults();
                if (constraint != null) {
                    List<AutocompletePrediction> predicciones = getAutocomplete(constraint);
                    if (predicciones != null) {
                        results.values = predicciones;
                        results.count = predicciones.size();
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    mResultList = (List<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    // Sin resultados la lista queda vacía.
                    mResultList = new ArrayList<AutocompletePrediction>();
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The chosen prediction replaces the typed text with its full text.
                if (resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                }
                return super.convertResultToString(resultValue);
            }
        };
    }

    /**
     * Asks the Places Geo Data API for the predictions of the text and copies them out of the
     * buffer. Returns null when the query fails or takes more than 60 seconds.
     */
    private List<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        PendingResult<AutocompletePredictionBuffer> results =
                Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
                        mBounds, mPlaceFilter);

        AutocompletePredictionBuffer autocompletePredictions = results.await(60, TimeUnit.SECONDS);

        final Status status = autocompletePredictions.getStatus();
        if (!status.isSuccess()) {
            Log.e(TAG, "Error getting autocomplete prediction API call: " + status.toString());
            autocompletePredictions.release();
            return null;
        }

        List<AutocompletePrediction> predicciones =
                new ArrayList<AutocompletePrediction>(autocompletePredictions.getCount());
        for (int i = 0; i < autocompletePredictions.getCount(); i++) {
            predicciones.add(autocompletePredictions.get(i));
        }
        // El buffer se libera una vez copiadas las predicciones.
        autocompletePredictions.release();
        return predicciones;
    }
}
