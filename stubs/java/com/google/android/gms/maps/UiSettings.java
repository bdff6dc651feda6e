// Stand-in for Google Play services' UiSettings: keeps the two switches the app sets (there are no
// buttons to show); the is... getters read them back.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoom = true;
    private boolean miUbicacion = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean habilitado) {
        zoom = habilitado;
    }

    public void setMyLocationButtonEnabled(boolean habilitado) {
        miUbicacion = habilitado;
    }

    public boolean isZoomControlsEnabled() {
        return zoom;
    }

    public boolean isMyLocationButtonEnabled() {
        return miUbicacion;
    }
}
