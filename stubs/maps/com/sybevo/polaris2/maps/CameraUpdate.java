/*
 * Stand-in for the map renderer com.sybevo.polaris2.maps, which no registry serves: it keeps what
 * the app sets (markers, camera, map type, listeners) so that a run can read it back, and draws
 * nothing.
 */
package com.sybevo.polaris2.maps;

import com.sybevo.polaris2.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
