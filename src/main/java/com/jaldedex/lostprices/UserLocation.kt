/*
 * Lets the user choose a location on a Google map, turn it into a street address with the platform
 * Geocoder, and save it to the stored user. A location can come from the device's last known fix,
 * from a tap on the my-location dot, or from a tap anywhere on the map. Each path places a marker,
 * zooms the camera and passes the result to setLocationVariable. That method is the only writer of
 * the five string fields that the button listener reads. The button copies those fields into the
 * User kept by UserAuthentication, saves it and opens WelcomeUser. Before anything is chosen the
 * fields hold empty strings, which the button treats as no selection.
 */
package com.jaldedex.lostprices

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.jaldedex.lostprices.models.User
import com.jaldedex.lostprices.providers.UserAuthentication
import java.io.IOException
import java.util.Locale

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in onCreate hands the ready map to
 * onMapReady.
 */
class UserLocation : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Request code sent with the fine-location permission request in requestPermissions.
     */
    private val REQUEST_FINE_LOCATION = 1
    /**
     * 600000 ms is ten minutes between regular updates in startLocationUpdates.
     */
    private val UPDATE_INTERVAL: Long = 600000
    /**
     * 2000 ms caps how often updates can arrive when other requests produce fixes sooner.
     */
    private val FASTEST_INTERVAL: Long = 2000

    private lateinit var mMap: GoogleMap
    /**
     * Nullable because it is only built inside startLocationUpdates.
     */
    private var mLocationRequest: LocationRequest? = null

    private lateinit var userLocationText: TextView
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * These fields hold the current selection as text; an empty string means nothing has been
     * chosen yet.
     */
    private lateinit var userAddress: String
    private lateinit var userLongitude: String
    private lateinit var userLatitude: String
    private lateinit var userCountry: String
    private lateinit var userTown: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_location)
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        // Gives every lateinit field a value so the button listener can compare against "" without
        // hitting UninitializedPropertyAccessException.
        userAddress = ""
        userLatitude = ""
        userLongitude = ""
        userCountry = ""
        userTown = ""

        userLocationText = findViewById(R.id.userLocationText)
        val useLocationBtn: Button = findViewById(R.id.useLocationBtn)
        fusedLocationClient = FusedLocationProviderClient(this);
        val userAuthentication: UserAuthentication = UserAuthentication(this)
        useLocationBtn.setOnClickListener {
            // Only address, latitude and longitude must be set; country and town may still be
            // empty when saved.
            if (userAddress != "" && userLatitude != "" && userLongitude != "") {
                // save them to the user sharedPreferences
                var user: User? = userAuthentication.getUserFromSharedPreferences()
                user?.address = userAddress
                user?.latitude = userLatitude
                user?.longitude = userLongitude
                user?.country = userCountry
                user?.town = userTown
                userAuthentication.saveUserToSharedPreferences(user!!);
                //start a new activity to the WelcomeUser Screen
                val welcomeUser: Intent = Intent(this@UserLocation, WelcomeUser::class.java)
                // This activity is not finished here, so going back returns to the map.
                startActivity(welcomeUser);

            }else{
                Toast.makeText(
                    this@UserLocation,
                    "User Location Cannot Be Null",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Enables the my-location layer, marks the user's last known location and lets the user
     * pick a location by tapping the map; the picked address is shown and kept for saving.
     */
    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // The default locale makes address lines and country names come back in the device's
        // language.
        val geocoder = Geocoder(this, Locale.getDefault())

        // Set a marker to the pointed location to user; the layer needs location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) mMap.isMyLocationEnabled = true
        mMap.setOnMyLocationButtonClickListener {
            // Returning true consumes the event, so the camera does not
            // animate to the user's current location.
            true
        }
        // Handles a tap on the blue my-location dot. Unlike the map-click handler, it does not
        // clear the map first, so earlier markers stay visible.
        mMap.setOnMyLocationClickListener { location ->
            val addresses:List<Address> = try { geocoder.getFromLocation(location.latitude, location.longitude, 1) } catch (e: IOException) { emptyList() }
            // No address is known for this point, or the lookup service is unreachable
            if (addresses.isEmpty()) return@setOnMyLocationClickListener
            // The marker title is the first address line of the single best match.
            val marker:MarkerOptions = MarkerOptions().position(LatLng(location.latitude, location.longitude))
                .title(addresses.get(0).getAddressLine(0))
            mMap.addMarker(marker)
            // Zoom level 14 frames roughly a town's streets around the point.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 14F))
            setLocationVariable(
                addresses.get(0).getAddressLine(0),
                location.latitude,
                location.longitude,
                addresses.get(0).countryName,
                addresses.get(0).locality
            )
        }

        // checkPermissions starts a permission request and returns false when access is not yet
        // granted, so the last-known fix is fetched only if permission was already held when the
        // map became ready.
        if (checkPermissions()) {
            mMap.isMyLocationEnabled = true
            // fetch the location now
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    // The geocoder can throw when the lookup service is unreachable, and an empty
                    // result makes addresses[0] throw; either way the location is silently left
                    // unmarked.
                    try {
                        val addresses: List<Address> = geocoder.getFromLocation(
                            location.latitude, location.longitude, 1
                        )
                        mMap.addMarker(
                            MarkerOptions().position(
                                LatLng(
                                    location.latitude, location.longitude
                                )
                            ).title(addresses[0].getAddressLine(0))
                        )
                        mMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(
                                    location.latitude,
                                    location.longitude
                                ), 14F
                            )
                        )
                        setLocationVariable(
                            addresses.get(0).getAddressLine(0),
                            location.latitude,
                            location.longitude,
                            addresses.get(0).countryName,
                            addresses.get(0).locality
                        )

                    } catch (e: Exception) {

                    }
                }
            }.addOnFailureListener {
                // Shows the provider's failure message to the user.
                this@UserLocation.runOnUiThread {
                    Toast.makeText(
                        this@UserLocation,
                        it.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        mMap.setOnMapClickListener {
            // Removes every marker, so only the newly tapped point stays marked. The clear happens
            // before geocoding, so a tap with no address leaves an empty map while the fields keep
            // the previous selection.
            mMap.clear()
            // An IOException yields null, and isNullOrEmpty below covers both that case and an
            // empty result.
            val addresses = try { geocoder.getFromLocation(it.latitude, it.longitude, 1) } catch (e: IOException) { null }
            // No address is known for this point (e.g. open sea), or the lookup service is unreachable
            if (addresses.isNullOrEmpty()) return@setOnMapClickListener
            mMap.addMarker(
                MarkerOptions().position(
                    LatLng(
                        it.latitude,
                        it.longitude
                    )
                ).title(addresses[0].getAddressLine(0))
            )
            mMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        it.latitude,
                        it.longitude
                    ), 14F
                )
            )
            setLocationVariable(
                addresses.get(0).getAddressLine(0),
                it.latitude,
                it.longitude,
                addresses.get(0).countryName,
                addresses.get(0).locality
            )
        }
    }

    /**
     * Stores one chosen location and shows its address. For example, latitude 51.5 and longitude
     * -0.1276 are stored as "51.5" and "-0.1276". A null country or locality becomes "".
     */
    private fun setLocationVariable(
        address: String,
        latitude: Double,
        longitude: Double,
        country: String?,
        town: String?
    ) {
        this.userAddress = address
        this.userLatitude = latitude.toString()
        this.userLongitude = longitude.toString()
        // An address without a country or locality leaves that part empty.
        this.userCountry = country ?: ""
        this.userTown = town ?: ""

        // Updates the label through runOnUiThread, which runs the block at once when already on
        // the main thread and posts it otherwise.
        this@UserLocation.runOnUiThread {
            userLocationText.text = address
        }
    }

    // Trigger new location updates at interval
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {

        // Create the location request to start receiving updates
        mLocationRequest = LocationRequest();
        // High accuracy asks the fused provider to prefer GPS-level fixes.
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        mLocationRequest!!.interval = UPDATE_INTERVAL;
        mLocationRequest!!.fastestInterval = FASTEST_INTERVAL;

        // Create LocationSettingsRequest object using location request
        val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder();
        // The settings request is built from the same LocationRequest, so the check covers these
        // exact priority and interval values.
        builder.addLocationRequest(mLocationRequest!!);
        val locationSettingsRequest: LocationSettingsRequest = builder.build();

        // Check whether location settings are satisfied
        val settingsClient: SettingsClient = LocationServices.getSettingsClient(this);
        // The task returned by the check is not observed here.
        settingsClient.checkLocationSettings(locationSettingsRequest);

        // Looper.myLooper() makes the callback run on the looper of the thread that called this
        // method.
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(
            mLocationRequest,
            object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult?) {
                    // Passes on only the newest fix in the batch.
                    onLocationChanged(locationResult!!.lastLocation)
                }
            },
            Looper.myLooper()
        );
    }


    /**
     * Reports a new fix as a short toast and a log line under the tag LATLNG; it does not touch
     * the map or the saved fields.
     */
    private fun onLocationChanged(location: Location) {
        // New location has now been determined
        val msg = "Updated Location: " +
                location.latitude.toString() + "," +
                location.longitude.toString()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

        val latLng: LatLng = LatLng(location.latitude, location.longitude)
        Log.i("LATLNG", latLng.toString())

    }

    /**
     * Returns true only when fine location is already granted. Otherwise it starts the
     * asynchronous system request and returns false at once, without waiting for the user's
     * answer.
     */
    private fun checkPermissions(): Boolean {
        val permissionState =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        return if (permissionState == PackageManager.PERMISSION_GRANTED) {
            true
        } else {
            requestPermissions()
            false
        }
    }

    private fun requestPermissions() {
        // Asks for fine location only. The system dialog's answer comes back tagged with
        // REQUEST_FINE_LOCATION.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_FINE_LOCATION
        )
    }


}
