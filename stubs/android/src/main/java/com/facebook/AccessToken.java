// Stand-in for Facebook Login's access token (a sign-in service, not served): it holds the name
// and email typed at the device console's account picker, which the "me" request returns.
package com.facebook;

public class AccessToken {
    final String name;
    final String email;

    public AccessToken(String name, String email) {
        this.name = name;
        this.email = email;
    }
}
