// Part of the Places stand-in (not a Google class): a PendingResult whose work runs on a background
// thread; callbacks are posted to the Looper of the thread that set them, as Play services does.
package com.google.android.gms.location.places;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class BackgroundPendingResult<R> extends PendingResult<R> {

    /** Makes the result that carries a failed Status. */
    interface Fallo<R> {
        R resultado(Status estado);
    }

    private static final String TAG = "PlacesStandIn";

    private static final ExecutorService HILOS = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread hilo = new Thread(r, "places-stand-in");
            hilo.setDaemon(true);
            return hilo;
        }
    });

    private final Fallo<R> fallo;
    private final Future<?> tarea;
    private R resultado;
    private ResultCallback<? super R> callback;
    private Handler handler;

    BackgroundPendingResult(final Callable<R> trabajo, Fallo<R> fallo) {
        this.fallo = fallo;
        this.tarea = HILOS.submit(new Runnable() {
            @Override
            public void run() {
                R r;
                try {
                    r = trabajo.call();
                } catch (Exception ex) {
                    Log.e(TAG, "Error!", ex);
                    r = BackgroundPendingResult.this.fallo.resultado(new Status(8, "INTERNAL_ERROR " + ex));
                }
                terminar(r);
            }
        });
    }

    private synchronized void terminar(R r) {
        resultado = r;
        entregar();
    }

    private synchronized void entregar() {
        if (resultado == null || callback == null) {
            return;
        }
        final ResultCallback<? super R> cb = callback;
        final R r = resultado;
        callback = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cb.onResult(r);
            }
        });
    }

    /**
     * Blocks whatever thread calls it, the main thread included, whereas Play services throws
     * IllegalStateException for a timed await on the UI thread.
     */
    @Override
    public R await(long tiempo, TimeUnit unidad) {
        try {
            tarea.get(tiempo, unidad);
        } catch (TimeoutException ex) {
            return fallo.resultado(new Status(15, "TIMEOUT"));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return fallo.resultado(new Status(14, "INTERRUPTED"));
        } catch (ExecutionException ex) {
            return fallo.resultado(new Status(8, "INTERNAL_ERROR " + ex.getCause()));
        }
        synchronized (this) {
            return resultado;
        }
    }

    @Override
    public synchronized void setResultCallback(ResultCallback<? super R> cb) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new Handler(looper);
        callback = cb;
        entregar();
    }
}
