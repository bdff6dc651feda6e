// Stand-in for Google Play services' GoogleMap: keeps what the app adds (markers, circles, polylines)
// and where it sends the camera, so a run can read it back; draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> marcadores = new ArrayList<Marker>();
    private final List<Circle> circulos = new ArrayList<Circle>();
    private final List<PolylineOptions> lineas = new ArrayList<PolylineOptions>();
    private final UiSettings ajustes = new UiSettings();
    private boolean miUbicacion;
    private CameraPosition camara = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private LatLngBounds limitesCamara;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return ajustes;
    }

    /** Nothing is drawn, so the padding changes nothing. */
    public void setPadding(int izquierda, int arriba, int derecha, int abajo) {
    }

    public void setMyLocationEnabled(boolean habilitado) {
        miUbicacion = habilitado;
    }

    public Marker addMarker(MarkerOptions opciones) {
        Marker marcador = new Marker(opciones, marcadores);
        marcadores.add(marcador);
        return marcador;
    }

    public Circle addCircle(CircleOptions opciones) {
        Circle circulo = new Circle(opciones, circulos);
        circulos.add(circulo);
        return circulo;
    }

    /** The app ignores the result, so nothing is returned; the options are kept as given. */
    public void addPolyline(PolylineOptions opciones) {
        lineas.add(opciones);
    }

    /**
     * Moves the camera at once. A box moves the target to the box's centre and keeps zoom and
     * bearing (there is no view size to fit the box into); getCameraBounds() tells the box.
     */
    public void animateCamera(CameraUpdate actualizacion) {
        if (actualizacion.posicion != null) {
            camara = actualizacion.posicion;
            limitesCamara = null;
        } else {
            LatLngBounds b = actualizacion.limites;
            LatLng centro = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                    (b.southwest.longitude + b.northeast.longitude) / 2);
            camara = new CameraPosition.Builder().target(centro).zoom(camara.zoom).bearing(camara.bearing).build();
            limitesCamara = b;
        }
    }

    // Lectura desde una prueba (read-back only).

    /** The markers on the map, in the order they were added; a removed one is gone. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(marcadores);
    }

    /** The circles on the map, in the order they were added; a removed one is gone. */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circulos);
    }

    /** The polylines added, in order. */
    public List<PolylineOptions> getPolylines() {
        return Collections.unmodifiableList(lineas);
    }

    /** Where the last camera update sent the camera (target 0,0 zoom 0 before any). */
    public CameraPosition getCameraPosition() {
        return camara;
    }

    /** The box of the last camera update when it was a newLatLngBounds, else null. */
    public LatLngBounds getCameraBounds() {
        return limitesCamara;
    }

    public boolean isMyLocationEnabled() {
        return miUbicacion;
    }
}
