/*
 * Stand-in for the map renderer com.google.android.gms.maps (play-services-maps), which no registry
 * here serves: it keeps what the app sets (markers, camera, map type, listeners) so that a run can
 * read it back, and draws nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** Hue of a default marker, 0 to 360. */
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
