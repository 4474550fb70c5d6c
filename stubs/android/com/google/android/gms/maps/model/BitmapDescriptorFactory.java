/*
 * Stand-in for the Maps SDK's BitmapDescriptorFactory (com.google.android.gms:play-services-maps): default pins in
 * a hue (the real factory needs Google Play services to make them).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0.0f;
    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
