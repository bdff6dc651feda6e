// Stand-in for Google Play services' Marker: a marker that GoogleMap keeps in its list until remove();
// it draws nothing. Its getters let a run read back where it is and how it was made.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mapa;
    private LatLng posicion;
    private final String titulo;
    private final String snippet;
    private final BitmapDescriptor icono;

    /** Made by GoogleMap.addMarker: the list is the map's list of markers, which holds this one. */
    public Marker(MarkerOptions opciones, List<Marker> mapa) {
        this.mapa = mapa;
        this.posicion = opciones.posicion;
        this.titulo = opciones.titulo;
        this.snippet = opciones.snippet;
        this.icono = opciones.icono;
    }

    public LatLng getPosition() {
        return posicion;
    }

    public void setPosition(LatLng posicion) {
        this.posicion = posicion;
    }

    public void remove() {
        mapa.remove(this);
    }

    public String getTitle() {
        return titulo;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Read-back only (the real Marker has no getter for its icon). */
    public BitmapDescriptor getIcon() {
        return icono;
    }

    @Override
    public String toString() {
        return "Marker{position=" + posicion + ", title=" + titulo + ", snippet=" + snippet + ", icon=" + icono + "}";
    }
}
