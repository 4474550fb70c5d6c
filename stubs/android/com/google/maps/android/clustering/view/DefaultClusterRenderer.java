/*
 * Stand-in for android-maps-utils' DefaultClusterRenderer (com.google.maps.android:android-maps-utils), which
 * draws through the Maps SDK: one marker per cluster on the GoogleMap stand-in, a single item's marker set up by
 * onBeforeClusterItemRendered.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> clusters = new HashMap<>();
    private final Map<T, Marker> itemMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected void onBeforeClusterItemRendered(@NonNull T item, @NonNull MarkerOptions markerOptions) {
    }

    public Marker getMarker(T item) {
        return itemMarkers.get(item);
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusters.get(marker);
    }

    /**
     * Replaces the markers of the previous clustering by one marker per cluster.
     */
    public void render(List<? extends Cluster<T>> newClusters) {
        // Clears the whole map, unlike the library's renderer, which removes only the markers it
        // placed itself.
        map.clear();
        clusters.clear();
        itemMarkers.clear();
        for (Cluster<T> cluster : newClusters) {
            MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
            // Only one-item clusters become item markers here; the library draws clusters smaller
            // than its minimum size, four by default, as separate items.
            if (cluster.getSize() == 1) {
                T item = cluster.getItems().iterator().next();
                options.title(item.getTitle());
                onBeforeClusterItemRendered(item, options);
            } else {
                options.title(String.valueOf(cluster.getSize()));
            }
            Marker marker = map.addMarker(options);
            clusters.put(marker, cluster);
            if (cluster.getSize() == 1) {
                itemMarkers.put(cluster.getItems().iterator().next(), marker);
            }
        }
    }
}
