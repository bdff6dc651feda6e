// Stand-in for Google Play services' Place: an address of the replacement server's list. Its name is
// the street and number (the part of the formatted address before the first ", "), as Places names
// an address, and its LatLng is the geocoded one.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    private final String nombre;
    private final LatLng posicion;

    Place(String nombre, LatLng posicion) {
        this.nombre = nombre;
        this.posicion = posicion;
    }

    public CharSequence getName() {
        return nombre;
    }

    public LatLng getLatLng() {
        return posicion;
    }

    @Override
    public String toString() {
        return "Place{name=" + nombre + ", latLng=" + posicion + "}";
    }
}
