// Stand-in for the Facebook SDK's SharePhoto (not served here).
package com.facebook.share.model;

import android.graphics.Bitmap;

public class SharePhoto {
    private Bitmap _bitmap;
    private String _caption;

    public static class Builder {
        private final SharePhoto _photo = new SharePhoto();

        public Builder setBitmap(Bitmap bitmap) {
            _photo._bitmap = bitmap;
            return this;
        }

        public Builder setCaption(String caption) {
            _photo._caption = caption;
            return this;
        }

        /**
         * Returns the same photo on every call, where the SDK builds a new one.
         */
        public SharePhoto build() {
            return _photo;
        }
    }
}
