// Stand-in for the Facebook SDK's LoginManager (not served here): a login ends as cancelled, or with an error when there is no network.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static LoginManager _instance;
    private FacebookCallback<LoginResult> _callback;

    public static LoginManager getInstance() {
        if (_instance == null) {
            _instance = new LoginManager();
        }
        return _instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        _callback = callback;
    }

    /**
     * No login screen is served: the registered callback hears a cancel on the main looper, or an
     * error when the device has no network to reach Facebook.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = _callback;
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (online) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Login with " + permissions + " failed: no network"));
                }
            }
        });
    }

    public void logOut() {
    }
}
