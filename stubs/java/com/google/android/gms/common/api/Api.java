// Stand-in for Google Play services' Api: names an API that a GoogleApiClient is built with
// (Places.GEO_DATA_API).
package com.google.android.gms.common.api;

public final class Api {

    private final String nombre;

    public Api(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
