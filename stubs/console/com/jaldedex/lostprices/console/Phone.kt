package com.jaldedex.lostprices.console

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.jaldedex.lostprices.SplashScreen
import com.jaldedex.lostprices.server.LostPricesServer
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Locale

/**
 * Stand-in for the phone: runs the app under Robolectric from SplashScreen against the server
 * stand-in, prints the screen and takes the user's input from stdin (see `help`).
 * Run through stubs/start, not as a test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneGeocoder::class, PhoneCamera::class], qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Phone {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private var pending: Pair<Activity, Intent>? = null
    private var toasts = 0
    private val top get() = stack.last().get()
    /** The screen the frames are drawn on (a canvas without pixels would clip every view away). */
    private val frame = app.resources.displayMetrics.let { Canvas(Bitmap.createBitmap(it.widthPixels, it.heightPixels, Bitmap.Config.ARGB_8888)) }

    @Test
    fun run() {
        val server = LostPricesServer.start(0)
        System.setProperty("lostprices.host", "http://127.0.0.1:${server.port()}/")
        println("server stand-in at ${System.getProperty("lostprices.host")}")
        PhoneCamera.install(app)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        launch(Intent(app, SplashScreen::class.java))
        screen()
        while (true) {
            print("> ")
            val line = readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            println(line)
            val words = line.split(Regex("\\s+"), 2)
            val rest = words.getOrElse(1) { "" }
            try {
                when (words[0]) {
                    "quit" -> break
                    "help" -> println(HELP)
                    "screen" -> {}
                    "tap" -> generateSequence(find(rest)) { it.parent as? View }.first { it.isClickable }.performClick()
                    "type" -> rest.split(" ", limit = 2).let { (find(it[0]) as EditText).setText(it.getOrElse(1) { "" }) }
                    "choose" -> shadowOf(dialog() as AlertDialog).clickOnItem(rest.toInt())
                    "date" -> rest.split(" ").map { it.toInt() }.let { (y, m, d) ->
                        (dialog() as DatePickerDialog).apply { updateDate(y, m - 1, d); getButton(Dialog.BUTTON_POSITIVE).performClick() }
                    }
                    "back" -> dialog()?.cancel() ?: top.onBackPressed()
                    "wait" -> repeat((rest.toDouble() * 10).toInt()) { Thread.sleep(100); idle(100) }
                    "location" -> location(rest.split(" ", limit = 3))
                    "grant" -> grant()
                    "account" -> rest.split(" ", limit = 2).let { answer(Activity.RESULT_OK, Intent()
                        .putExtra(GoogleSignIn.EXTRA_EMAIL, it[0]).putExtra(GoogleSignIn.EXTRA_NAME, it.getOrElse(1) { "" })) }
                    "cancel" -> answer(Activity.RESULT_CANCELED, null)
                    "photo" -> { PhoneCamera.photo = File(rest).readBytes()
                        pending?.second?.takeIf { it.action == MediaStore.ACTION_IMAGE_CAPTURE }?.let { answer(Activity.RESULT_OK, PhoneCamera.capture(app, it)) } }
                    "pick" -> answer(Activity.RESULT_OK, PhoneCamera.pick(app, File(rest)))
                    else -> println("unknown command; try help")
                }
            } catch (e: Exception) {
                println("! $e")
            }
            idle(300)
            settle()
            screen()
        }
        server.stop()
    }

    /** Lets the clock run, drawing a frame every 50 ms as the screen would. */
    private fun idle(ms: Long) {
        for (step in 0..ms / 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - step * 50)))
            stack.lastOrNull()?.get()?.window?.decorView?.draw(frame)
        }
    }

    private fun launch(intent: Intent) {
        stack.lastOrNull()?.pause()?.stop()
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.add(Robolectric.buildActivity(cls, intent).setup())
    }

    /** Starts what the app asked for, keeps outside requests for an answer, drops finished screens. */
    private fun settle() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (intent.component?.packageName == app.packageName) launch(intent)
            else pending = top to intent
            idle(0)
        }
        for (controller in stack.filter { it.get().isFinishing }) {
            val wasTop = controller === stack.last()
            controller.pause().stop().destroy()
            stack.remove(controller)
            if (wasTop) stack.lastOrNull()?.restart()?.resume()
        }
        if (stack.isEmpty()) { println("(the app has closed)"); System.exit(0) }
    }

    private fun answer(code: Int, data: Intent?) {
        val (activity, request) = pending ?: return println("nothing asked for a result")
        pending = null
        shadowOf(activity).receiveResult(request, code, data)
    }

    private fun location(args: List<String>) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = args[0].toDouble(); longitude = args[1].toDouble(); time = System.currentTimeMillis()
        }
        val address = Address(Locale.getDefault()).apply {
            latitude = location.latitude; longitude = location.longitude
            val parts = args.getOrElse(2) { "${args[0]}, ${args[1]}" }.split(",").map { it.trim() }
            setAddressLine(0, parts.joinToString(", ")); locality = parts.getOrElse(1) { parts[0] }; countryName = parts.last()
        }
        PhoneGeocoder.addresses = listOf(address)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    }

    private fun grant() {
        if (pending?.second?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) pending = null
        val request = shadowOf(top).lastRequestedPermission ?: return println("no permission was asked for")
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun root(): View = dialog()?.window?.decorView ?: top.window.decorView

    private fun find(name: String): View {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return views(root()).firstOrNull { (id != 0 && it.id == id) || (it is TextView && it.text.toString().equals(name, true)) }
            ?: throw IllegalArgumentException("no view '$name' on screen")
    }

    /** The views on screen: shown, and of a pager only the current page. */
    private fun views(view: View): List<View> = if (!view.isShown) emptyList() else
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).map { group.getChildAt(it) }
            .filter { group !is ViewPager || it.left == group.scrollX }.flatMap { views(it) } } ?: emptyList())

    private fun describe(view: View): String? {
        val id = if (view.id > 0) try { "#" + app.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = (view as? TextView)?.let { if (it.text.isNullOrEmpty() && it is EditText) "(${it.hint ?: ""})" else it.text?.toString() }
            ?.let { if (view is CompoundButton) (if (view.isChecked) "[x] " else "[ ] ") + it else it }
            ?: (view as? ImageView)?.drawable?.takeIf { id.isNotEmpty() }?.let { shadowOf(it).createdFromResId }
                ?.let { "[" + (if (it > 0) app.resources.getResourceEntryName(it) else "picture") + "]" }
        if (text.isNullOrEmpty() && (id.isEmpty() || !view.isClickable)) return null
        return "  ${view.javaClass.simpleName}$id ${text ?: ""}".trimEnd()
    }

    private fun screen() {
        println("== ${top.javaClass.simpleName}")
        views(top.window.decorView).mapNotNull(::describe).forEach(::println)
        dialog()?.let { d ->
            println("-- dialog")
            views(d.window!!.decorView).mapNotNull(::describe).forEach(::println)
        }
        pending?.let { println("-- asked for a result: ${it.second.action}") }
        if (ShadowToast.shownToastCount() > toasts) println("-- toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
    }

    companion object {
        const val HELP = """commands: tap ID|TEXT, type ID TEXT, choose N (dialog item), date Y M D, back,
wait SECONDS, location LAT LNG [ADDRESS, TOWN, COUNTRY], grant (permissions), account EMAIL [NAME]
(answers a sign-in), cancel (refuses what was asked for), photo FILE (the camera's next shot; answers
a camera request), pick FILE (answers a gallery request), screen, quit"""
    }
}
