/*
 * One shared instance registers itself as the listener for every enabled provider once a location
 * permission is granted, and it records the newest fix in lastLocation. Callbacks arrive on the
 * main looper. onLocationChanged copies both listener lists under the lock, calls the listeners
 * outside it, and empties the one-time list each time. createLocationInformationForRequest reads
 * lastLocation for request headers, so stopLocation ends the updates but keeps the last fix.
 */
package com.zenrivo.easysquare.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.service.EsqService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * The device location, while a screen is in the foreground and the user allowed it. Listeners get
 * each new fix (awaitLocation) or only the next one (awaitLocationOnce).
 */
public class EsqLocationManager implements LocationListener {

    public static final EsqLocationManager shared = new EsqLocationManager();

    /**
     * These are the minimum interval and distance passed with every provider's update request.
     */
    private static final long MIN_TIME_MS = 10_000L;
    private static final float MIN_DISTANCE_M = 10f;

    public interface LocationAware {
        void locationDetermined(Location location);
    }

    private final List<LocationAware> listeners = new ArrayList<>();
    private final List<LocationAware> onceListeners = new ArrayList<>();
    private LocationManager locationManager;
    private Location lastLocation;

    private EsqLocationManager() {
    }

    private static boolean isAllowed(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts the updates only if a location permission is granted; asks for none.
     */
    @SuppressLint("MissingPermission")
    public synchronized void startLocationIfAllowed(Activity activity) {
        // A non-null locationManager means updates are already running, so repeated calls from
        // each resumed screen register nothing twice.
        if (locationManager != null || !isAllowed(activity)) {
            return;
        }
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        // Only enabled providers are asked. If one provider fails, the failure is logged and the
        // loop goes on with the others.
        for (String provider : locationManager.getProviders(true)) {
            try {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                Location known = locationManager.getLastKnownLocation(provider);
                // Keeps the newest cached fix across providers by timestamp: a GPS fix from 5 min
                // ago loses to a network fix from 1 min ago.
                if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                    lastLocation = known;
                }
            } catch (IllegalArgumentException | SecurityException e) {
                Timber.w(e, "No location from %s", provider);
            }
        }
    }

    public synchronized void stopLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            // Cleared so that a later startLocationIfAllowed registers again.
            locationManager = null;
        }
    }

    public synchronized void awaitLocation(LocationAware listener) {
        // A repeat registration is ignored here. awaitLocationOnce does add duplicates, and each
        // copy is called once on the next fix.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void awaitLocationOnce(LocationAware listener) {
        onceListeners.add(listener);
    }

    public synchronized void removeListener(LocationAware listener) {
        listeners.remove(listener);
        onceListeners.remove(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        List<LocationAware> toCall;
        synchronized (this) {
            lastLocation = location;
            // Copying under the lock lets listeners remove themselves or register again during the
            // callback without changing the list being walked. A listener in both lists is called
            // twice.
            toCall = new ArrayList<>(listeners);
            toCall.addAll(onceListeners);
            onceListeners.clear();
        }
        for (LocationAware listener : toCall) {
            listener.locationDetermined(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The Geo-Position header value ("lat;lon") for a service that needs the location, when a fix
     * is known and allowed; else null, and the request goes without it.
     */
    public static String createLocationInformationForRequest(EsqService service, Context context) {
        // This needs a service that asks for location and a permission that is granted at call
        // time.
        if (service == null || !service.needsLocation() || !isAllowed(context)) {
            return null;
        }
        Location location;
        synchronized (shared) {
            location = shared.lastLocation;
        }
        if (location == null) {
            return null;
        }
        // Locale.US keeps the decimal point: 52.5200066 and 13.404954 give "52.520007;13.404954".
        return String.format(Locale.US, "%.6f;%.6f", location.getLatitude(), location.getLongitude());
    }
}
