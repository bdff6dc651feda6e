// Stand-in for Google Play services' PlaceBuffer: the place found for a place id and the Status of the
// lookup (failed when the id gave no place).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class PlaceBuffer {

    private final Status estado;
    private final List<Place> lugares;

    PlaceBuffer(Status estado, List<Place> lugares) {
        this.estado = estado;
        this.lugares = new ArrayList<Place>(lugares);
    }

    public Status getStatus() {
        return estado;
    }

    public Place get(int posicion) {
        return lugares.get(posicion);
    }

    /** After release the buffer is empty. */
    public void release() {
        lugares.clear();
    }
}
