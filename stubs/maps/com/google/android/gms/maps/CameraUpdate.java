/*
 * Stand-in for the map renderer com.google.android.gms.maps (play-services-maps), which no registry
 * here serves: it keeps what the app sets (markers, camera, map type, listeners) so that a run can
 * read it back, and draws nothing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
