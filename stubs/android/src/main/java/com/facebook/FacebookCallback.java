// Stand-in for Facebook Login's result callback (a sign-in service, not served).
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
