// Stand-in for Google Play services' PolylineOptions: the points, width and colour of a line; the
// GoogleMap stand-in keeps the options it is given, and the getters let a run read them back.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> puntos = new ArrayList<LatLng>();
    private float ancho = 10.0f;
    private int color = 0xff000000;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng punto) {
        puntos.add(punto);
        return this;
    }

    public PolylineOptions width(float ancho) {
        this.ancho = ancho;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(puntos);
    }

    public float getWidth() {
        return ancho;
    }

    public int getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "PolylineOptions{points=" + puntos + ", width=" + ancho + ", color=0x" + Integer.toHexString(color) + "}";
    }
}
