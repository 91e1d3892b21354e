/*
 * End-to-end Robolectric tests of the UPLOAD tab against the test server. Shadow camera and
 * geocoder classes supply a drawn receipt photo and a fixed address. Each test signs a user in,
 * builds MainActivity on tab 2 and drives capture, the receipt list, the status panels, item
 * details and re-upload. Results are checked on screen and through the server's receipts route.
 * Receipts are seeded either through the app or by posting to the upload route directly. Native
 * graphics mode makes bitmaps real, so the drawn text can be read and decoded sizes can be
 * checked.
 */
package com.jaldedex.lostprices

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaldedex.lostprices.TestServer.until
import com.jaldedex.lostprices.adapters.ReceiptItemsAdapter
import com.jaldedex.lostprices.console.PhoneCamera
import com.jaldedex.lostprices.console.PhoneGeocoder
import com.jaldedex.lostprices.models.Receipt
import com.jaldedex.lostprices.models.User
import com.jaldedex.lostprices.utils.CameraPreview
import com.jaldedex.lostprices.utils.UtilData
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.Locale

/** On a tall phone, so that five receipts and the details panel show. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneGeocoder::class, PhoneCamera::class], qualifiers = "w360dp-h1100dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReceiptsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun phone() {
        // This runs before each test: it installs the camera double, registers Picasso's provider
        // and grants location. It also fixes both the geocoder's answer and the last GPS position.
        PhoneCamera.install(app)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        PhoneGeocoder.addresses = listOf(Address(Locale.UK).apply { setAddressLine(0, "Plot 12 Kampala Road, Kampala, Uganda") })
        // Latitude 0.31 reappears as the uploaded receipt's latitude in the capture test.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 0.31; longitude = 32.58; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    }

    @Test
    fun capturedReceiptIsRecognizedUploadedAndListed() {
        val user = TestServer.registeredUser()
        val tab = uploadTab(user)
        assertTrue(tab.findViewById<FrameLayout>(R.id.cameraPreview).getChildAt(0) is CameraPreview)
        // The landscape photo is the receipt turned left. The empty strings leave blank lines
        // between the header, the heading, the items and the totals.
        PhoneCamera.photo = photo(landscape = true, "SUPER SHOP LTD", "Tel: 0414 123456", "TIN: 1000234567", "Receipt No: 4521",
                "Date: 2024-03-15 14:32", "", "ITEM QTY PRICE", "", "", "Sugar 1kg 4,500", "Milk 500ml 2,000", "", "",
                "TOTAL 6,500", "CASH 10,000", "CHANGE 3,500")

        tab.findViewById<View>(R.id.captureImageBtn).performClick()

        val message = successMessage()
        val receipt = receipts(user).single()
        assertEquals("Receipt uploaded: ${receipt.totalPoints} points awarded.", message)
        // The server is expected to store status 2, the receipt number read from the photo, the
        // geocoder's address and the fix's latitude as a string.
        assertEquals(listOf(2, "4521", "Plot 12 Kampala Road, Kampala, Uganda", "0.31"), listOf(receipt.status, receipt.number, receipt.address, receipt.latitude))
        assertEquals(listOf("Sugar 1kg", "Milk"), receipt.items.map { it.name })
        assertEquals(listOf("1000234567", "2024-03-15", "14:32"), receipt.items[0].details.run { listOf(tin, receiptDate, receiptTime) })
        // The image fetched back from the server must be taller than it is wide, so the landscape
        // capture has to be turned upright before upload.
        BitmapFactory.decodeStream(URL(receipt.imageURL()).openStream()).run { assertTrue("turned upright", height > width) }
        until { rows(tab).size == 1 }
        assertEquals(R.drawable.ic_check_white_24dp, statusIcon(rows(tab)[0]))
    }

    @Test
    fun refusedUploadShowsTheServersMessage() {
        // The server does not know this token, and the tab must show the server's refusal text as
        // a toast.
        val tab = uploadTab(Gson().fromJson("""{"name":"Ann","token":"not-a-user"}""", User::class.java))
        PhoneCamera.photo = photo(false)
        tab.findViewById<View>(R.id.captureImageBtn).performClick()
        until { ShadowToast.getTextOfLatestToast() == "Unauthenticated." }
    }

    @Test
    fun eachStatusShowsItsIconAndPanel() {
        val user = TestServer.registeredUser()
        // The five uploads differ only in what was read, so each gets a different status. The
        // receipt first in the server's list is then closed, and it must also be the first row on
        // screen.
        upload(user, "content" to "")
        upload(user, "content" to "blurred")
        upload(user, "content" to "TOTAL 500", "total" to "500")
        upload(user, "content" to "Bread 500", "items" to """[{"name":"Bread","price":"500"}]""")
        upload(user, "content" to "Milk 900", "items" to """[{"name":"Milk","price":"900"}]""")
        close(user, receipts(user)[0].id)
        val tab = uploadTab(user)
        until { rows(tab).size == 5 }

        // Each row is clicked and the panel is read straight after, so each triple pairs that
        // row's icon with the status text and add-details visibility its click shows.
        val panels = rows(tab).map { row ->
            row.performClick()
            listOf(statusIcon(row), tab.findViewById<TextView>(R.id.receiptStatus).text.toString(), tab.findViewById<View>(R.id.addDetailsButton).visibility)
        }

        // Only the awarded state and the re-upload state show the add-details button.
        assertEquals(listOf(
                listOf(R.drawable.ic_check_white_24dp, "Receipt Status : Closed", View.GONE),
                listOf(R.drawable.ic_check_white_24dp, "Receipt Status : Uploaded, 12 Points Awarded", View.VISIBLE),
                listOf(R.drawable.ic_check_white_24dp, "Receipt Status : Uploaded, Pending For Review", View.GONE),
                listOf(R.drawable.ic_more_horiz_white_24dp, "Receipt Status : Awaiting for Re-upload", View.VISIBLE),
                listOf(R.drawable.ic_close_black_24dp, "Receipt Status : Unsuccessful", View.GONE)), panels)
        // The shared button is checked after passing through the re-upload panel, so the awarded
        // panel must set its own label rather than keep an earlier one.
        rows(tab)[3].performClick()
        rows(tab)[1].performClick()
        assertEquals("ADD ITEM DETAILS", tab.findViewById<TextView>(R.id.addDetailsButton).text.toString())
    }

    @Test
    fun addDetailsListsItemsTakesTheirPhotosAndCloses() {
        val user = TestServer.registeredUser()
        upload(user, "content" to "Bread 500 Milk 900", "items" to """[{"name":"Bread","price":"500"},{"name":"Milk","price":"900"}]""")
        val tab = uploadTab(user)
        until { rows(tab).size == 1 }
        rows(tab)[0].performClick()
        tab.findViewById<View>(R.id.addDetailsButton).performClick()
        val list = tab.findViewById<RecyclerView>(R.id.receiptsItemsRecyclerView)
        until { list.childCount == 2 }
        val items = (0..1).map { list.getChildAt(it) }
        assertEquals(listOf("Bread", "Milk"), items.map { it.findViewById<EditText>(R.id.itemName).text.toString() })

        // Typing in the name field must update the adapter's shared item list at once, with no
        // save.
        items[0].findViewById<EditText>(R.id.itemName).setText("White bread")
        assertEquals("White bread", ReceiptItemsAdapter.receiptItems[0].name)

        // A cancelled camera result must be refused with this toast.
        itemPhoto(items[1], R.id.cameraButton, Activity.RESULT_CANCELED) { it }
        assertEquals("Image Cannot Be NULL", ShadowToast.getTextOfLatestToast())

        PhoneCamera.photo = photo(false)
        // The gallery answer points at a real JPEG file, while the camera double produces the
        // camera answer from its photo.
        val picture = File.createTempFile("bread", ".jpg").apply { writeBytes(photo(false)) }
        itemPhoto(items[0], R.id.galleryButton) { PhoneCamera.pick(app, picture) }
        itemPhoto(items[1], R.id.cameraButton) { PhoneCamera.capture(app, it) }
        // Both item photos must reach the server before saving. Saving then closes the receipt,
        // which is status 4, and keeps the edited name.
        until { receipts(user)[0].items.all { it.image.isNotEmpty() } }
        tab.findViewById<View>(R.id.saveItems).performClick()
        until { tab.findViewById<TextView>(R.id.receiptStatus).text.toString() == "Receipt Status : Closed" }
        assertEquals(4, receipts(user)[0].status)
        until { receipts(user)[0].items.map { it.name } == listOf("White bread", "Milk") }
    }

    @Test
    fun withoutPermissionsTheTabAsksForCameraAndLocationInOneRequestThenUsesBoth() {
        // Location is denied first, and the request made at start-up is refused. Only the request
        // made after switching to tab 2 is granted, and it must hold both camera and location.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        TestServer.signIn(TestServer.registeredUser())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestServer.answerPermissions(main, grant = false)
        main.get().findViewById<ViewPager>(R.id.viewpager).currentItem = 2
        assertTrue(TestServer.answerPermissions(main, grant = true).containsAll(listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)))
        val tab = main.get().supportFragmentManager.fragments.first { it is UploadFragment }.view!!
        assertTrue(tab.findViewById<FrameLayout>(R.id.cameraPreview).getChildAt(0) is CameraPreview)
        // After the grant, the tab must read the fix and show its geocoded address without being
        // rebuilt.
        until { tab.findViewById<TextView>(R.id.userLocationText).text.toString() == "Plot 12 Kampala Road, Kampala, Uganda" }

        // A new fix is delivered after the activity is destroyed, and the looper is drained. This
        // runs any location updates the tab did not stop, and the test passes only if they do not
        // throw.
        main.pause().stop().destroy()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 0.32; longitude = 32.59; time = System.currentTimeMillis() })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun reUploadReplacesTheReceiptsImage() {
        val user = TestServer.registeredUser()
        // A blurred receipt offers re-upload. Capturing again from its panel must keep the
        // receipt's id and replace only its image.
        upload(user, "content" to "blurred")
        val before = receipts(user).single()
        val tab = uploadTab(user)
        until { rows(tab).size == 1 }
        rows(tab)[0].performClick()
        tab.findViewById<View>(R.id.addDetailsButton).performClick()
        PhoneCamera.photo = photo(false)

        tab.findViewById<View>(R.id.captureImageBtn).performClick()

        successMessage()
        val after = receipts(user).single()
        assertEquals(before.id, after.id)
        assertNotEquals(before.imageURL(), after.imageURL())
    }

    @Test
    fun compressSaveBitmapToFileShrinksTheFileInPlace() {
        val file = File.createTempFile("photo", ".jpeg")
        file.outputStream().use { Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        val length = file.length()

        // 3000×2000 is halved while its longer side is over 1280: 3000 at sample size 1 and 1500
        // at 2 are both too large, and 750 at 4 is not. So the saved image is 750×500, still red,
        // and smaller than the quality-100 original.
        assertEquals(file, UtilData().compressSaveBitmapToFile(file))

        val saved = BitmapFactory.decodeFile(file.path)
        val pixel = saved.getPixel(9, 9)
        assertEquals(listOf(750, 500, true), listOf(saved.width, saved.height, Color.red(pixel) > 240 && Color.green(pixel) < 16))
        assertTrue(file.length() < length)
    }

    /** MainActivity of the signed-in user on its UPLOAD tab, the camera permissions it asks for granted; the tab's view. */
    private fun uploadTab(user: User): View {
        TestServer.signIn(user)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<ViewPager>(R.id.viewpager).currentItem = 2
        // The pager creates the tab's fragment later, so this polls until the fragment has a view
        // before reading the permission request it made.
        until { main.supportFragmentManager.fragments.any { it is UploadFragment && it.view != null } }
        val asked = shadowOf(main).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // An IntArray of zeros means each permission is granted, since PERMISSION_GRANTED is 0.
        // The result goes to the activity as the system would deliver it.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        return main.supportFragmentManager.fragments.first { it is UploadFragment }.view!!
    }

    /**
     * Only rows the list has laid out are returned, which the tall screen qualifier raises to
     * five.
     */
    private fun rows(tab: View): List<View> = tab.findViewById<RecyclerView>(R.id.capturedImagesView).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * The icon is identified by the resource id its drawable was created from.
     */
    private fun statusIcon(row: View) = shadowOf(row.findViewById<ImageView>(R.id.statusImage).drawable).createdFromResId

    /** The success dialog's message, once it shows. */
    private fun successMessage(): String {
        until { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.successMessage) != null }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.successMessage).text.toString()
    }

    /** Taps an item's photo, then the dialog's button, answers its request and uploads. */
    private fun itemPhoto(row: View, button: Int, result: Int = Activity.RESULT_OK, answer: (Intent) -> Intent) {
        row.findViewById<View>(R.id.itemImage).performClick()
        until { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View>(button) != null } == true }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(button).performClick()
        val main = shadowOf(row.context as Activity)
        // The button started an activity for result. That request is answered with the given code
        // and with the intent that answer builds from it, and only then is the dialog's upload
        // button pressed.
        val request = main.nextStartedActivityForResult.intent
        main.receiveResult(request, result, answer(request))
        dialog.findViewById<View>(R.id.uploadImage).performClick()
    }

    /** Posts a receipt to the upload route as the app does, with the given read fields. */
    private fun upload(user: User, vararg fields: Pair<String, String>) =
            TestServer.upload(user, "receipt/upload", "latitude" to "0.31", "longitude" to "32.58", *fields, photo = photo(false))

    private fun close(user: User, id: Int) = TestServer.upload(user, "receipt/$id/close", photo = null)

    private fun receipts(user: User): List<Receipt> =
            Gson().fromJson(TestServer.get(user, "receipts"), object : TypeToken<List<Receipt>>() {}.type)

    /** A camera's JPEG of the lines printed black on white; a landscape one is the receipt turned left. */
    private fun photo(landscape: Boolean, vararg lines: String): ByteArray {
        // The height is 60 plus 40 per line, which fits baselines at 60, 100, 140 and so on. For
        // example, the 16-line capture photo is 600×700, with its last baseline at 660.
        var bitmap = Bitmap.createBitmap(600, 60 + 40 * lines.size, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { textSize = 28f; isAntiAlias = true; color = Color.BLACK }
        Canvas(bitmap).apply { drawColor(Color.WHITE); lines.forEachIndexed { i, line -> drawText(line, 30f, 60f + 40 * i, paint) } }
        // Rotating by -90 turns the image left, so 600×700 becomes 700×600, which is what the
        // upright check after upload relies on.
        if (landscape) bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(-90f) }, true)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }
}
