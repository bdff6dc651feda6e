// Stand-in for Google Play services' AutocompleteFilter: the app passes none (null), so the stand-in
// offers no filter settings.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
