// Stand-in for Google Play services' BitmapDescriptor: no bitmap, only what the icon was made from
// (a drawable resource id, or the hue of the default marker), so a run can read it back.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    /** The drawable of fromResource, 0 for a default marker. */
    public final int resourceId;
    /** The hue of defaultMarker, NaN for a resource icon. */
    public final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    @Override
    public String toString() {
        return resourceId != 0 ? "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}"
                : "BitmapDescriptor{hue=" + hue + "}";
    }
}
