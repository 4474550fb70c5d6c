/*
 * Stand-in for android-maps-utils' ClusterManager (com.google.maps.android:android-maps-utils), whose real
 * renderer draws through the Maps SDK and so needs Google Play services. It keeps the items, groups the items
 * that stand at the same place into one cluster, has the renderer put one marker per cluster on the map, and
 * hands a tapped marker on as a click on its item or its cluster.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener {

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public DefaultClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    public void clearItems() {
        items.clear();
    }

    public boolean addItems(Collection<T> newItems) {
        return newItems != null && items.addAll(newItems);
    }

    /**
     * Groups and renders synchronously, where the library does both on background tasks. Items
     * share a cluster only when their positions are equal, while the library groups them by screen
     * distance at the current zoom.
     */
    public void cluster() {
        Map<LatLng, StaticCluster<T>> clusters = new LinkedHashMap<>();
        for (T item : items) {
            StaticCluster<T> cluster = clusters.get(item.getPosition());
            if (cluster == null) {
                cluster = new StaticCluster<>(item.getPosition());
                clusters.put(item.getPosition(), cluster);
            }
            cluster.add(item);
        }
        renderer.render(new ArrayList<>(clusters.values()));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster == null) {
            return false;
        }
        if (cluster.getSize() == 1) {
            return clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(cluster.getItems().iterator().next());
        }
        return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }
}
