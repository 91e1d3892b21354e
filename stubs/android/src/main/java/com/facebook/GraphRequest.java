// Stand-in for Facebook's Graph API "me" request (a sign-in service, not served): answers the
// requested "name" and "email" fields from the signed-in account's token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread, later, as a network reply would; no token gives no object. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(accessToken == null ? null : me(), new GraphResponse()));
    }

    private JSONObject me() {
        List<String> fields = Arrays.asList(parameters.getString("fields", "name").split(","));
        JSONObject me = new JSONObject();
        try {
            if (fields.contains("name")) me.put("name", accessToken.name);
            if (fields.contains("email")) me.put("email", accessToken.email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}
