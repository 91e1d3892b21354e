/*
 * Keeps a Pusher Channels websocket open while the service runs and turns each "receipt" event
 * into a local notification. The start intent names the channel to subscribe to. Each event's JSON
 * gives a token, a title and a body. The title picks the screen to open, following the same
 * "verify"/"points" rules as the messaging services. On Android O and later, the token also serves
 * as a notification channel id that is created on the fly. Each start call replaces the previous
 * connection, and onDestroy closes the current one.
 */
package com.jaldedex.lostprices.services

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import com.google.gson.JsonParser
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.SubscriptionEventListener
import com.jaldedex.lostprices.MainActivity
import com.jaldedex.lostprices.R
import com.jaldedex.lostprices.Transactions
import com.jaldedex.lostprices.VerifyItems

class PushNotificationService : Service() {
    /**
     * Holds the live connection across start calls so the next start and onDestroy can disconnect
     * it.
     */
    private var pusher: Pusher? = null

    @SuppressLint("DefaultLocale")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel to subscribe to comes from the "channel" extra of the start intent.
        val channelName = intent?.getStringExtra("channel")

        val options = PusherOptions()
        options.setCluster("mt1")
        // The host is a setting: system properties pusher.host and pusher.port (plain ws) override the cluster.
        System.getProperty("pusher.host")?.let { options.setHost(it).setWsPort(Integer.getInteger("pusher.port", 80)).setUseTLS(false) }
        // A repeated start replaces the connection, so each event is notified once.
        pusher?.disconnect()
        val pusher = Pusher("YOUR_PUSHER_APP_KEY", options)
        // Stored before subscribing so a later start or onDestroy can close this connection.
        this.pusher = pusher

        val channel = pusher.subscribe(channelName)

        // Only events named "receipt" reach this listener; other events on the channel are
        // ignored.
        channel.bind("receipt", object : SubscriptionEventListener {
            override fun onEvent(event: PusherEvent) {
                val parser = JsonParser()
                // The event data must be a JSON object with string fields token, title and body; a
                // missing field makes get return null, and asString then throws inside the
                // listener.
                val data = parser.parse(event.data)
                val element = data.asJsonObject

                val token = element.get("token").asString
                val title = element.get("title").asString
                val body = element.get("body").asString

                intentNotification = when {
                    title.toLowerCase().contains("verify") -> Intent(this@PushNotificationService, VerifyItems::class.java)
                    title.toLowerCase().contains("points") -> Intent(this@PushNotificationService, Transactions::class.java)
                    else -> Intent(this@PushNotificationService, MainActivity::class.java)
                }

                when {
                    title.toLowerCase().contains("verify") -> {
                        intentNotification.putExtra("activity", "verify")
                    }
                    title.toLowerCase().contains("points") -> {
                        intentNotification.putExtra("activity", "points")
                    }
                }
                intentNotification.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                // Flags 0 and no parent stack: if a PendingIntent for the same target already
                // exists, it is reused with its old extras.
                val clickIntent = PendingIntent.getActivity(this@PushNotificationService, 0, intentNotification, 0)

                val importance = NotificationManager.IMPORTANCE_HIGH
                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

                // Notification channels exist only from Android O. The token is the channel id and
                // the title is its visible name, so each distinct token gets its own channel.
                // Creating an existing id again does not change its importance.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationChannel = NotificationChannel(token, title, importance)
                    notificationChannel.description = body
                    notificationChannel.enableLights(true)
                    notificationChannel.lightColor = Color.BLUE
                    notificationChannel.enableVibration(true)
                    // Alternating off/on durations in milliseconds, starting with a 100 ms delay.
                    notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                    notificationChannel.setShowBadge(false)

                    notificationManager.createNotificationChannel(notificationChannel)
                }

                // Below Android O the compat builder ignores the channel id.
                val builder = NotificationCompat.Builder(this@PushNotificationService, token)
                        .setSmallIcon(R.drawable.ic_settings)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(clickIntent)
                        .setAutoCancel(true)

                // Random id so each event is shown as a separate notification
                val notificationId = (0..1000000000).random()
                notificationManager.notify(notificationId, builder.build())
            }
        })

        // Connecting only after subscribe and bind means the listener is in place before any event
        // can arrive.
        pusher.connect()
        // The system will not recreate this service after killing it, so the connection stays down
        // until the service is started again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        pusher?.disconnect()
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Written by the listener on each event before it is read.
     */
    lateinit var intentNotification: Intent
}
