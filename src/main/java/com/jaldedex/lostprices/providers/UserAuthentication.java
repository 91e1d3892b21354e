package com.jaldedex.lostprices.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.jaldedex.lostprices.Login;
import com.jaldedex.lostprices.models.User;

/**
 * Keeps the signed-in user as JSON in the default shared preferences, beside LocalSavedData's
 * keys. A stored user means the user is logged in.
 */
public class UserAuthentication {
    private static final String USER_KEY = "user";

    private final Context context;
    private final SharedPreferences sharedPreferences;
    private final Gson gson = new Gson();

    public UserAuthentication(Context context) {
        this.context = context;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public User getUserFromSharedPreferences() {
        String userJson = sharedPreferences.getString(USER_KEY, null);
        return userJson == null ? null : gson.fromJson(userJson, User.class);
    }

    public void saveUserToSharedPreferences(User user) {
        sharedPreferences.edit().putString(USER_KEY, gson.toJson(user)).commit();
    }

    public boolean isLoggedIn() {
        return getUserFromSharedPreferences() != null;
    }

    public void logOutUser() {
        sharedPreferences.edit().remove(USER_KEY).commit();
    }

    /**
     * Opens the log-in screen when no user is stored; the caller goes on either way.
     */
    public void redirectToLogin() {
        if (!isLoggedIn()) {
            context.startActivity(new Intent(context, Login.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
