// Stand-in for the Facebook SDK's ShareContent (not served here): what a share carries.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {
    Uri _contentUrl;

    public Uri getContentUrl() {
        return _contentUrl;
    }
}
