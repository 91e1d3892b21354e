/*
 * Walks the email registration screens, login, password reset and the final location step, each
 * one against the test server. A test builds one activity, fills its fields through TestServer's
 * type and tap, then checks the next activity started, the dialog shown, or what
 * UserAuthentication and LocalSavedData stored in shared preferences. Later steps of the flow are
 * opened directly after TestServer.signIn, so every step can be tested on its own. Server refusals
 * come back as dialogs with a title, a message or a list of field errors, while error pages and
 * lost connections come back as toasts.
 */
package com.jaldedex.lostprices

import android.app.DatePickerDialog
import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import com.jaldedex.lostprices.TestServer.nextStarted
import com.jaldedex.lostprices.TestServer.shownDialog
import com.jaldedex.lostprices.TestServer.tap
import com.jaldedex.lostprices.TestServer.type
import com.jaldedex.lostprices.TestServer.until
import com.jaldedex.lostprices.console.PhoneGeocoder
import com.jaldedex.lostprices.providers.LocalSavedData
import com.jaldedex.lostprices.providers.UserAuthentication
import org.junit.Assert.assertEquals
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
class SignUpFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer.server
    /**
     * A getter, so each read creates a new UserAuthentication over the same application context.
     */
    private val users get() = UserAuthentication(app)

    @Test
    fun emailSignUpSendsTheFormAndOpensTheCodeScreen() {
        val screen = Robolectric.buildActivity(EmailSignUp::class.java).setup().get()
        // The category picker lists what has been cached in shared preferences, so the test waits
        // for that cache before opening the picker.
        until { LocalSavedData(app).getCategoriesFromSharedPreferences().isNotEmpty() }
        val email = TestServer.newEmail()
        screen.type(R.id.namesText, "Ann Bell")
        screen.type(R.id.emailText, email)
        screen.type(R.id.phoneText, "0803 123 4567")
        screen.tap(R.id.selectGenderBtn)
        shadowOf(shownDialog()).clickOnItem(1)
        screen.tap(R.id.dateOfBirthText)
        (shownDialog() as DatePickerDialog).run { updateDate(1990, 4, 9); getButton(DatePickerDialog.BUTTON_POSITIVE).performClick() }
        screen.tap(R.id.phoneCode)
        shadowOf(shownDialog()).clickOnItem(6)
        categoryBoxes(screen)[1].performClick()

        screen.tap(R.id.signUpNextBtn)

        assertEquals(UserAuthenticationSignUp::class.java, nextStarted(screen))
        val user = users.getUserFromSharedPreferences()
        // The phone number has its spaces and leading zero removed, and the code picked at list
        // position 6 is put in front.
        assertEquals(listOf("Ann Bell", email, "Female", "1990-05-09", "2348031234567"),
                listOf(user.name, user.email, user.gender, user.dob, user.phone))
        assertEquals(listOf("Pharmacy"), user.categories.map { it.name })
    }

    /**
     * Reopens the picker on every call: the open dialog is dismissed first, so the newly shown one
     * is the latest and its rows reflect the stored ticks.
     */
    private fun categoryBoxes(screen: EmailSignUp): List<CheckBox> {
        ShadowDialog.getLatestDialog()?.dismiss()
        screen.tap(R.id.selectCategoryBtn)
        // The elvis default covers the moment before the dialog or list exists, and more than one
        // bound row means the list has loaded.
        until { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.categoriesList)?.childCount ?: 0 > 1 }
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.categoriesList)
        // Each row view is itself the CheckBox.
        return (0 until list.childCount).map { list.getChildAt(it) as CheckBox }
    }

    @Test
    fun categoryTicksAreKeptAcrossOpeningsAndUntickingRemovesThem() {
        val screen = Robolectric.buildActivity(EmailSignUp::class.java).setup().get()
        until { LocalSavedData(app).getCategoriesFromSharedPreferences().isNotEmpty() }
        categoryBoxes(screen)[0].performClick()
        categoryBoxes(screen)[2].performClick()
        // Boxes 0 and 2 stay ticked after the dialog is closed and reopened, so the ticks are read
        // back from storage.
        assertEquals(listOf(true, false, true), categoryBoxes(screen).take(3).map { it.isChecked })
        categoryBoxes(screen)[0].performClick()
        // Box 0 is unticked and then ticked again, and box 2 is unticked, which leaves only box 0
        // saved. Its category id is 1.
        categoryBoxes(screen)[0].performClick()
        categoryBoxes(screen)[2].performClick()
        assertEquals(listOf(1), LocalSavedData(app).getUserCategoriesInSharedPreferences().map { it.id })
    }

    @Test
    fun refusalWithArgsListsEachProblem() {
        val screen = Robolectric.buildActivity(EmailSignUp::class.java).setup().get()
        // Sending an empty form gets the server's refusal as a dialog: the summary becomes the
        // title and each field error becomes one item.
        screen.tap(R.id.signUpNextBtn)
        val dialog = shownDialog()
        assertEquals("The given data was invalid.", shadowOf(dialog).title)
        assertEquals(listOf("The name field is required.", "The email field is required."), shadowOf(dialog).items.map { it.toString() })
    }

    @Test
    fun confirmationCodeIsCheckedByTheServer() {
        val email = TestServer.newEmail()
        // Registers a fresh email and signs that user in, so the code screen has a user to
        // confirm.
        TestServer.signIn(com.google.gson.Gson().fromJson(TestServer.post("register", "name" to "Ann", "email" to email), com.jaldedex.lostprices.models.User::class.java))
        val screen = Robolectric.buildActivity(UserAuthenticationSignUp::class.java).setup().get()
        // A code the server rejects first, and its message is shown in a dialog.
        screen.type(R.id.confirmationCode, "000000")
        screen.tap(R.id.confirmationButton)
        assertEquals("The confirmation code is wrong.", shadowOf(shownDialog()).message)

        // Closes the error dialog before the right code, read back from the fake server, is typed.
        shownDialog().getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick()
        screen.type(R.id.confirmationCode, server.confirmationCode(email))
        screen.tap(R.id.confirmationButton)
        assertEquals(ConfirmPassword::class.java, nextStarted(screen))
        // Confirmation moves the saved registration stage to 1.
        assertEquals(1, LocalSavedData(app).getRegistrationStageFromSharedPreferences())
    }

    @Test
    fun passwordsMustMatchThenTheServerSavesIt() {
        val user = TestServer.registeredUser()
        TestServer.signIn(user)
        val screen = Robolectric.buildActivity(ConfirmPassword::class.java).setup().get()
        screen.type(R.id.password, "secret22")
        screen.type(R.id.confirmPassword, "secret23")
        screen.tap(R.id.createAccountButton)
        assertEquals("Passwords don't match", shadowOf(shownDialog()).message)

        screen.type(R.id.confirmPassword, "secret22")
        screen.tap(R.id.createAccountButton)
        assertEquals(WelcomeUser::class.java, nextStarted(screen))
        // Logging in with the new password gives back the same token, which proves the server
        // stored the password.
        assertTrue(TestServer.post("login", "email" to user.email, "password" to "secret22").contains(user.token))
    }

    @Test
    fun emailLogInOpensMainOrShowsTheServersRefusal() {
        val user = TestServer.registeredUser()
        val screen = Robolectric.buildActivity(Login::class.java).setup().get()
        screen.type(R.id.email, user.email)
        screen.type(R.id.password, "wrong-password")
        screen.tap(R.id.signUp)
        assertEquals("These credentials do not match our records.", shadowOf(shownDialog()).message)

        // The password TestServer gives a registered user, so this login succeeds and stores that
        // user's token.
        screen.type(R.id.password, "secret1")
        screen.tap(R.id.signUp)
        assertEquals(MainActivity::class.java, nextStarted(screen))
        assertEquals(user.token, users.getUserFromSharedPreferences().token)
    }

    @Test
    fun anErrorPageOrNoNetworkLetsTheCodeAndFinishStepsBeRetried() {
        TestServer.signIn(TestServer.registeredUser())
        // Three cases: an error page on the code step, an error page on the finish step, and no
        // network on the finish step.
        for ((offline, step, button) in listOf(Triple(false, UserAuthenticationSignUp::class.java, R.id.confirmationButton),
                Triple(false, WelcomeUser::class.java, R.id.finishRegistrationBtn), Triple(true, WelcomeUser::class.java, R.id.finishRegistrationBtn))) {
            TestServer.behindGateway(offline) {
                val screen = Robolectric.buildActivity(step).setup().get()
                // The toast count is taken before the tap, so the wait below needs a new toast and
                // not an earlier one.
                val shown = ShadowToast.shownToastCount()
                screen.tap(button)
                // The button must become clickable again after the failure, so the step can be
                // retried.
                until { ShadowToast.shownToastCount() > shown && screen.findViewById<View>(button).isClickable }
                // Only the error-page cases have their toast text checked, and the offline toast
                // text is left unchecked.
                if (!offline) assertEquals("An Error Occurred", ShadowToast.getTextOfLatestToast())
            }
        }
    }

    @Test
    fun welcomeUserSendsTheDeviceLocationAndOpensMain() {
        TestServer.signIn(TestServer.registeredUser())
        // Locality and country name are set so that town and country can be checked as well as the
        // address line.
        PhoneGeocoder.addresses = listOf(Address(Locale.UK).apply { setAddressLine(0, "12 Oxford Street, Accra"); locality = "Accra"; countryName = "Ghana" })
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 5.6; longitude = -0.19; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = Robolectric.buildActivity(WelcomeUser::class.java).setup().get()
        // Finish is tapped only after the geocoded address has been saved locally.
        until { users.getUserFromSharedPreferences().address.isNotEmpty() }

        screen.tap(R.id.finishRegistrationBtn)

        assertEquals(MainActivity::class.java, nextStarted(screen))
        val user = users.getUserFromSharedPreferences()
        // Coordinates are stored as strings, formatted as "5.6" and "-0.19".
        assertEquals(listOf("12 Oxford Street, Accra", "Accra", "Ghana", "5.6", "-0.19"),
                listOf(user.address, user.town, user.country, user.latitude, user.longitude))
    }
}
