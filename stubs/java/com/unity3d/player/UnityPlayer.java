// Stand-in for Unity's UnityPlayer (the Unity engine is not built here): a plain view that keeps what Unity would have been sent.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /**
     * Every UnitySendMessage call, in order, as {object, method, message}, so a run can read what
     * Unity would have received.
     */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String object, String method, String message) {
        sentMessages.add(new String[] { object, method, message });
    }

    /**
     * The player itself is the game's view.
     */
    public View getView() {
        return this;
    }

    // No game runs here, so there is nothing to resume, pause, stop or tell about the
    // configuration and the window focus.
    public void resume() {
    }

    public void pause() {
    }

    public void quit() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    /**
     * No game takes input here, so no event is used.
     */
    public boolean injectEvent(InputEvent event) {
        return false;
    }
}
