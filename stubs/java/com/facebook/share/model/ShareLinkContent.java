// Stand-in for the Facebook SDK's ShareLinkContent (not served here).
package com.facebook.share.model;

import android.net.Uri;

/**
 * Here build() returns the builder's one instance, which later setters still change, unlike the
 * SDK.
 */
public class ShareLinkContent extends ShareContent {
    private String _contentDescription;

    public static class Builder {
        private final ShareLinkContent _content = new ShareLinkContent();

        public Builder setContentDescription(String contentDescription) {
            _content._contentDescription = contentDescription;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            _content._contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return _content;
        }
    }
}
