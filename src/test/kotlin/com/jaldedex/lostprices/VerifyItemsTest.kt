/*
 * Tests the VerifyItems screen, where a signed-in user judges photos of items that other users
 * uploaded. openWithItemsToVerify has a second registered user upload a two-item receipt with
 * photos, signs in the verifier, and waits until the carousel shows a page. choose() taps one
 * image on the current page and runs the looper until its check mark shows, then two seconds more
 * so the carousel can turn the page. Points are read back from TestServer as the verifier, to see
 * what each action earned.
 */
package com.jaldedex.lostprices

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.jaldedex.lostprices.TestServer.until
import com.squareup.picasso.PicassoProvider
import com.synnapps.carouselview.CarouselView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VerifyItemsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own newly registered
     * verifier.
     */
    private val verifier = TestServer.registeredUser()

    /** VerifyItems opened by the verifier after another user uploaded two photographed items of one product. */
    private fun openWithItemsToVerify(): CarouselView {
        // Two spellings of one product give the verifier two photos to choose between.
        TestServer.uploadReceipt(TestServer.registeredUser(), "Milk 1L", "milk 1l")
        TestServer.signIn(verifier)
        Robolectric.setupContentProvider(PicassoProvider::class.java) // the phone starts it with the app
        val screen = Robolectric.buildActivity(VerifyItems::class.java).setup().get()
        val carousel = screen.findViewById<CarouselView>(R.id.carouselView)
        // The carousel has no page until the screen's request to the server has been answered.
        until { carousel.currentView != null }
        return carousel
    }

    private fun choose(carousel: CarouselView, image: Int, check: Int) {
        carousel.currentView.findViewById<View>(image).performClick()
        until { carousel.currentView.findViewById<View>(check).visibility == View.VISIBLE }
        // Two seconds of looper time let the screen's delayed move to the next page run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun choosingAnImagePostsItShowsItsCheckAndMovesOnFromTheLastPageToTheFirst() {
        val carousel = openWithItemsToVerify()
        assertEquals("Milk 1L", carousel.currentView.findViewById<TextView>(R.id.item_name).text)

        choose(carousel, R.id.item_image_one, R.id.item_image_one_check)
        // Choosing on the first page moves on to the second.
        assertEquals(1, carousel.currentItem)
        // Jumping straight to the last page, without animation, checks that a choice there wraps
        // round to page 0.
        carousel.setCurrentItem(carousel.pageCount - 1, false)
        choose(carousel, R.id.item_image_two, R.id.item_image_two_check)
        assertEquals(0, carousel.currentItem)
        // Two choices leave the verifier with 2 points on the server.
        assertEquals(2, JSONObject(TestServer.get(verifier, "points")).getInt("points"))
    }

    @Test
    fun ownPhotoFromTheGalleryOrTheCameraIsUploadedAndShowsSuccess() {
        val carousel = openWithItemsToVerify()
        val screen = carousel.context as VerifyItems
        carousel.currentView.findViewById<View>(R.id.galleryButton).performClick()
        // The gallery result points at media row 9999, which was never inserted, so there is no
        // file behind it and the screen shows a toast.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK,
                Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 9999)))
        assertEquals("File Cannot Be Null", ShadowToast.getTextOfLatestToast())
        // A real media row with the JPEG written into it gives the next gallery result a readable
        // file.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "own.jpg") })!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(TestServer.PHOTO) }
        carousel.currentView.findViewById<View>(R.id.galleryButton).performClick()
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent().setData(uri))
        until { screen.supportFragmentManager.fragments.filterIsInstance<SuccessDialogFragment>().size == 1 }

        // The device is given a camera, the camera and storage permissions, and an app that
        // resolves ACTION_IMAGE_CAPTURE, as a phone with a camera app would have them.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        // The camera upload is made from the second page.
        carousel.setCurrentItem(1, false)
        carousel.currentView.findViewById<View>(R.id.cameraButton).performClick()
        val capture = shadowOf(screen).nextStartedActivity
        // Like a camera app, the test writes the photo to the EXTRA_OUTPUT Uri the screen
        // supplied, then answers RESULT_OK with no data.
        app.contentResolver.openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(TestServer.PHOTO) }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null)

        until { screen.supportFragmentManager.fragments.filterIsInstance<SuccessDialogFragment>().size == 2 }
        val shown = screen.supportFragmentManager.fragments.filterIsInstance<SuccessDialogFragment>()
        // The second dialog comes from the camera upload and reports its award.
        assertEquals("Photo uploaded: 3 points awarded.", shown[1].view!!.findViewById<TextView>(R.id.successMessage).text)
        // Two photo uploads at 3 points each give 6.
        assertEquals(6, JSONObject(TestServer.get(verifier, "points")).getInt("points"))
    }

    @Test
    fun nothingLeftToVerifyShowsEmpty() {
        // The verifier first answers every offered item with image 1 through the api, so the
        // screen finds nothing left to verify.
        val offers = JSONArray(TestServer.get(verifier, "verify-items"))
        for (i in 0 until offers.length()) {
            TestServer.post("verify-item/${offers.getJSONObject(i).getInt("id")}", "auth" to verifier.token, "image" to 1)
        }
        TestServer.signIn(verifier)
        val screen = Robolectric.buildActivity(VerifyItems::class.java).setup().get()
        // The empty state reuses the error layout, with the text "Empty".
        until { screen.findViewById<View>(R.id.errorLayout).visibility == View.VISIBLE }
        assertEquals("Empty", screen.findViewById<TextView>(R.id.errorText).text)
    }
}
