// Stand-in for Google Play services' CameraUpdate: where CameraUpdateFactory says the camera should
// go (a camera position, or a box with its padding), for the GoogleMap stand-in to keep.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final CameraPosition posicion;
    final LatLngBounds limites;
    final int relleno;

    CameraUpdate(CameraPosition posicion, LatLngBounds limites, int relleno) {
        this.posicion = posicion;
        this.limites = limites;
        this.relleno = relleno;
    }
}
