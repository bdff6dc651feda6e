// Stand-in for Google Play services' Status: the outcome of a Play services call (code 0 or below is
// success).
package com.google.android.gms.common.api;

public final class Status {

    private final int codigo;
    private final String mensaje;

    public Status(int codigo, String mensaje) {
        this.codigo = codigo;
        this.mensaje = mensaje;
    }

    public boolean isSuccess() {
        return codigo <= 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + codigo + ", message=" + mensaje + "}";
    }
}
