/*
 * Stand-in for the Maps SDK's CameraUpdateFactory (com.google.android.gms:play-services-maps): moves to a point at
 * a zoom, or to the centre of bounds (the zoom that fits them on a 256 px world tile per zoom step, as Web
 * Mercator maps do).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(from -> new CameraPosition(latLng, zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(from -> {
            double lonSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
            // Latitude is scaled linearly, not by Mercator as in the Maps SDK. Bounds across the
            // antimeridian give a negative span that clamps to 1e-9, which zooms far in.
            double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-9);
            double zoomX = Math.log(Math.max(width - 2 * padding, 1) * 360.0 / (256 * lonSpan)) / Math.log(2);
            double zoomY = Math.log(Math.max(height - 2 * padding, 1) * 180.0 / (256 * latSpan)) / Math.log(2);
            return new CameraPosition(bounds.getCenter(), (float) Math.min(zoomX, zoomY), from.tilt, from.bearing);
        });
    }
}
