/*
 * Stand-in for the Maps SDK's BitmapDescriptor (com.google.android.gms:play-services-maps): a marker icon, here
 * the default pin in a hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /**
     * The Maps SDK's BitmapDescriptor has no getHue.
     */
    public float getHue() {
        return hue;
    }
}
