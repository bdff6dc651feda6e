// Stand-in for Google Play services' CircleOptions: collects what GoogleMap.addCircle gives to the new
// Circle.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng centro;
    double radio;
    /**
     * Stroke colour and width start at 0 here, whereas Play services starts them at black and 10.
     */
    int colorBorde;
    int colorRelleno;
    float anchoBorde;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng centro) {
        this.centro = centro;
        return this;
    }

    public CircleOptions radius(double radio) {
        this.radio = radio;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.colorBorde = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.colorRelleno = color;
        return this;
    }

    public CircleOptions strokeWidth(float ancho) {
        this.anchoBorde = ancho;
        return this;
    }
}
