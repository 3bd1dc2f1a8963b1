/*
 * Holds a decoded bitmap together with the BitmapFactory.Options and file path used for it, so the
 * same file can be decoded again with the same options, as scaleToDip2 does.
 */
package com.ralvevia.gearpack.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class gpBitmap {
    private Bitmap _bitmap;
    private BitmapFactory.Options _options;
    private String _path;

    public gpBitmap(Bitmap bitmap, BitmapFactory.Options options, String path)
    {
        _bitmap = bitmap;
        _options = options;
        _path = path;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    public BitmapFactory.Options getOptions() {
        return _options;
    }

    public String getPath() {
        return _path;
    }
}
