/*
 * Drives the search tab of MainActivity against the test server under Robolectric and checks one
 * pure helper's arithmetic. Each test first seeds server state, either through receipt uploads or
 * through a fake GPS fix plus the PhoneGeocoder shadow's canned address. It then opens
 * MainActivity on page 1, types a query and reads back the visible header texts and result rows.
 * The helpers atLocation, searchTab and search are meant to run in that order. The last test calls
 * UtilData's distance and relative-time formatting directly, with no screen.
 */
package com.jaldedex.lostprices

import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.jaldedex.lostprices.TestServer.shownDialog
import com.jaldedex.lostprices.TestServer.tap
import com.jaldedex.lostprices.TestServer.type
import com.jaldedex.lostprices.TestServer.until
import com.jaldedex.lostprices.console.PhoneGeocoder
import com.jaldedex.lostprices.models.User
import com.jaldedex.lostprices.utils.UtilData
import com.squareup.picasso.PicassoProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneGeocoder::class], qualifiers = "h1000dp") // tall enough to show every row
class SearchTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own registered user and
     * starts with no receipts.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val user: User = TestServer.registeredUser()

    @Before
    fun signIn() {
        // Registers Picasso's content provider before any activity is built, because the result
        // rows load images through Picasso.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        TestServer.signIn(user)
    }

    /** The upload of the app's UploadFragment, with the items its receipt reader found. */
    private fun upload(shop: String, latitude: Double, longitude: Double, items: String) = TestServer.upload(user, "receipt/upload",
            "content" to shop, "institution" to shop, "currency" to "UGX", "receipt_address" to "$shop, Kampala, Uganda",
            "items" to items, "latitude" to "$latitude", "longitude" to "$longitude")

    /**
     * Geocoding the fix yields the one canned address, and its first line is the text that the
     * location label must show.
     */
    private fun atLocation(latitude: Double, longitude: Double) {
        PhoneGeocoder.addresses = listOf(Address(Locale.UK).apply { setAddressLine(0, "Plot 1 Hill Road, Kampala") })
        val location = Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() }
        // Feeds the fix to the shadow LocationManager, which hands it to whatever listener the
        // search tab has registered.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    }

    /**
     * The permission is granted before the activity is built, so no permission prompt interrupts
     * the test, and page 1 of the ViewPager is the search tab.
     */
    private fun searchTab(): MainActivity {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        return screen
    }

    private fun MainActivity.search(query: String) {
        type(R.id.search_query, query)
        tap(R.id.search_button)
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Turns each bound row into "provider | price | distance | date", so a whole result list can
     * be compared as one list of strings.
     */
    private fun MainActivity.rows(): List<String> = findViewById<RecyclerView>(R.id.searchResultRecyclerView).let { list ->
        (0 until list.childCount).map { row -> listOf(R.id.itemServiceProvider, R.id.itemPrice, R.id.itemDistance, R.id.itemDate)
                .joinToString(" | ") { list.getChildAt(row).findViewById<TextView>(it).text } }
    }

    @Test
    fun searchGroupsItemsByProductNearestShopFirstAndSwitchesGroups() {
        upload("Hill Shop", 0.3476, 32.5825, """[{"name":"Millet Flour 1kg","quantity":"1","price":"4800"}]""")
        // The second flour price comes with a thousands comma and the bread has no quantity, yet
        // both come back formatted as "UGX 5,000" and "UGX 3,000".
        upload("Lake Shop", 0.30, 32.55, """[{"name":"Millet Flour 1kg","quantity":"1","price":"5,000"},{"name":"Millet Bread","price":"3000"}]""")
        // Index 0 is taken to be the later upload, and item index 1 exists only in that receipt,
        // so the image is attached to the bread.
        val lake = JSONArray(TestServer.get(user, "receipts")).getJSONObject(0)
        TestServer.upload(user, "receipt/${lake.getInt("id")}/item/${lake.getJSONArray("items").getJSONObject(1).getInt("id")}/image/upload")
        atLocation(0.3476, 32.5825)
        val screen = searchTab()
        until { screen.text(R.id.userLocationText) == "Plot 1 Hill Road, Kampala" }

        screen.search("millet")
        // Waits both for the panel to show and for two rows to be bound, because rows appear after
        // the asynchronous search returns.
        until { screen.findViewById<View>(R.id.search_result).isShown && screen.rows().size == 2 }
        // Three matches in all (two flour, one bread), while only the first product group's two
        // rows are listed, nearest first.
        assertEquals("3 results for Millet within your location", screen.text(R.id.searchResultText))
        assertEquals("Millet Flour 1kg", screen.text(R.id.searchItemName))
        // The distance comes from (0.3476, 32.5825) to (0.30, 32.55): the north offset is 0.0476°
        // × 111.19 ≈ 5.29 km and the east offset is 0.0325° × 111.19 ≈ 3.61 km, giving √(28.0 +
        // 13.1) ≈ 6.41 km.
        assertEquals(listOf("Hill Shop, Kampala | UGX 4,800 | 0.0 KM | Updated: just now",
                "Lake Shop, Kampala | UGX 5,000 | 6.41 KM | Updated: just now"), screen.rows())

        // Tapping the group name opens a picker that lists each matched product once, in the same
        // order as the groups.
        screen.tap(R.id.searchItemGroupName)
        assertEquals(listOf("Millet Flour 1kg", "Millet Bread"), shadowOf(shownDialog()).items.map { it.toString() })
        shadowOf(shownDialog()).clickOnItem(1)
        until { screen.rows().size == 1 }
        assertEquals("Millet Bread", screen.text(R.id.searchItemName))
        assertEquals(listOf("Lake Shop, Kampala | UGX 3,000 | 6.41 KM | Updated: just now"), screen.rows())

        screen.tap(R.id.searchItemImage)
        // The image dialog's content root is a ViewPager, and its single page is the one image
        // uploaded above.
        val viewer = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewPager
        assertEquals(1, viewer.adapter!!.count)
        ShadowDialog.getLatestDialog().dismiss()
        // Back from the results returns the tab to the search form instead of leaving the
        // activity.
        screen.onBackPressed()
        assertTrue(screen.findViewById<View>(R.id.search_form).isShown)
    }

    @Test
    fun aFirstLaunchAsksForTheLocationAndReadsItOnceGranted() {
        atLocation(0.3476, 32.5825)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // On first launch nothing is granted, so the activity asks for fine location alone, and
        // granting it must start the location read.
        assertEquals(listOf(android.Manifest.permission.ACCESS_FINE_LOCATION), TestServer.answerPermissions(main, grant = true))
        main.get().findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        until { main.get().text(R.id.userLocationText) == "Plot 1 Hill Road, Kampala" }
        // A granted permission with a working fix must not produce any toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutLocationAskForGpsThenShowTheRefusalOrNoResult() {
        val screen = searchTab()
        screen.search("millet")
        // With no fix yet, the search is refused locally with a toast, and the button stays
        // clickable so the user can try again.
        assertEquals("Turn On Your GPS, Your Location Is Needed", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.findViewById<View>(R.id.search_button).isClickable)

        atLocation(0.3476, 32.5825)
        until { screen.text(R.id.userLocationText) == "Plot 1 Hill Road, Kampala" }
        screen.search("")
        // An empty query does reach the server, and its validation message comes back as a toast.
        until { ShadowToast.getTextOfLatestToast() == "The given data was invalid." }
        screen.search("caviar")
        until { ShadowToast.getTextOfLatestToast() == "No Result Found" }
    }

    @Test
    fun distanceIsGreatCircleKmAndTimeAgoCountsTheLargestUnit() {
        // The assertions use a tolerance of 0.0, so results must match to two decimals exactly.
        // One degree of longitude on the equator is 6371 × π / 180 ≈ 111.195 km, which gives
        // 111.19.
        assertEquals(343.56, UtilData().calculateDistance(LatLng(51.5074, -0.1278), LatLng(48.8566, 2.3522)), 0.0)
        assertEquals(111.19, UtilData().calculateDistance(LatLng(0.0, 0.0), LatLng(0.0, 1.0)), 0.0)
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // The offsets are 0, 61, 7200 and 259200 seconds, and only the largest whole unit is
        // shown. Text that does not parse as a date is returned unchanged.
        assertEquals(listOf("just now", "1 minute ago", "2 hours ago", "3 days ago", "not a date"),
                listOf(0L, 61L, 7200L, 3 * 86400L).map { UtilData().timeAgo(format.format(Date(System.currentTimeMillis() - it * 1000))) } +
                        UtilData().timeAgo("not a date"))
    }
}
