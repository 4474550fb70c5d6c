/*
 * Shows the box view model's form pins on a Google map, grouped into clusters, and can also track
 * the device location. After the view is created, the fragment gets the map either at once or
 * after a location permission grant. onMapReady then builds the cluster manager, renderer, click
 * and camera listeners, and the location client, and calls loadPins. loadPins runs again on every
 * updatePinsEvent and when the last known location arrives. Each run redraws the selected marker,
 * moves the camera to fit the pins and the current location, and rebuilds the cluster items. The
 * map, cluster manager, renderer, selectedPin and currentLocation are shared between these steps.
 * Location updates start when the Google API client connects and are removed in onPause.
 */
package com.zenrivo.easysquare.usecases.box.map

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.tasks.Task
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.zenrivo.easysquare.EasysquareApplication
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.usecases.box.FormActivity

/**
 * Acts as its own map-ready callback, cluster and cluster-item click listener, and Google API
 * client connection listener, so all of these callbacks land in this fragment.
 */
class MapFragment : Fragment(), OnMapReadyCallback, ClusterManager.OnClusterClickListener<FormPin>,
    ClusterManager.OnClusterItemClickListener<FormPin>,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    /**
     * Passed to the LocationRequest interval in onConnected as 180000 ms.
     */
    private val MIN_LOCATION_UPDATE_INTERVAL = 3 * 60 * 1000         // 3 minutes

    /**
     * Shadows Fragment.getActivity and is only set in onViewCreated, so before that every
     * activity?. chain yields null and the guarded work is skipped.
     */
    private var activity: FormActivity? = null
    private var mMap: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null
    private lateinit var composeContainerView: ComposeView
    private var mClusterManager: ClusterManager<FormPin>? = null
    private var mClusterRenderer: MapClusterRenderer? = null
    /**
     * loadPins paints this pin's marker red, clears it, then picks it again from the view model's
     * selectedFormID and paints it azure.
     */
    private var selectedPin: FormPin? = null // set marker with selectedForm id
    /**
     * Only written by the last-known-location listener in onMapReady; when it is non-null,
     * loadPins adds it to the camera bounds.
     */
    private var currentLocation: Location? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var mLocationCallback: LocationCallback? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null

    companion object {
        const val TAG = "mf"

        // permissions for using location services
        private const val COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION
        private const val FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION

        /**
         * Treated as the sphere radius in meters by both conversions below.
         */
        private const val EARTHRADIUS = 6366198.0

        // move a given distance from a geographic location.
        private fun move(startLL: LatLng, toNorth: Double, toEast: Double): LatLng {
            // North and east offsets are converted separately and added, so negative distances
            // move south and west.
            val lonDiff = meterToLongitude(toEast, startLL.latitude)
            val latDiff = meterToLatitude(toNorth)
            return LatLng(startLL.latitude + latDiff, startLL.longitude + lonDiff)
        }

        // Convert a distance in meters toward the east to a difference of longitudes.
        private fun meterToLongitude(meterToEast: Double, latitude: Double): Double {
            // The east-west circle shrinks with cos(latitude): at 60° the radius is 3183099 m, so
            // 709 m east is about 2.2274e-4 rad, or 0.01276°.
            val latArc = Math.toRadians(latitude)
            val radius = Math.cos(latArc) * EARTHRADIUS
            val rad = meterToEast / radius
            return Math.toDegrees(rad)
        }

        // Convert a distance in meters toward the north to a difference of latitudes.
        private fun meterToLatitude(meterToNorth: Double): Double {
            // For 709 m north: 709 / 6366198 ≈ 1.1137e-4 rad ≈ 0.00638°, whatever the longitude.
            val rad = meterToNorth / EARTHRADIUS
            return Math.toDegrees(rad)
        }
    }

    override fun onPause() {
        // Removes the callback registered in onConnected, so no fixes are delivered while the
        // fragment is paused.
        stopLocationUpdates()
        super.onPause()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        this.setHasOptionsMenu(true);
        val view =  inflater.inflate(R.layout.fragment_map, container, false)
        // Bottom sheets from the cluster click handlers are composed into this view, so it must be
        // assigned before any marker can be clicked.
        composeContainerView = view.findViewById(R.id.compose_view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // when view is created we dont revert toolbar text here
        this.activity = getActivity() as FormActivity?
        // if form activity is not empty
        if (this.activity != null) {
            // This resource flag decides whether the map waits for a location permission. The same
            // flag in onMapReady turns on the location layer, which needs that permission.
            if (resources.getBoolean(R.bool.showCurrentLocationOnMap)) {
                getLocationPermission()
            } else {
                initMap()
            }
            // Live data needs to observe the viewLifecycleOwner
            activity?.boxViewModel?.updatePinsEvent?.observe(viewLifecycleOwner,
                object : Observer<Any> {
                    override fun onChanged(o: Any) {
                        loadPins()
                    }
                })
        }
    }

    override fun onResume() {
        super.onResume()
        // when view is resumed we revert toolbar text here
        if (activity?.boxViewModel != null && activity?.boxViewModel?.isFullScreen!!) {
            val boxTitle = activity?.boxViewModel?.boxTitle
            val boxSubTitle = activity?.boxViewModel?.boxSubTitle

            activity?.updateToolBarTextViews(boxTitle, boxSubTitle)
        }
    }

    private fun initMap() {
        // The child SupportMapFragment is looked up once and cached, and getMapAsync is called on
        // each initMap call.
        if (mapFragment == null) {
            mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        }
        // onMapReady is called once the map has been generated
        mapFragment?.getMapAsync(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // handle if permissions has been granted by the user
        if (requestCode == FormActivity.REQUEST_MAP_LOCATION) {
            // Only the first result is checked; getLocationPermission puts FINE_LOCATION first in
            // its request.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initMap()
            }
        }
    }

    override fun onDestroyView() {
        // remove the liveData observers when the view is destroyed
        if (activity?.boxViewModel != null) {
            activity?.boxViewModel!!.liveData.removeObservers(this);
        }
        // Disconnects the client made in buildGoogleApiClient; if that client was never built, the
        // null-safe call does nothing.
        mGoogleApiClient?.disconnect()
        super.onDestroyView()
    }


    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // keep abreast of location if permitted
        mMap!!.clear()

        if (resources.getBoolean(R.bool.showCurrentLocationOnMap)) {
            buildGoogleApiClient()

            mFusedLocationClient = activity?.applicationContext?.let {
                LocationServices.getFusedLocationProviderClient(
                    it
                )
            }

            // Shows the blue location dot and button. This branch is reached only under the same
            // flag that sent onViewCreated through the permission request.
            mMap!!.isMyLocationEnabled = true

            activity?.let { it1 ->
                val lastLocation: Task<Location>? = mFusedLocationClient?.lastLocation
                // The listener is tied to the activity, so it is dropped when the activity stops.
                // A null result leaves currentLocation unset and skips the extra loadPins.
                lastLocation?.addOnSuccessListener(
                    it1
                ) { location ->
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        currentLocation = location
                        loadPins()
                    }
                }
            }
        }

        mClusterManager = ClusterManager(activity, mMap)
        // Without a view model this stays null, so the cluster manager is given a null renderer.
        mClusterRenderer = activity?.boxViewModel?.let { boxViewModel ->
            MapClusterRenderer(
                activity,
                mMap, mClusterManager,
                boxViewModel.isFullScreen
            )
        }
        mClusterManager?.renderer = mClusterRenderer
        mMap!!.setOnMarkerClickListener(mClusterManager!!)
        mClusterManager?.setOnClusterClickListener(this)
        mClusterManager?.setOnClusterItemClickListener(this)
        // This local is captured by the idle listener. The first idle always reclusters; after
        // that, reclustering happens only when the zoom level changes, not on pans.
        var cameraPosition: CameraPosition? = null;
        mMap!!.setOnCameraIdleListener {
            val newCameraPosition: CameraPosition = mMap!!.cameraPosition
            if (cameraPosition == null || cameraPosition?.zoom != newCameraPosition.zoom) {
                cameraPosition = mMap!!.cameraPosition
                mClusterManager!!.cluster()
            }
        }
        // Also loads pins when no location is shown or before the last location comes back; the
        // location listener calls it again later.
        loadPins()
    }

    /**
     * Does nothing until onMapReady has created the cluster manager, so early updatePinsEvent
     * signals are ignored.
     */
    fun loadPins() {
        // show pins if cluster manager has been created
        if (mClusterManager != null) {
            val displayMetrics: DisplayMetrics? =
                activity?.resources?.displayMetrics

            // Create bounds for location pin and current location.
            val builder = LatLngBounds.Builder()

            // selectedPin already has marker. Remove marker and override it later
            if (selectedPin != null && mClusterRenderer!!.getMarker(selectedPin!!) != null) {
                if (!activity?.boxViewModel?.isFullScreen!!) {
                    val markerIcon = BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_RED)
                    val marker = mClusterRenderer!!.getMarker(selectedPin!!)
                    // existing selectedPin must be set not selected to update marker with new form.id
                    marker.setIcon(markerIcon)
                    selectedPin = null
                }
            }

            // update selected pin if selectedFormID same as form.id
            if (activity?.boxViewModel?.pins!!.size > 0) {
                // On a 1080 px wide screen the bounds area is 720 px wide with 108 px padding; in
                // full screen it is 1080 px wide with 162 px padding.
                var pinWidth = displayMetrics!!.widthPixels * 2 / 3

                // if full screen use the full width
                val boxViewModel = activity?.boxViewModel!!
                if (boxViewModel.isFullScreen) {
                    pinWidth = displayMetrics.widthPixels
                }

                val pinHeight = displayMetrics.heightPixels

                // padding is 15% of the width
                val pinPadding =  (pinWidth * 0.15).toInt()
                var appendPins = false

                for (pin: FormPin in activity?.boxViewModel?.pins!!) {
                    // on a phone with a selected form no pins are added to the bounds
                    if (activity?.boxViewModel?.selectedFormID != null && !EasysquareApplication.getInstance().isTablet) {
                        continue
                    }
                    appendPins = true;
                    // Keeps the earlier selectedPin unless this pin's form id matches
                    // selectedFormID.
                    selectedPin = if (pin.form.id == activity?.boxViewModel?.selectedFormID)
                        pin else selectedPin
                    builder.include(LatLng(pin.form.address.lat,  pin.form.address.lon))
                }

                // include current location in builder if exists
                currentLocation?.let { location ->
                    builder.include(LatLng(location.latitude, location.longitude))
                }

                // only update camera if appending pins
                if (appendPins) {
                    // The centre of the pins (and location) is used to add points 709 m north-east
                    // and south-west of it. This keeps the fitted box at least about 1418 m
                    // across, even for a single pin.
                    val centre: LatLng = builder.build().center

                    //shift builder from center
                    val bottomRight = move(centre, -709.0, -709.0)
                    val topLeft = move(centre, 709.0, 709.0)
                    builder.include(topLeft)
                    builder.include(bottomRight)

                    // The width and height overload is used, so the bounds fit the given pixel
                    // area rather than the map view's own measured size.
                    mMap!!.animateCamera(
                        CameraUpdateFactory.newLatLngBounds(
                            builder.build(),
                            pinWidth,
                            pinHeight,
                            pinPadding
                        )
                    )
                }
            }

            // set selectedPin marker
            if (selectedPin != null && mClusterRenderer!!.getMarker(selectedPin!!) != null) {
                if (!activity?.boxViewModel?.isFullScreen!!) {
                    val markerIcon = BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_AZURE)
                    val marker = mClusterRenderer!!.getMarker(selectedPin!!)
                    // selectedPin azure marker
                    // existing marker must be set selected to update marker with new form.id
                    marker.setIcon(markerIcon)
                }
            }

            // Items are fully replaced and reclustered on each call, so removed pins disappear and
            // duplicates do not build up.
            mClusterManager?.clearItems()
            mClusterManager?.addItems(activity?.boxViewModel?.pins)
            mClusterManager?.cluster()
        }
    }


    override fun onClusterClick(cluster: Cluster<FormPin>): Boolean {
        // show the pins of the cluster in a bottom sheet
        if (fragmentManager != null) {
            composeContainerView.setContent {
                MapBottomSheet(
                    requireActivity().applicationContext,
                    activity,
                    cluster.items.toList(),
                    true
                ).ModalMapBottomSheet()
            }
        }
        return true;
    }

    override fun onClusterItemClick(formPin: FormPin): Boolean {
        // A single pin is wrapped in a one-item list so the same bottom sheet serves single pins
        // and clusters.
        val formPinList = listOf(formPin)
        composeContainerView.setContent {
            MapBottomSheet(
                requireActivity().applicationContext,
                activity,
                formPinList,
                true
            ).ModalMapBottomSheet()
        }
         return true;
    }

    private fun getLocationPermission() {
        // request permission to access location from the user
        val fragmentActivity: FragmentActivity? = getActivity()
        if (fragmentActivity != null && ActivityCompat.checkSelfPermission(fragmentActivity, FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // method to load map or other work when permission is allowed
            initMap()
        } else {
            // request permission from activity not fragment
            getActivity()?.let { ActivityCompat.requestPermissions(it, arrayOf(FINE_LOCATION, COARSE_LOCATION), FormActivity.REQUEST_MAP_LOCATION) }
        }
    }

    fun mOnRequestPermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        if (requestCode == FormActivity.REQUEST_MAP_LOCATION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initMap()
            }
        }
    }

    /**
     * Throws at connect if the fragment has no activity, since the client is then null.
     */
    @Synchronized
    protected fun buildGoogleApiClient() {
        mGoogleApiClient = getActivity()?.let {
            GoogleApiClient.Builder(it)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
        }
        mGoogleApiClient!!.connect()
    }

    override fun onConnected(bundle: Bundle?) {

        // Asks for balanced-power fixes every 3 minutes, and accepts them as often as once per
        // second if other apps request location.
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = MIN_LOCATION_UPDATE_INTERVAL.toLong()
        mLocationRequest!!.fastestInterval = 1000
        mLocationRequest!!.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY

        mLocationCallback = object : LocationCallback() {}

        // Only the fine permission is checked; with coarse access alone, no updates are requested.
        if (getActivity()?.let {
                ContextCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            } == PackageManager.PERMISSION_GRANTED) {

            mFusedLocationClient!!.requestLocationUpdates(
                mLocationRequest!!,
                mLocationCallback!!,
                Looper.myLooper()
            )
        }
    }

    /**
     * Safe to call before onMapReady or onConnected, because both fields are null-checked; it
     * removes only the callback made in onConnected.
     */
    private fun stopLocationUpdates() {
        if (mFusedLocationClient != null) {
            if (mLocationCallback != null) {
                mFusedLocationClient!!.removeLocationUpdates(mLocationCallback!!)
            }
        }
    }

    override fun onConnectionSuspended(i: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

}
