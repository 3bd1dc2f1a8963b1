// Stand-in for the Facebook SDK's AccessToken (not served here): the signed-in user's token; nobody is signed in at first.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private static AccessToken _current;
    /** What the Graph API holds on the signed-in user; the stand-in serves it for "me". */
    final JSONObject _user;

    public AccessToken(JSONObject user) {
        _user = user;
    }

    public static AccessToken getCurrentAccessToken() {
        return _current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        _current = accessToken;
    }
}
