// Stand-in for Facebook Login's manager (a sign-in service, not served).
package com.facebook.login;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** No session is kept (each log-in asks the picker again), so there is nothing to clear. */
    public void logOut() {
    }
}
