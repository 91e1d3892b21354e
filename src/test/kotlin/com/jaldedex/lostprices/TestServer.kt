package com.jaldedex.lostprices

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.gson.Gson
import com.jaldedex.lostprices.console.answerPermissionDialog
import com.jaldedex.lostprices.models.User
import com.jaldedex.lostprices.providers.UserAuthentication
import com.jaldedex.lostprices.server.LostPricesServer
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/** The server stand-in on loopback, the app pointed at it, and what the tests do through it. */
object TestServer {
    val server: LostPricesServer = LostPricesServer.start(0)
    private val emails = AtomicInteger()

    init {
        System.setProperty("lostprices.host", "http://127.0.0.1:${server.port()}/")
        System.setProperty("pusher.host", "127.0.0.1")
        System.setProperty("pusher.port", server.pusherPort().toString())
    }

    fun newEmail() = "user${emails.incrementAndGet()}.${System.nanoTime()}@example.com"

    /** POSTs JSON to an api route and returns the answer's body. */
    fun post(route: String, vararg fields: Pair<String, Any?>): String {
        val body = RequestBody.create(MediaType.parse("application/json"), JSONObject(fields.toMap()).toString())
        val request = Request.Builder().url("http://127.0.0.1:${server.port()}/api/$route").post(body).build()
        return OkHttpClient().newCall(request).execute().body()!!.string()
    }

    /** Runs the block with new screens pointed at a gateway that answers every request 502 with an HTML page, or, offline, at a closed port. */
    fun behindGateway(offline: Boolean = false, block: () -> Unit) {
        val gateway = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        gateway.createContext("/") { exchange -> exchange.sendResponseHeaders(502, 0); exchange.responseBody.use { it.write("<html>Bad Gateway</html>".toByteArray()) } }
        val port = gateway.address.port
        gateway.start()
        if (offline) gateway.stop(0)
        System.setProperty("lostprices.host", "http://127.0.0.1:$port/")
        try { block() } finally { if (!offline) gateway.stop(0); System.setProperty("lostprices.host", "http://127.0.0.1:${server.port()}/") }
    }

    /** A small JPEG photo. */
    val PHOTO: ByteArray by lazy {
        ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** An api GET with the user's token, as text. */
    fun get(user: User, route: String) = URL("http://127.0.0.1:${server.port()}/api/$route?token=${user.token}").readText()

    /** A POST to an api route as the app's uploads send it: a multipart form with the user's token and a photo. */
    fun upload(user: User, route: String, vararg fields: Pair<String, String>, photo: ByteArray? = PHOTO): String {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("auth", user.token)
        fields.forEach { (name, value) -> form.addFormDataPart(name, value) }
        photo?.let { form.addFormDataPart("image", "photo.jpg", RequestBody.create(MediaType.parse("image/jpeg"), it)) }
        val request = Request.Builder().url("http://127.0.0.1:${server.port()}/api/$route").header("Authorization", user.token)
        return OkHttpClient().newCall(request.post(form.build()).build()).execute().body()!!.string()
    }

    /** A receipt with these items uploaded by the user as the app sends it, then a photo of each item. */
    fun uploadReceipt(user: User, vararg items: String) {
        upload(user, "receipt/upload", "content" to items.joinToString("\n"), "latitude" to "5.6", "longitude" to "-0.19",
                "items" to JSONArray(items.map { JSONObject().put("name", it).put("price", "2.50") }).toString())
        val receipt = JSONArray(get(user, "receipts")).getJSONObject(0)
        val read = receipt.getJSONArray("items")
        for (i in 0 until read.length()) {
            upload(user, "receipt/${receipt.getInt("id")}/item/${read.getJSONObject(i).getInt("id")}/image/upload")
        }
    }

    /** A user registered, confirmed and with a password, as the sign-up screens leave it. */
    fun registeredUser(password: String = "secret1"): User {
        val email = newEmail()
        val token = Gson().fromJson(post("register", "name" to "Ann Bell", "email" to email), User::class.java).token
        post("authenticate", "token" to token, "email" to email, "code" to server.confirmationCode(email))
        return Gson().fromJson(post("set-password", "token" to token, "password" to password), User::class.java)
    }

    /** Stores the user as signed in on the device. */
    fun signIn(user: User) = UserAuthentication(RuntimeEnvironment.getApplication()).saveUserToSharedPreferences(user)

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Answers the permission dialog the screen started, as the user does; the permissions it asked for. */
    fun answerPermissions(screen: ActivityController<out Activity>, grant: Boolean): List<String> = answerPermissionDialog(screen,
            generateSequence { shadowOf(screen.get()).nextStartedActivity }.first { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }, grant)

    fun nextStarted(activity: Activity): Class<*>? {
        var started: Intent? = null
        until { started = shadowOf(activity).nextStartedActivity; started != null }
        return Class.forName(started!!.component!!.className)
    }

    /** The shown dialog, once it is not the progress dialog. */
    fun shownDialog(): AlertDialog {
        until { ShadowAlertDialog.getLatestDialog().let { it is AlertDialog && it !is ProgressDialog && it.isShowing } }
        return ShadowAlertDialog.getLatestDialog() as AlertDialog
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
}
