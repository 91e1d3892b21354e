/*
 * Unlike a real phone, time moves only while a command is handled. After each command the loop
 * idles the main looper for 300 ms, starts the activities and services the app asked for, drops
 * finished screens and prints the screen again. Nothing on screen changes while the console waits
 * for input.
 */
package com.jaldedex.lostprices.console

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.FragmentActivity
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jaldedex.lostprices.SplashScreen
import com.jaldedex.lostprices.server.LostPricesServer
import com.jaldedex.lostprices.services.FirebaseNotificationService
import com.jaldedex.lostprices.services.NotificationsMessagingService
import com.pusher.pushnotifications.PushNotifications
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
import org.robolectric.android.controller.ServiceController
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
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private val notifications = mutableListOf<Notification>()
    /** The screen the frames are drawn on (a canvas without pixels would clip every view away). */
    private val frame = app.resources.displayMetrics.let { Canvas(Bitmap.createBitmap(it.widthPixels, it.heightPixels, Bitmap.Config.ARGB_8888)) }

    @Test
    fun run() {
        val server = LostPricesServer.start(0)
        System.setProperty("lostprices.host", "http://127.0.0.1:${server.port()}/")
        println("server stand-in at ${System.getProperty("lostprices.host")}")
        System.setProperty("pusher.host", "127.0.0.1")
        System.setProperty("pusher.port", server.pusherPort().toString())
        PhoneCamera.install(app)
        Robolectric.setupContentProvider(PicassoProvider::class.java) // the OS starts the app's providers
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
                // On a real phone a tap sends touch events, but tap here calls performClick on the
                // nearest clickable view, so touch listeners see nothing. On a real phone typing
                // goes key by key, but type sets the whole text at once with setText, so a
                // TextWatcher sees one change instead of one per key.
                when (words[0]) {
                    "quit" -> break
                    "help" -> println(HELP)
                    "screen" -> {}
                    "tap" -> Regex("(.+?)(?:\\s+(\\d+))?").matchEntire(rest)!!.destructured.let { (name, n) ->
                        generateSequence(find(name, n.toIntOrNull() ?: 1)) { it.parent as? View }.first { it.isClickable }.performClick() }
                    "swipe" -> if (rest == "left" || rest == "right") swipe(rest == "left") else println("swipe left or swipe right")
                    "type" -> rest.split(" ", limit = 2).let { (find(it[0]) as EditText).setText(it.getOrElse(1) { "" }) }
                    "choose" -> shadowOf(dialog() as AlertDialog).clickOnItem(rest.toInt())
                    "date" -> rest.split(" ").map { it.toInt() }.let { (y, m, d) ->
                        (dialog() as DatePickerDialog).apply { updateDate(y, m - 1, d); getButton(Dialog.BUTTON_POSITIVE).performClick() }
                    }
                    "back" -> dialog()?.cancel() ?: top.onBackPressed()
                    "wait" -> repeat((rest.toDouble() * 10).toInt()) { Thread.sleep(100); idle(100) }
                    "location" -> location(rest.split(" ", limit = 3))
                    "map" -> rest.split(" ", limit = 3).let { PhoneGeocoder.addresses = listOf(address(it)); map()?.click(LatLng(it[0].toDouble(), it[1].toDouble())) ?: println("no map on screen") }
                    "mylocation" -> if (map()?.clickMyLocation() != true) println("no my-location dot on the map")
                    "grant" -> grant()
                    "account" -> rest.split(" ", limit = 2).let { answer(Activity.RESULT_OK, Intent()
                        .putExtra(GoogleSignIn.EXTRA_EMAIL, it[0]).putExtra(GoogleSignIn.EXTRA_NAME, it.getOrElse(1) { "" })) }
                    "cancel" -> answer(Activity.RESULT_CANCELED, null)
                    "notification" -> notifications[rest.toInt() - 1].contentIntent.send()
                    "fcm" -> push(FirebaseNotificationService::class.java, rest)
                    "beams" -> push(NotificationsMessagingService::class.java, rest)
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
        // FLAG_ACTIVITY_CLEAR_TASK is the only intent flag honoured here. Flags such as
        // FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP are ignored, unlike Android, so
        // every launch pushes a new screen.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.forEach { it.get().finish() }
        stack.lastOrNull()?.pause()?.stop()
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.add(Robolectric.buildActivity(cls, intent).setup())
    }

    /** Starts what the app asked for, keeps outside requests for an answer, drops finished screens. */
    private fun settle() {
        while (true) {
            // Robolectric hands back the last started first; activities started together (a
            // notification's task stack) are launched in the order the app started them.
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
            if (started.isEmpty()) break
            for (intent in started) {
                // An intent for another package starts no activity here, unlike Android. It waits
                // in pending until a console command such as account, cancel, photo, pick or grant
                // answers it.
                if (intent.component?.packageName == app.packageName) launch(intent)
                else pending = top to intent
                idle(0)
            }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            // Every start gets startId 1 here, while Android gives each start of a service a new
            // id.
            services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, 1)
        }
        for (controller in stack.filter { it.get().isFinishing }) {
            val wasTop = controller === stack.last()
            controller.pause().stop().destroy()
            stack.remove(controller)
            if (wasTop) stack.lastOrNull()?.restart()?.resume()
        }
        if (stack.isEmpty()) { println("(the app has closed)"); System.exit(0) }
    }

    /** The user's channel, which MainActivity gives Beams as the device interest. */
    private fun interest() = PushNotifications.getDeviceInterests().firstOrNull() ?: "lostprices"

    private fun titleBody(text: String) = text.split("|", limit = 2).map { it.trim() }.let { it[0] to it.getOrElse(1) { "" } }

    /** Delivers a push message "TITLE | BODY" with the data token and channel, as FCM or Beams would. */
    private fun push(cls: Class<out FirebaseMessagingService>, text: String) {
        val service = services.getOrPut(cls) { Robolectric.buildService(cls).create() }.get() as FirebaseMessagingService
        titleBody(text).let { (title, body) -> service.onMessageReceived(RemoteMessage(mapOf("token" to interest(), "channel" to interest()), title, body)) }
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
        // PhoneGeocoder ignores the coordinates it is asked about. Every later lookup answers this
        // address until it is set again, unlike a real geocoder.
        PhoneGeocoder.addresses = listOf(address(args))
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    }

    /** The geocoder's address for LAT LNG [ADDRESS, TOWN, COUNTRY]. */
    private fun address(args: List<String>) = Address(Locale.getDefault()).apply {
        latitude = args[0].toDouble(); longitude = args[1].toDouble()
        val parts = args.getOrElse(2) { "${args[0]}, ${args[1]}" }.split(",").map { it.trim() }
        setAddressLine(0, parts.joinToString(", ")); locality = parts.getOrElse(1) { parts[0] }; countryName = parts.last()
    }

    /** The map of the shown SupportMapFragment, if any. */
    private fun map(): GoogleMap? = (top as? FragmentActivity)?.supportFragmentManager?.fragments
        ?.filterIsInstance<SupportMapFragment>()?.firstOrNull()?.map

    /** Grants what the permission dialog asks for. */
    private fun grant() {
        val (activity, request) = pending?.takeIf { it.second.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
            ?: return println("no permission was asked for")
        pending = null
        answerPermissionDialog(stack.first { it.get() === activity }, request, grant = true)
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun root(): View = dialog()?.window?.decorView ?: top.window.decorView

    /** The Nth view on screen (from 1) with that id, text or description. */
    private fun find(name: String, n: Int = 1): View {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return views(root()).filter { (id != 0 && it.id == id) || (it is TextView && it.text.toString().equals(name, true))
            || it.contentDescription?.toString().equals(name, true) }.getOrNull(n - 1)
            ?: throw IllegalArgumentException("no view '$name'" + (if (n > 1) " $n" else "") + " on screen")
    }

    /** Drags a finger across the innermost pager on screen: to the left shows the next page. */
    private fun swipe(left: Boolean) {
        val pager = views(root()).filterIsInstance<ViewPager>().lastOrNull() ?: return println("no pager on screen")
        val from = pager.width * (if (left) 0.8f else 0.2f)
        val start = SystemClock.uptimeMillis()
        for (step in 0..10) {
            val action = when (step) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val event = MotionEvent.obtain(start, start + step * 10, action, from + (pager.width - 2 * from) * step / 10, pager.height / 2f, 0)
            pager.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /** The views on screen: shown, and of a pager only the current page. */
    private fun views(view: View): List<View> = if (!view.isShown) emptyList() else
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).map { group.getChildAt(it) }
            .filter { group !is ViewPager || it.left == group.scrollX }.flatMap { views(it) } } ?: emptyList())

    private fun describe(view: View): String? {
        val id = if (view.id > 0) try { "#" + app.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = (view as? TextView)?.let { if (it.text.isNullOrEmpty() && it is EditText) "(${it.hint ?: ""})" else it.text?.toString() }
            ?.let { if (view is CompoundButton) (if (view.isChecked) "[x] " else "[ ] ") + it else it }
            ?: (view as? ImageView)?.drawable?.takeIf { id.isNotEmpty() }?.let { runCatching { shadowOf(it).createdFromResId }.getOrDefault(0) } // 0 also for a bitmap that did not decode
                ?.let { "[" + (if (it > 0) app.resources.getResourceEntryName(it) else "picture") + "]" }
            ?: (if (view is ViewGroup) null else view.contentDescription?.toString()) // e.g. the up arrow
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
        map()?.markers?.forEach { println("  map marker ${it.title ?: ""} at ${it.position.latitude} ${it.position.longitude}") }
        pending?.let { println("-- asked for a result: ${it.second.action}") }
        if (ShadowToast.shownToastCount() > toasts) println("-- toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        // Tapping a notification only sends its content intent. Unlike the system, nothing cancels
        // a notification marked auto-cancel, so it stays listed.
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { n -> notifications.none { it === n } }.forEach {
            notifications += it
            println("-- notification ${notifications.size}: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }

    companion object {
        const val HELP = """commands: tap ID|TEXT [N] (the Nth match, from 1), type ID TEXT, choose N (dialog
item), date Y M D, back, swipe left|right (pages the pager on screen to the next or previous page),
wait SECONDS, location LAT LNG [ADDRESS, TOWN, COUNTRY], map LAT LNG [ADDRESS, TOWN, COUNTRY] (taps
the map there), mylocation (taps the map's my-location dot), grant (permissions), account EMAIL
[NAME] (answers a sign-in), cancel (refuses what was asked for), photo FILE (the camera's next shot;
answers a camera request), pick FILE (answers a gallery request), notification N (taps it),
fcm TITLE | BODY, beams TITLE | BODY (push messages to the signed-in user's channel), screen, quit"""
    }
}

/**
 * Answers the permission dialog that [request] started, as the user does while the dialog pauses
 * the screen; the permissions it asked for.
 */
fun answerPermissionDialog(screen: ActivityController<out Activity>, request: Intent, grant: Boolean): List<String> {
    val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
    // The screen is paused only when the answer comes. On a real phone the permission dialog
    // pauses it as soon as the dialog shows.
    screen.pause()
    shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
    screen.resume()
    return names.toList()
}
