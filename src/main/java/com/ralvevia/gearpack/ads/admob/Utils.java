/*
 * Translates the ad SDK's numeric load-failure codes into short readable reasons for the listener
 * callbacks.
 */
package com.ralvevia.gearpack.ads.admob;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class Utils {
    public static final String TAG = "AdMob Utils";

    public static String getErrorReason(int errorCode) {
        String errorReason = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
            // Any code outside the four known ones is logged as a warning and yields the empty
            // initial string.
            default:
                Log.w(TAG, String.format("Unexpected error code: %s", errorCode));
                break;
        }
        return errorReason;
    }
}
