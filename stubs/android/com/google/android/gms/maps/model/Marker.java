/*
 * Stand-in for the Maps SDK's Marker (com.google.android.gms:play-services-maps): a pin on the GoogleMap stand-in
 * with its position, title and icon.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;

    /**
     * Public here; the Maps SDK makes markers only through addMarker.
     */
    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
