// Stand-in for Google Play services' AutocompletePredictionBuffer: the predictions of one query and
// its Status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class AutocompletePredictionBuffer {

    private final Status estado;
    private final List<AutocompletePrediction> predicciones;

    AutocompletePredictionBuffer(Status estado, List<AutocompletePrediction> predicciones) {
        this.estado = estado;
        this.predicciones = new ArrayList<AutocompletePrediction>(predicciones);
    }

    public Status getStatus() {
        return estado;
    }

    public int getCount() {
        return predicciones.size();
    }

    public AutocompletePrediction get(int posicion) {
        return predicciones.get(posicion);
    }

    /** After release the buffer is empty. */
    public void release() {
        predicciones.clear();
    }
}
