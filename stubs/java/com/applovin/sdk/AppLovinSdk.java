// Stand-in for the AppLovin SDK (not served here; AdMob mediation only initialises it).
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static void initializeSdk(Context context) {
    }
}
