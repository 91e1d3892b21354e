// Stand-in for a Google Maps map (a map renderer Robolectric lacks): it keeps the markers and the
// camera the app sets, and the device console taps it through click, clickMyLocationButton and
// clickMyLocation.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    private final Context context;
    private final List<Marker> markers = new ArrayList<>();
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMyLocationClickListener myLocationClickListener;
    private LatLng cameraTarget;
    private float cameraZoom;

    GoogleMap(Context context) {
        this.context = context;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Like the real map, the my-location layer needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs a location permission");
        }
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
        myLocationClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public void clear() {
        markers.clear();
    }

    /** Console hook: the markers on the map. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Console hook: where the camera points, or null before it first moves. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** Console hook: the camera's zoom level. */
    public float getCameraZoom() {
        return cameraZoom;
    }

    /** Console hook: a tap on the map at a point. */
    public void click(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    /**
     * Console hook: a tap on the my-location button, shown only while the layer is enabled. Unless
     * the app's listener consumes it, the camera moves to the device's location.
     */
    public boolean clickMyLocationButton() {
        if (!myLocationEnabled) return false;
        OnMyLocationButtonClickListener listener = myLocationButtonClickListener;
        if (listener != null && listener.onMyLocationButtonClick()) return true;
        Location location = deviceLocation();
        if (location != null) cameraTarget = new LatLng(location.getLatitude(), location.getLongitude());
        return true;
    }

    /** Console hook: a tap on the my-location dot (the layer is on and a location is known). */
    public boolean clickMyLocation() {
        Location location = myLocationEnabled ? deviceLocation() : null;
        if (location == null) return false;
        if (myLocationClickListener != null) myLocationClickListener.onMyLocationClick(location);
        return true;
    }

    private Location deviceLocation() {
        return LocationServices.getFusedLocationProviderClient(context).getLastLocation().getResult();
    }
}
