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

    private fun nextActivityAfterSplash(): Intent? {
        val controller = Robolectric.buildActivity(SplashScreen::class.java).create()
        val routeAt = SystemClock.uptimeMillis() + 5000
        val splash = controller.start().resume().visible().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(routeAt - 1 - SystemClock.uptimeMillis()))
        assertNull(shadowOf(splash).nextStartedActivity)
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
        LocalSavedData(RuntimeEnvironment.getApplication()).saveRegistrationStageInSharedPreferences(3)
        assertEquals(ConfirmPassword::class.java.name, nextActivityAfterSplash()!!.component!!.className)
    }
}
