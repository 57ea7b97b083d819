/*
 * Stand-in for the map renderer com.sybevo.polaris2.maps, which no registry serves: it keeps what
 * the app sets (markers, camera, map type, listeners) so that a run can read it back, and draws
 * nothing.
 */
package com.sybevo.polaris2.maps;

import com.sybevo.polaris2.maps.model.LatLng;
import com.sybevo.polaris2.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }

    /** Centres on the bounds; with nothing drawn, the padding has no effect. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter(), null);
    }
}
