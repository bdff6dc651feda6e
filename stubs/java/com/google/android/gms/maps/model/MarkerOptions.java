// Stand-in for Google Play services' MarkerOptions: collects the position, title, snippet and icon
// that GoogleMap.addMarker gives to the new Marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng posicion;
    String titulo;
    String snippet;
    BitmapDescriptor icono;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng posicion) {
        this.posicion = posicion;
        return this;
    }

    public MarkerOptions title(String titulo) {
        this.titulo = titulo;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icono) {
        this.icono = icono;
        return this;
    }
}
