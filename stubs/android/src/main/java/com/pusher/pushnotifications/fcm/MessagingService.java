// Stand-in for Pusher Beams' FCM service (a push service, not served): Beams messages arrive as
// FCM messages, delivered by the device console as for FirebaseMessagingService.
package com.pusher.pushnotifications.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;

public abstract class MessagingService extends FirebaseMessagingService {
}
