/*
 * Checks where the splash screen sends the user, and that it waits exactly five seconds before
 * doing so. nextActivityAfterSplash builds a fresh SplashScreen and runs the main-looper clock to
 * one millisecond before the five-second mark, proving nothing has started yet. It then runs one
 * more millisecond and returns the intent the screen started as it finished. Before calling it,
 * each test sets the stored state the routing reads: a saved registration stage, a signed-in user,
 * or an "activity" extra.
 */
package com.jaldedex.lostprices

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.jaldedex.lostprices.providers.LocalSavedData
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
class SplashScreenTest {

    private fun nextActivityAfterSplash(intent: Intent? = null): Intent? {
        val controller = Robolectric.buildActivity(SplashScreen::class.java, intent).create()
        val routeAt = SystemClock.uptimeMillis() + 5000
        val splash = controller.start().resume().visible().get()
        // Subtracting the current uptime makes the wait stop one millisecond short of routeAt,
        // however far the clock moved during start and resume. For example, if create ends at 100
        // ms, routeAt is 5100 and this idles to 5099.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(routeAt - 1 - SystemClock.uptimeMillis()))
        assertNull(shadowOf(splash).nextStartedActivity)
        // This last millisecond reaches routeAt, when the splash must both start the next screen
        // and finish itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun newUserLandsOnLandingChoicesAfterFiveSeconds() {
        assertEquals(LandingChoices::class.java.name, nextActivityAfterSplash()!!.component!!.className)
    }

    @Test
    fun savedStageWithoutLoginRoutesToItsScreen() {
        // Stage 3 saved with nobody signed in resumes sign-up at ConfirmPassword.
        LocalSavedData(RuntimeEnvironment.getApplication()).saveRegistrationStageInSharedPreferences(3)
        assertEquals(ConfirmPassword::class.java.name, nextActivityAfterSplash()!!.component!!.className)
    }

    @Test
    fun signedInUserPastRegistrationGoesWhereTheExtraSays() {
        // For a signed-in user at stage 8, no extra opens MainActivity, while "verify" opens
        // VerifyItems and "points" opens Transactions.
        TestServer.signIn(TestServer.registeredUser())
        LocalSavedData(RuntimeEnvironment.getApplication()).saveRegistrationStageInSharedPreferences(8)
        val splash = Intent(RuntimeEnvironment.getApplication(), SplashScreen::class.java)
        assertEquals(MainActivity::class.java.name, nextActivityAfterSplash(splash)!!.component!!.className)
        // Intent(splash) copies the base intent, so each extra reaches only its own fresh splash.
        assertEquals(VerifyItems::class.java.name, nextActivityAfterSplash(Intent(splash).putExtra("activity", "verify"))!!.component!!.className)
        assertEquals(Transactions::class.java.name, nextActivityAfterSplash(Intent(splash).putExtra("activity", "points"))!!.component!!.className)
    }
}
