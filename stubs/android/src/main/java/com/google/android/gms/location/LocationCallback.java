// Stand-in for the Play services location callback (a device service Robolectric lacks).
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
