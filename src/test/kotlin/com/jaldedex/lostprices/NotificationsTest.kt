/*
 * Checks that three titles, each naming a destination, become posted notifications on all three
 * message paths: the push channel service and the two messaging services. Each notification's tap
 * must open the matching screen with the expected "activity" extra. A last test checks the upload
 * route task: it must return the server's answer, and against a closed port it must return null
 * and toast the failure.
 */
package com.jaldedex.lostprices

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jaldedex.lostprices.TestServer.until
import com.jaldedex.lostprices.providers.APIUploadReceipt
import com.jaldedex.lostprices.services.FirebaseNotificationService
import com.jaldedex.lostprices.services.NotificationsMessagingService
import com.jaldedex.lostprices.services.PushNotificationService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val titles = listOf("Verify items to earn points", "You got 20 points", "Receipt reviewed")
    /**
     * This is the expected map from each title to the class started and its "activity" extra; the
     * review title opens MainActivity with no extra.
     */
    private val routes = mapOf(titles[0] to (VerifyItems::class.java.name to "verify"),
            titles[1] to (Transactions::class.java.name to "points"), titles[2] to (MainActivity::class.java.name to null))

    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** Each posted notification's title, and the screen and "activity" extra its tap opens. */
    private fun posted(): Map<String, Pair<String, String?>> = notifications.allNotifications.associate { n -> shadowOf(n.contentIntent).savedIntent
                .let { n.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to (it.component!!.className to it.getStringExtra("activity")) } }

    private fun deliver(service: FirebaseMessagingService) =
            titles.forEach { service.onMessageReceived(RemoteMessage(mapOf("token" to "t1", "channel" to "user-1"), it, "body")) }

    @Test
    fun pusherReceiptEventsBecomeNotificationsOpeningTheScreenTheTitleNames() {
        val user = TestServer.registeredUser()
        // MainActivity starts the service each time it is created.
        val service = Robolectric.buildService(PushNotificationService::class.java, Intent().putExtra("channel", user.channel)).create().startCommand(0, 1)
        // This waits until the started service receives on the user's channel, before any event is
        // published.
        until { TestServer.server.publish(user.channel, "ping", "{}") == 1 }
        // A second start command follows, as when MainActivity is created again. After the pause,
        // publish must still return 1, not 2, so a repeated start must not add a second receiver.
        service.startCommand(0, 2)
        Thread.sleep(500)
        until { TestServer.server.publish(user.channel, "ping", "{}") == 1 }
        for (title in titles) {
            val data = JSONObject(mapOf("token" to user.token, "title" to title, "body" to "body")).toString()
            until { TestServer.server.publish(user.channel, "receipt", data) > 0 }
        }
        until { posted().size == 3 }
        Thread.sleep(500)
        // posted() is keyed by title and would merge duplicates, so the raw count after the pause
        // catches a notification posted twice.
        assertEquals(3, notifications.allNotifications.size)
        assertEquals(routes, posted())
    }

    @Test
    fun fcmMessagesOpenTheScreenTheTitleNames() {
        deliver(Robolectric.buildService(FirebaseNotificationService::class.java).create().get())
        assertEquals(routes, posted())
    }

    @Test
    fun beamsMessagesOpenTheScreenTheTitleNames() {
        deliver(Robolectric.buildService(NotificationsMessagingService::class.java).create().get())
        assertEquals(routes, posted())
    }

    @Test
    fun uploadRouteGetReturnsTheServersAnswerOrToastsTheFailure() {
        val host = "http://127.0.0.1:${TestServer.server.port()}/"
        val screen = Robolectric.buildActivity(About::class.java).setup().get()
        // The task is built while the property holds the test server's host, so execute reaches it
        // and the answer's type is "info".
        assertEquals("info", APIUploadReceipt(screen).execute().get()!!.type)

        // Port 0 lets the system pick a free port, which is closed again at once, so nothing
        // listens on it.
        System.setProperty("lostprices.host", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        // The bad host must be set while the task is constructed. finally restores the test
        // server's host even if construction throws.
        val failing = try { APIUploadReceipt(screen) } finally { System.setProperty("lostprices.host", host) }
        assertNull(failing.execute().get())
        // The failure toast is posted to the main looper, so it can be read only after the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assert(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect")) { ShadowToast.getTextOfLatestToast() }
    }
}
