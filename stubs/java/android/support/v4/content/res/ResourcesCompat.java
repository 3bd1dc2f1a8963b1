// Stand-in for the support library's ResourcesCompat: hands the drawable lookup to the platform Resources.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {

    private ResourcesCompat() {
    }

    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        // The library's falls back to getDrawable(id) below API 21.
        return res.getDrawable(id, theme);
    }
}
