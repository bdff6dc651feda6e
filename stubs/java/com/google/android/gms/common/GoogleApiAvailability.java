// Stand-in for Google Play services' GoogleApiAvailability: Play services are present, so the check
// answers SUCCESS; there is nothing to install, so no error can be resolved by the user.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCIA = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCIA;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int codigo) {
        return false;
    }

    /** A plain dialog that tells the code (only reached if an error were resolvable). */
    public Dialog getErrorDialog(Activity activity, int codigo, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: error " + codigo)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
