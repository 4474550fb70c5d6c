/*
 * Stand-in for the Maps SDK's SupportMapFragment (com.google.android.gms:play-services-maps): Google's map is a
 * renderer that needs Google Play services, which Robolectric hasn't. The fragment shows a plain empty view and
 * hands its map (the GoogleMap stand-in) to getMapAsync's callback once its view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.post(() -> {
            for (OnMapReadyCallback callback : new ArrayList<>(waiting)) {
                callback.onMapReady(map);
            }
            waiting.clear();
        });
    }

    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        if (getView() != null && getView().isAttachedToWindow()) {
            getView().post(() -> callback.onMapReady(map));
        } else {
            waiting.add(callback);
        }
    }

    /**
     * The map shown here, as the user's taps reach it.
     */
    public GoogleMap getMap() {
        return map;
    }
}
