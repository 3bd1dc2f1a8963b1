// Stand-in for the Facebook SDK's ShareDialog (not served here): a share reports an error through the registered callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> _callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        _callback = callback;
    }

    /** Nobody is signed in, so the share fails on the main looper with an error naming the content. */
    public void show(ShareContent content) {
        final FacebookCallback<Sharer.Result> callback = _callback;
        final FacebookException error = new FacebookException("Sharing " + content.getClass().getSimpleName()
                + " for " + content.getContentUrl() + " failed: nobody is signed in");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }
}
