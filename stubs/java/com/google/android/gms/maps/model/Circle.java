// Stand-in for Google Play services' Circle: a circle that GoogleMap keeps in its list until remove();
// it draws nothing. Its getters let a run read back how it was made.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> mapa;
    private final CircleOptions opciones;

    /** Made by GoogleMap.addCircle: the list is the map's list of circles, which holds this one. */
    public Circle(CircleOptions opciones, List<Circle> mapa) {
        this.mapa = mapa;
        this.opciones = opciones;
    }

    public void remove() {
        mapa.remove(this);
    }

    public LatLng getCenter() {
        return opciones.centro;
    }

    public double getRadius() {
        return opciones.radio;
    }

    public int getStrokeColor() {
        return opciones.colorBorde;
    }

    public int getFillColor() {
        return opciones.colorRelleno;
    }

    public float getStrokeWidth() {
        return opciones.anchoBorde;
    }

    @Override
    public String toString() {
        return "Circle{center=" + opciones.centro + ", radius=" + opciones.radio + "}";
    }
}
