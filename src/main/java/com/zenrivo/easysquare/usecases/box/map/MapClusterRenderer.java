/*
 * Extends the clustering library's default renderer only to choose the colour of single form pins.
 * Clusters are drawn as the default renderer draws them.
 */
package com.zenrivo.easysquare.usecases.box.map;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws the form pins: the selected form's pin azure, the others red. In full screen no pin is
 * marked as selected.
 */
public class MapClusterRenderer extends DefaultClusterRenderer<FormPin> {

    private final boolean isFullScreen;

    public MapClusterRenderer(Context context, GoogleMap map, ClusterManager<FormPin> clusterManager, boolean isFullScreen) {
        super(context, map, clusterManager);
        this.isFullScreen = isFullScreen;
    }

    @Override
    protected void onBeforeClusterItemRendered(@NonNull FormPin item, @NonNull MarkerOptions markerOptions) {
        // Calls super first, so its defaults are applied before the icon chosen here replaces any
        // icon they set.
        super.onBeforeClusterItemRendered(item, markerOptions);
        // For example, a selected pin is azure on the embedded map, but in full screen it is red
        // like every other pin.
        boolean marked = item.isSelected() && !isFullScreen;
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(marked ? BitmapDescriptorFactory.HUE_AZURE : BitmapDescriptorFactory.HUE_RED));
    }
}
