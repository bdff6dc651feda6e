/*
 * Holds a single message text that is fixed at construction.
 */
package com.alsarix.androidappconductorsono;

public class ClaseMensaje {
    private String texto;

    public ClaseMensaje(String t) {
        this.texto = t;
    }

    public String getTexto() {
        return texto;
    }
}
