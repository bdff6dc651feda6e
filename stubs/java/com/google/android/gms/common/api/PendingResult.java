// Stand-in for Google Play services' PendingResult: a result still being made, to be awaited on a
// background thread or delivered to a ResultCallback.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R> {

    /** Blocks until the result is ready or the time is up (then the result has a failed Status). */
    public abstract R await(long tiempo, TimeUnit unidad);

    /** Delivers the result, once ready, through the Looper of the calling thread. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
