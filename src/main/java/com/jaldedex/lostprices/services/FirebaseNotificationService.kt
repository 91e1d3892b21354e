/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification whose tap target
 * depends on the notification title: "verify" opens VerifyItems, "points" opens Transactions, and
 * anything else opens MainActivity. The channel id comes from the message's data map, and the
 * title and body come from its notification payload. The chosen Intent is kept in the
 * intentNotification field and wrapped with its parent stack into a PendingIntent. The
 * notification is then posted under a random id.
 */
package com.jaldedex.lostprices.services

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jaldedex.lostprices.MainActivity
import com.jaldedex.lostprices.R
import com.jaldedex.lostprices.Transactions
import com.jaldedex.lostprices.VerifyItems

class FirebaseNotificationService: FirebaseMessagingService() {

    /**
     * Only defers to the superclass; the token is not stored here.
     */
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
    }

    @SuppressLint("DefaultLocale")
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        // A message with no notification title, or no "channel" data entry, fails a !! check and
        // reaches the catch below, so nothing is posted for it.
        try {
            val token = remoteMessage!!.data["token"]
            val channel = remoteMessage.data["channel"]

            // Matching is case-insensitive because the title is lowercased, and "verify" is tested
            // first, so a title such as "Verify points" opens VerifyItems.
            intentNotification = when {
                remoteMessage.notification?.title!!.toLowerCase().contains("verify") -> Intent(this, VerifyItems::class.java)
                remoteMessage.notification?.title!!.toLowerCase().contains("points") -> Intent(this, Transactions::class.java)
                else -> Intent(this, MainActivity::class.java)
            }

            when {
                // Same test order as above, so the "activity" extra always agrees with the chosen
                // screen; the MainActivity fallback gets no extra.
                remoteMessage.notification?.title!!.toLowerCase().contains("verify") -> {
                    intentNotification.putExtra("activity", "verify")
                }
                remoteMessage.notification?.title!!.toLowerCase().contains("points") -> {
                    intentNotification.putExtra("activity", "points")
                }
            }
            intentNotification.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

            // The stack builder adds the target's declared parent activities, so Back from the
            // opened screen goes to them.
            val stackBuilder = TaskStackBuilder.create(this)
            stackBuilder.addNextIntentWithParentStack(intentNotification)
            // Request code 0 with FLAG_UPDATE_CURRENT lets a later message replace the extras of
            // an existing PendingIntent for the same target.
            val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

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

        } catch (exception: Exception) {

        }
    }

    /**
     * Reassigned for every message before it is read.
     */
    lateinit var intentNotification: Intent
}
