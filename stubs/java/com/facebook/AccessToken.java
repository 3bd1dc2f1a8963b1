// Stand-in for the Facebook SDK's AccessToken (not served here): nobody is signed in.
package com.facebook;

public class AccessToken {
    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
