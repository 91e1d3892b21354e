// Stand-in for Pusher Beams (a push service, not served): keeps the device's interests in memory;
// the device console reads them to deliver a message to fcm.MessagingService subclasses.
package com.pusher.pushnotifications;

import android.content.Context;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PushNotifications {
    private static final Set<String> interests = new LinkedHashSet<>();

    private PushNotifications() {
    }

    /** One device stand-in serves one instance, so there is nothing to set up. */
    public static void start(Context context, String instanceId) {
    }

    /** A null interest (a user without a channel) subscribes to nothing. */
    public static void addDeviceInterest(String interest) {
        if (interest != null) interests.add(interest);
    }

    public static Set<String> getDeviceInterests() {
        return Collections.unmodifiableSet(interests);
    }
}
