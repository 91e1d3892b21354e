/*
 * Robolectric tests of the main screen and two side screens. A user is stored through the test
 * server before the screen is built, then the drawer, tabs, About and Settings are driven by taps.
 * Results are checked through recorded activity starts, view text and the stored user, which the
 * log-out item must clear.
 */
package com.jaldedex.lostprices

import android.graphics.Canvas
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.jaldedex.lostprices.TestServer.tap
import com.jaldedex.lostprices.providers.UserAuthentication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun signedIn() = TestServer.signIn(TestServer.registeredUser())

    /** The screen a drawer item opens (permission requests the tabs made are passed over). */
    private fun MainActivity.opens(item: Int): String? {
        // This drains starts already recorded, such as the tabs' permission requests, so the read
        // after the menu action sees only what the item opened. A null result means the item
        // started nothing.
        while (shadowOf(this).nextStartedActivity != null) continue
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return shadowOf(this).nextStartedActivity?.component?.className
    }

    @Test
    fun toolbarMenuOpensTheDrawerWhoseItemsOpenTheirScreensAndLogOut() {
        signedIn()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("LostPrices", screen.findViewById<Toolbar>(R.id.toolbar).title)
        val nav = screen.findViewById<NavigationView>(R.id.nav_view)
        assertEquals("Ann Bell", nav.getHeaderView(0).findViewById<TextView>(R.id.user_name).text.toString())

        screen.tap(R.id.menu)
        // The drawer opens through animation frames. Drawing the window and advancing the main
        // looper by 50 ms, twenty times, gives it about one second before isDrawerOpen is checked.
        repeat(20) { screen.window.decorView.draw(Canvas()); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        assertTrue(screen.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END))
        // Each item is opened in turn from the same screen, and home is expected to start
        // MainActivity itself.
        assertEquals(listOf(MainActivity::class, About::class, Transactions::class, Settings::class, VerifyItems::class).map { it.java.name },
                listOf(R.id.home, R.id.about, R.id.transactions, R.id.settings, R.id.verify).map { screen.opens(it) })

        assertEquals(Login::class.java.name, screen.opens(R.id.logout))
        // Log-out must both start Login and remove the stored user, which is read back through a
        // fresh UserAuthentication.
        assertNull(UserAuthentication(app).getUserFromSharedPreferences())
    }

    @Test
    fun analyticsButtonsSwitchTheTabs() {
        signedIn()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = screen.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("ANALYTICS", "SEARCH", "UPLOAD"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pager = screen.findViewById<ViewPager>(R.id.viewpager)
        // Tabs 1 and 2 are reached here only through the analytics buttons' listener. Resetting
        // the pager to 0 between the taps makes the second switch visible.
        screen.tap(R.id.searchPricesBtn)
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        screen.tap(R.id.uploadReceiptBtn)
        assertEquals(2, pager.currentItem)
    }

    @Test
    fun aboutShowsTheAppsNameAndVersion() {
        val screen = Robolectric.buildActivity(About::class.java).setup().get()
        assertEquals("LostPrices", screen.findViewById<TextView>(R.id.appNameText).text.toString())
        assertEquals("Version 1.0", screen.findViewById<TextView>(R.id.appVersionText).text.toString())
    }

    @Test
    fun settingsShowsTheUserAndItsUpArrowGoesBack() {
        signedIn()
        val screen = Robolectric.buildActivity(Settings::class.java).setup().get()
        assertEquals("Ann Bell", screen.findViewById<TextView>(R.id.user_name_text).text.toString())
        val up = ArrayList<View>()
        // The up arrow has no id, so it is found by its content description; single fails if none
        // or several views match.
        screen.window.decorView.findViewsWithText(up, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        up.single().performClick()
        assertTrue(screen.isFinishing)
    }
}
