/*
 * Stand-in for the map renderer com.sybevo.polaris2.maps, which no registry serves: it keeps what
 * the app sets (markers, camera, map type, listeners) so that a run can read it back, and draws
 * nothing.
 */
package com.sybevo.polaris2.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
