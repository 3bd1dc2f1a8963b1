// Stand-in for the PartyTrack SDK's Track (not served here): keeps the app id and key it was started with.
package it.partytrack.sdk;

import android.content.Context;

public class Track {
    public static int appId;
    public static String appKey;

    public static void start(Context context, int appId, String appKey) {
        Track.appId = appId;
        Track.appKey = appKey;
    }
}
