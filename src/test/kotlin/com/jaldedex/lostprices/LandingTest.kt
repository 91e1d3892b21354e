/*
 * Robolectric tests of the entry screens. Each landing button and each tour button must start the
 * expected activity, which is checked through the class name of the next start the shadow
 * recorded. The tour must also show exactly two pages with different texts.
 */
package com.jaldedex.lostprices

import android.widget.Button
import android.widget.TextView
import com.jaldedex.lostprices.TestServer.tap
import com.synnapps.carouselview.CarouselView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LandingTest {
    @Test
    fun landingButtonsOpenSignUpLogInAndTheTour() {
        val landing = Robolectric.buildActivity(LandingChoices::class.java).setup().get()
        // The taps run in order, and each read consumes one recorded start, so the list lines up
        // with the buttons. A button that starts nothing makes the read null, and the non-null
        // assertion then fails.
        val opened = listOf(R.id.signUp_btn, R.id.login_btn, R.id.driveBtn).map {
            landing.tap(it)
            shadowOf(landing).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(SignUp::class, Login::class, TourActivity::class).map { it.java.name }, opened)
    }

    @Test
    fun tourShowsTwoPagesAndItsButtons() {
        val tour = Robolectric.buildActivity(TourActivity::class.java).setup().get()
        val carousel = tour.findViewById<CarouselView>(R.id.carouselView)
        assertEquals(2, carousel.pageCount)
        val pages = (0..1).map { carousel.setCurrentItem(it, false); carousel.currentView }
        // Comparing the page texts as a set shows that the carousel really pages rather than
        // repeating one view.
        assertEquals(2, pages.map { (it as TextView).text }.toSet().size)
        tour.findViewById<Button>(R.id.logInBtn).performClick()
        assertEquals(Login::class.java.name, shadowOf(tour).nextStartedActivity.component!!.className)
        tour.findViewById<Button>(R.id.signUpBtn).performClick()
        assertEquals(SignUp::class.java.name, shadowOf(tour).nextStartedActivity.component!!.className)
    }
}
