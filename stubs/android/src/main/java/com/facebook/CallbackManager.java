// Stand-in for Facebook Login's callback manager (a sign-in service, not served): hands the
// activity results that login buttons asked for to the handlers they registered.
package com.facebook;

import android.content.Intent;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new Registry();
        }
    }

    /** The manager Factory makes: one result handler (result code, data) per request code. */
    final class Registry implements CallbackManager {
        private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

        public void register(int requestCode, BiConsumer<Integer, Intent> handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            BiConsumer<Integer, Intent> handler = handlers.get(requestCode);
            if (handler == null) return false;
            handler.accept(resultCode, data);
            return true;
        }
    }
}
