// Stand-in for Google Sign-In's client (a sign-in service, not served): its intent asks the device
// console's account picker (GoogleSignIn.ACTION_SIGN_IN) for an account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /** No session is kept (each sign-in asks the picker again), so there is nothing to clear. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
