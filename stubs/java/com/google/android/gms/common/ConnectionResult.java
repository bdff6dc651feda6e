// Stand-in for Google Play services' ConnectionResult: the result code of a connection to Play
// services (SUCCESS here, as Play services are taken to be present).
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int codigo;

    public ConnectionResult(int codigo) {
        this.codigo = codigo;
    }

    public int getErrorCode() {
        return codigo;
    }
}
