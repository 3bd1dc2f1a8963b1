// Stand-in for the Facebook SDK's SharePhotoContent (not served here).
package com.facebook.share.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> _photos = new ArrayList<>();

    public static class Builder {
        private final SharePhotoContent _content = new SharePhotoContent();

        public Builder addPhoto(SharePhoto photo) {
            _content._photos.add(photo);
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            _content._contentUrl = contentUrl;
            return this;
        }

        /**
         * Returns the same content on every call, where the SDK builds a new one.
         */
        public SharePhotoContent build() {
            return _content;
        }
    }
}
