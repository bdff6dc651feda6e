// Stand-in for Google Play services' AutocompletePrediction: one address of the replacement server's
// list that matches the typed text. The place id is its formatted address; the primary text is the
// part before the first ", " (street and number) and the full text is the whole address.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {

    private final String direccion;

    AutocompletePrediction(String direccion) {
        this.direccion = direccion;
    }

    public String getPlaceId() {
        return direccion;
    }

    /** The style is not applied: the text comes back plain. */
    public CharSequence getPrimaryText(CharacterStyle estilo) {
        return direccion.split(", ")[0];
    }

    /** The style is not applied: the text comes back plain. */
    public CharSequence getFullText(CharacterStyle estilo) {
        return direccion;
    }

    @Override
    public String toString() {
        return direccion;
    }
}
