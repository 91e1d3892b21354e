package com.jaldedex.lostprices.console

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException

/**
 * Stand-in for the phone's geocoder: every Geocoder answers with the addresses the console (or a
 * test) set for the device's location, or, while offline, fails as an unreachable lookup service does.
 */
@Implements(Geocoder::class)
class PhoneGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = if (offline) throw IOException("the lookup service is unreachable") else addresses.take(maxResults)

    companion object {
        @JvmStatic
        var addresses: List<Address> = emptyList()

        @JvmStatic
        var offline = false
    }
}
