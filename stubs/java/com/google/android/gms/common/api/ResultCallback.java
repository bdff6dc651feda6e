// Stand-in for Google Play services' ResultCallback: receives the result of a PendingResult on the
// thread that set it (the main thread in the app).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
