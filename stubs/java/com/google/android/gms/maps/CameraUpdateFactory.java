// Stand-in for Google Play services' CameraUpdateFactory: the two camera updates the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition posicion) {
        return new CameraUpdate(posicion, null, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds limites, int relleno) {
        return new CameraUpdate(null, limites, relleno);
    }
}
