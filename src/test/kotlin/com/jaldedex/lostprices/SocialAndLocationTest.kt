/*
 * Tests the social sign-in screens, the map location picker and password reset under Robolectric,
 * against the test server. The answerSignIn helper plays the account picker: it takes the intent
 * the screen just started and returns a result with the email and name extras, or a cancelled
 * result with no data. The map test replaces the PhoneGeocoder shadow's addresses before each map
 * click, and turns the shadow offline for one click, to control what each click resolves to.
 * Outcomes are read from the next started activity, dialogs, toasts and the user saved in shared
 * preferences.
 */
package com.jaldedex.lostprices

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.jaldedex.lostprices.TestServer.nextStarted
import com.jaldedex.lostprices.TestServer.shownDialog
import com.jaldedex.lostprices.TestServer.tap
import com.jaldedex.lostprices.TestServer.type
import com.jaldedex.lostprices.TestServer.until
import com.jaldedex.lostprices.console.PhoneGeocoder
import com.jaldedex.lostprices.models.User
import com.jaldedex.lostprices.providers.UserAuthentication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneGeocoder::class])
class SocialAndLocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val users get() = UserAuthentication(app)

    /** Answers the sign-in the screen asked for, as the user does at the phone's account picker. */
    private fun Activity.answerSignIn(email: String?, name: String = "") {
        // Consumes the intent the screen started, so a later nextStartedActivity sees only what
        // the screen opens afterwards.
        val asked = shadowOf(this).nextStartedActivity
        val account = email?.let { Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, it).putExtra(GoogleSignIn.EXTRA_NAME, name) }
        // A null email means the user backed out, and the screen receives RESULT_CANCELED with no
        // intent data.
        shadowOf(this).receiveResult(asked, if (email == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, account)
    }

    private fun address(line: String) = listOf(Address(Locale.UK).apply { setAddressLine(0, line); locality = "Kumasi"; countryName = "Ghana" })

    @Test
    fun googleLogInWithANewEmailOpensSocialSignUp() {
        val screen = Robolectric.buildActivity(Login::class.java).setup().get()
        val email = TestServer.newEmail()
        screen.tap(R.id.googleSignUpBtn)
        // An email the server has never seen sends the user on to SocialSignUp and saves that
        // email locally.
        screen.answerSignIn(email)
        assertEquals(SocialSignUp::class.java, nextStarted(screen))
        assertEquals(email, users.getUserFromSharedPreferences().email)
    }

    @Test
    fun facebookSignUpWithANewEmailOpensSocialSignUpWithTheName() {
        val screen = Robolectric.buildActivity(SignUp::class.java).setup().get()
        val email = TestServer.newEmail()
        screen.tap(R.id.facebookSignUpBtn)
        // The name from the second provider is kept along with the email.
        screen.answerSignIn(email, "Bo Diaz")
        assertEquals(SocialSignUp::class.java, nextStarted(screen))
        assertEquals(listOf(email, "Bo Diaz"), users.getUserFromSharedPreferences().let { listOf(it.email, it.name) })
    }

    @Test
    fun socialAuthOpensMainForAKnownEmailAndListsARefusal() {
        val user = TestServer.registeredUser()
        val screen = Robolectric.buildActivity(Login::class.java).setup().get()
        screen.tap(R.id.googleSignUpBtn)
        screen.answerSignIn("not-an-email")
        // A malformed email is refused by the server, and its field errors are listed in a dialog.
        assertEquals("The given data was invalid.", shadowOf(shownDialog()).title)
        assertEquals(listOf("The email must be a valid email address."), shadowOf(shownDialog()).items.map { it.toString() })

        screen.tap(R.id.googleSignUpBtn)
        screen.answerSignIn(user.email)
        assertEquals(MainActivity::class.java, nextStarted(screen))
        assertEquals(user.token, users.getUserFromSharedPreferences().token)
    }

    @Test
    fun cancelledSignInsStayOnLogIn() {
        val screen = Robolectric.buildActivity(Login::class.java).setup().get()
        screen.tap(R.id.googleSignUpBtn)
        // Holds the progress dialog shown by the tap, to check that a cancel hides it.
        val progress = ShadowDialog.getLatestDialog()
        screen.answerSignIn(null)
        assertFalse(progress.isShowing)
        screen.tap(R.id.facebookSignUpBtn)
        screen.answerSignIn(null)
        assertEquals("Operation Canceled !!!", ShadowToast.getTextOfLatestToast())
        assertFalse(progress.isShowing)
        // Both sign-in requests were consumed by answerSignIn, so null here means the cancels
        // opened nothing else.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun socialSignUpCompletesTheProfileAndOpensWelcomeUser() {
        val email = TestServer.newEmail()
        // The social-auth endpoint registers a fresh email and returns the user that is signed in
        // here.
        TestServer.signIn(Gson().fromJson(TestServer.post("social-auth", "email" to email, "social" to "google"), User::class.java))
        val screen = Robolectric.buildActivity(SocialSignUp::class.java).setup().get()
        screen.type(R.id.namesText, "Cy Dunn")
        screen.type(R.id.phoneText, "803 123 4567")
        screen.tap(R.id.selectGenderBtn)
        shadowOf(shownDialog()).clickOnItem(0)
        screen.tap(R.id.signUpNextBtn)
        assertEquals(WelcomeUser::class.java, nextStarted(screen))
        // No phone code is picked on this screen, so "803 123 4567" is stored as "18031234567"
        // with a leading 1. Gender item 0 is "Male".
        assertEquals(listOf(email, "Cy Dunn", "Male", "18031234567"),
                users.getUserFromSharedPreferences().let { listOf(it.email, it.name, it.gender, it.phone) })
    }

    @Test
    fun aTappedMapPointIsSavedAndWelcomeUserShowsIt() {
        TestServer.signIn(TestServer.registeredUser())
        val screen = Robolectric.buildActivity(UserLocation::class.java).setup().get()
        // Runs the queued main-thread work, so the map fragment has its map before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val map = (screen.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).map
        PhoneGeocoder.offline = true
        // The geocoder is offline only for this click, and finally restores the flag even if the
        // click throws.
        try { map.click(LatLng(6.69, -1.62)) } finally { PhoneGeocoder.offline = false }
        screen.tap(R.id.useLocationBtn)
        // A click whose lookup failed leaves no location, so the button refuses with a toast.
        assertEquals("User Location Cannot Be Null", ShadowToast.getTextOfLatestToast())

        PhoneGeocoder.addresses = listOf(Address(Locale.UK).apply { setAddressLine(0, "Open field") })
        // An address with no locality or country, replaced by the next click.
        map.click(LatLng(6.0, -1.0))
        PhoneGeocoder.addresses = address("4 Adum Road, Kumasi")
        map.click(LatLng(6.69, -1.62))
        screen.tap(R.id.useLocationBtn)
        // Only the last click's address, town, country and coordinates are saved.
        assertEquals(WelcomeUser::class.java, nextStarted(screen))
        assertEquals(listOf("4 Adum Road, Kumasi", "Kumasi", "Ghana", "6.69", "-1.62"),
                users.getUserFromSharedPreferences().let { listOf(it.address, it.town, it.country, it.latitude, it.longitude) })

        PhoneGeocoder.addresses = address("the device's own address")
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 5.6; longitude = -0.19; time = System.currentTimeMillis() })
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val welcome = Robolectric.buildActivity(WelcomeUser::class.java).setup().get()
        // The device fix geocodes to a different line, yet the welcome screen shows the address
        // picked on the map.
        until { welcome.findViewById<TextView>(R.id.userLocationText).text.toString() == "4 Adum Road, Kumasi" }
    }

    @Test
    fun anErrorPageShowsAnErrorAndLeavesSocialSignUpAndResetUsable() {
        TestServer.signIn(TestServer.registeredUser())
        TestServer.behindGateway {
            // Both activities are built inside the gateway block, so each request made by either
            // screen goes through it.
            for ((screen, button) in listOf(Robolectric.buildActivity(SocialSignUp::class.java).setup().get() to R.id.signUpNextBtn,
                    Robolectric.buildActivity(ResetPassword::class.java).setup().get() to R.id.resetPasswordBtn)) {
                val shown = ShadowToast.shownToastCount()
                screen.tap(button)
                until { ShadowToast.shownToastCount() > shown }
                assertEquals("An Error Occurred", ShadowToast.getTextOfLatestToast())
                // After the error toast, each button must still be clickable so the action can be
                // retried.
                assertTrue(screen.findViewById<View>(button).isClickable)
            }
        }
    }

    @Test
    fun resetPasswordAnswersAKnownEmailAndRefusesAnUnknownOne() {
        val user = TestServer.registeredUser()
        val screen = Robolectric.buildActivity(ResetPassword::class.java).setup().get()
        screen.type(R.id.resetPasswordEmail, user.email)
        screen.tap(R.id.resetPasswordBtn)
        // A known email gets a single toast that names the address the link went to.
        until { ShadowToast.shownToastCount() == 1 }
        assertEquals("A password reset link has been sent to ${user.email}.", ShadowToast.getTextOfLatestToast())

        screen.type(R.id.resetPasswordEmail, "nobody@example.com")
        screen.tap(R.id.resetPasswordBtn)
        // An unknown email is refused with a dialog message instead of a toast.
        assertEquals("We can't find a user with that email address.", shadowOf(shownDialog()).message)
    }
}
