// Stand-in for the Facebook SDK's LoginManager (not served here): a login ends as cancelled, or with an error when there is no network; a test may let the next one sign a user in.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static LoginManager _instance;
    private FacebookCallback<LoginResult> _callback;
    private static JSONObject _nextUser;

    /** For tests only: the next login online signs in this user, as the Graph API holds them. */
    public static void setNextLogin(JSONObject user) {
        _nextUser = user;
    }

    public static LoginManager getInstance() {
        if (_instance == null) {
            _instance = new LoginManager();
        }
        return _instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // callbackManager is ignored: the result goes straight to this callback, not through
        // CallbackManager.onActivityResult as in the SDK.
        _callback = callback;
    }

    /**
     * No login screen is served: the registered callback hears a cancel on the main looper, or an
     * error when the device has no network to reach Facebook; a user a test named is signed in.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = _callback;
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        final JSONObject user = _nextUser;
        _nextUser = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (online && user != null) {
                    AccessToken.setCurrentAccessToken(new AccessToken(user));
                    callback.onSuccess(new LoginResult());
                } else if (online) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Login with " + permissions + " failed: no network"));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
