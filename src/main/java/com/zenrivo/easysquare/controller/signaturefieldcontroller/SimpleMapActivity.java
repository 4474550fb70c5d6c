/*
 * Reads a latitude and a longitude from the starting intent as float extras. Once the map
 * fragment's map is ready, it drops a marker at that point and centres the camera on it.
 */
package com.zenrivo.easysquare.controller.signaturefieldcontroller;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenrivo.easysquare.R;

/**
 * Shows the place where a signature was made (extras "lat", "lon") as a pin on a map.
 */
public class SimpleMapActivity extends AppCompatActivity {

    /**
     * The zoom level passed to CameraUpdateFactory.newLatLngZoom.
     */
    private static final float ZOOM = 15f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_map);
        // Missing extras default to 0, so the pin then lands at latitude 0, longitude 0.
        LatLng position = new LatLng(getIntent().getFloatExtra("lat", 0f), getIntent().getFloatExtra("lon", 0f));
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.simple_map);
        // If the layout has no such fragment, nothing is drawn and no error is raised.
        if (mapFragment != null) {
            mapFragment.getMapAsync(map -> {
                map.addMarker(new MarkerOptions().position(position));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM));
            });
        }
    }
}
