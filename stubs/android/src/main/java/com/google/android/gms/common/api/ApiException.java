// Stand-in for Play services' ApiException (Google Sign-In is a sign-in service, not served): the
// failure of a sign-in the account picker cancelled.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
