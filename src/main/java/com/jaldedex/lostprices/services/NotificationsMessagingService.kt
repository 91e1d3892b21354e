/*
 * Does the same title-based routing as the Firebase service, but as a Pusher Beams
 * MessagingService callback. Messages that are "verify" or "points" open VerifyItems or
 * Transactions with an "activity" extra, and all other messages open MainActivity. There is no
 * try/catch here, so a missing title or channel throws out of onMessageReceived.
 */
package com.jaldedex.lostprices.services

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import com.pusher.pushnotifications.fcm.MessagingService
import com.jaldedex.lostprices.MainActivity
import com.jaldedex.lostprices.R
import com.jaldedex.lostprices.Transactions
import com.jaldedex.lostprices.VerifyItems

class NotificationsMessagingService: MessagingService() {

    /**
     * The message is non-null here, yet the notification payload may still be absent, and then the
     * title check below throws.
     */
    @SuppressLint("DefaultLocale")
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        val token = remoteMessage.data["token"]
        val channel = remoteMessage.data["channel"]

        // "verify" is tested before "points", and both tests use the lowercased title.
        intentNotification = when {
            remoteMessage.notification?.title!!.toLowerCase().contains("verify") -> Intent(this, VerifyItems::class.java)
            remoteMessage.notification?.title!!.toLowerCase().contains("points") -> Intent(this, Transactions::class.java)
            else -> Intent(this, MainActivity::class.java)
        }

        when {
            remoteMessage.notification?.title!!.toLowerCase().contains("verify") -> {
                intentNotification.putExtra("activity", "verify")
            }
            remoteMessage.notification?.title!!.toLowerCase().contains("points") -> {
                intentNotification.putExtra("activity", "points")
            }
        }
        // Tapping clears the app's existing task and starts a new one with the chosen screen.
        intentNotification.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addNextIntentWithParentStack(intentNotification)
        // Request code 0 with FLAG_UPDATE_CURRENT refreshes the extras of an earlier PendingIntent
        // for the same target.
        val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

        // The "channel" data entry is required as the notification channel id.
        val builder = NotificationCompat.Builder(this, channel!!)
                .setSmallIcon(R.drawable.ic_settings)
                .setContentTitle(remoteMessage.notification?.title)
                .setContentText(remoteMessage.notification?.body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

        // Random id so each message is shown as a separate notification
        val notificationId = (0..1000000000).random()
        NotificationManagerCompat.from(this).notify(notificationId, builder.build())
    }

    /**
     * Written on every message before use.
     */
    lateinit var intentNotification: Intent
}
