/*
 * Holds two permission names as string constants so code can use them without repeating the
 * literals.
 */
package com.alsarix.androidappconductorsono;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mototaxi.conductor.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.mototaxi.conductor.permission.MAPS_RECEIVE";
    }
}
