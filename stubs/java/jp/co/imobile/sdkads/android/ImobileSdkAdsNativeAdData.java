// Stand-in for the i-mobile SDK's ImobileSdkAdsNativeAdData (not served here): a native ad with a blank image.
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

public class ImobileSdkAdsNativeAdData {
    private final String _spotId;

    ImobileSdkAdsNativeAdData(String spotId) {
        _spotId = spotId;
    }

    public void getAdImage(Activity activity, final ImobileSdkAdListener listener) {
        ImobileSdkAd.post(new Runnable() {
            @Override
            public void run() {
                listener.onNativeAdImageReciveCompleted(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            }
        });
    }

    /** A click on the view is reported to the spot's listener. */
    public void setClickEvent(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImobileSdkAdListener listener = ImobileSdkAd.getListener(_spotId);
                if (listener != null) {
                    listener.onAdCliclkCompleted();
                }
            }
        });
    }
}
