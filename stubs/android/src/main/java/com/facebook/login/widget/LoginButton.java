// Stand-in for Facebook Login's button (a sign-in service, not served): a click asks the device
// console's account picker (ACTION_LOGIN) for an account, answered with EXTRA_NAME / EXTRA_EMAIL.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_NAME = "name";
    /** The permissions asked for, for the picker to show. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final int REQUEST_CODE = 0xface;

    private ArrayList<String> permissions = new ArrayList<>();

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> logIn());
    }

    /**
     * The Facebook SDK asks Facebook for these permissions at log-in. This stub only passes the
     * names to the picker as EXTRA_PERMISSIONS, and its token records no granted permissions.
     */
    public void setReadPermissions(List<String> permissions) {
        this.permissions = new ArrayList<>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).register(REQUEST_CODE, (resultCode, data) -> {
            String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (email == null || email.isEmpty()) {
                callback.onError(new FacebookException("The account gave no email"));
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_NAME), email)));
            }
        });
    }

    private void logIn() {
        Context context = getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, permissions);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
    }
}
