/*
 * Exposes a static bridge between the host app and the gearpack engine singleton. A caller first
 * passes a listener to init, which stores it in one static field and starts the engine. The notify
 * methods later forward engine events to that listener, and they do nothing while no listener is
 * set. The other methods log, then forward to gearpackEngine.getInstance(), dropping or replacing
 * empty string arguments first. setVariable and showUI do their work through the engine's
 * runSafelyOnUiThread rather than on the calling thread.
 */
package com.ralvevia.gearpack.plugins;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvevia.gearpack.gearpackEngine;

public class gearpackPlugin {
    public static final String TAG = "gearpackPlugin";
    /**
     * Shared by every static method and replaced on each init; it stays null until init is called,
     * so events before then are only logged.
     */
    private static gearpackListener _listener = null;
    
    /**
     * Callbacks reached through the notify methods; gearpackActionCallback receives the action
     * string unchanged.
     */
    public interface gearpackListener {
        void gearpackIsReady();
        void gearpackStartGame();
        void gearpackRestartGame();
        void gearpackStopGame();
        void gearpackActionCallback(String action);
    }
    
    public static void notifyReady() {
        Log.i(TAG, "### notifyReady");
        if(_listener != null) {
            _listener.gearpackIsReady();
        }
    }
    
    public static void notifyStartGame() {
        Log.i(TAG, "### notifyStartGame");
        if(_listener != null) {
            _listener.gearpackStartGame();
        }
    }
    
    public static void notifyRestartGame() {
        Log.i(TAG, "### notifyRestartGame");      
        if(_listener != null) {
            _listener.gearpackRestartGame();
        }
    }
    
    public static void notifyStopGame() {
        Log.i(TAG, "### notifyStopGame");
        if(_listener != null) {
            _listener.gearpackStopGame();
        }
    }
    
    public static void notifyActionCallback(String action) {
        Log.i(TAG, "### notifyActionCallback");
        if(_listener != null) {
            _listener.gearpackActionCallback(action);
        }
    }

    /**
     * The listener is typed Object and cast here, so an object that does not implement
     * gearpackListener throws ClassCastException before the engine is initialised. A null listener
     * is accepted and simply silences the notifications.
     */
    public static void init(Object listener, String appID, String appKey, Object activity, ViewGroup view) {
        Log.i(TAG, "### init");
        _listener = (gearpackListener) listener;
        gearpackEngine.getInstance().init(appID, appKey, activity, view);
    }
    
    /**
     * Same as the five-argument init, except that the engine receives a null view.
     */
    public static void init(Object listener, String appID, String appKey, Object activity) {
            Log.i(TAG, "### init");
            _listener = (gearpackListener)listener;
            gearpackEngine.getInstance().init(appID, appKey, activity, null);
        }
    
    public static void applicationBecomeActive() {
        Log.i(TAG, "### applicationBecomeActive");
        gearpackEngine.getInstance().appBecomeActive();
    }
    
    /**
     * The empty check runs inside the runnable on the UI thread, so a null or empty name or value
     * is logged and then dropped silently.
     */
    public static void setVariable(final String var, final String value) {
        Log.i(TAG, "### setVariable: " + var + ", value: " + value);
        gearpackEngine.getInstance().runSafelyOnUiThread(new Runnable() {
            public void run() {
                if(!TextUtils.isEmpty(var) && !TextUtils.isEmpty(value)) {
                    gearpackEngine.getInstance().setVariable(var, value);
                }
            }
        });
    }
    
    /**
     * Returns null without asking the engine when the name is null or empty; otherwise it returns
     * whatever the engine gives.
     */
    public static String getVariable(String var) {
        Log.i(TAG, "### getVariable: " + var);
        String returned_var = null;
        if(!TextUtils.isEmpty(var)) {
            returned_var = gearpackEngine.getInstance().getVariable(var);
        }
        return returned_var;
    }
    
    public static String getDictionary(String name) {
        Log.i(TAG, "### getDictionary: " + name);
        String returned_dict = null;
        if(!TextUtils.isEmpty(name)) {
            returned_dict = gearpackEngine.getInstance().getDictionary(name);
        }
        return returned_dict;
    }
    
    public static void saveUserData() {
        Log.i(TAG, "### saveUserData");
        gearpackEngine.getInstance().saveUserData();
    }

    /**
     * Unlike getDictionary, the name is passed through unchecked, even when it is empty or null.
     */
    public static int getDictionaryItemsCount(String dictionary) {
        Log.i(TAG, "### getDictionaryItemsCount: " + dictionary);
        return gearpackEngine.getInstance().getDictionaryItemsCount(dictionary);
    }
    
    public static void search(String source, String field, String value, boolean ordered) {
        Log.i(TAG, "### search: " + source + ", " + field + ", " + value + ", " + ordered);
        gearpackEngine.getInstance().search(source, field, value, ordered);
    }
    
    public static void gameStarted() {
        Log.i(TAG, "### gameStarted");
        gearpackEngine.getInstance().gameStarted();
    }
    
    /**
     * The transparent flag arrives as a string. Null, empty or exactly "false" give false, and any
     * other text, such as "true" or "0", gives true. Id and mode must both be non-empty, or
     * nothing is shown.
     */
    public static void showUI(final String id, final String mode, final String transparent) {
        Log.i(TAG, "### showUI: " + id + ", mode: " + mode + ", hide: " + transparent);
        gearpackEngine.getInstance().runSafelyOnUiThread(new Runnable() {
            public void run() {
                if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(mode)) {
                    boolean trans = (TextUtils.isEmpty(transparent) || transparent.equals("false")) ? false : true;
                    gearpackEngine.getInstance().showUI(id, mode, trans, false);
                }
            }
        });
    }
    
    /**
     * A null or empty splash becomes "", so the engine always receives a non-null string.
     */
    public static void exitGame(String splash) {
        Log.i(TAG, "### exitGame: " + splash);
        if(!TextUtils.isEmpty(splash)) {
            gearpackEngine.getInstance().exitGame(splash);
        } else {
            gearpackEngine.getInstance().exitGame("");
        }
    }
    
    public static void setDefaultSplash(ImageView imageView) {
        Log.i(TAG, "### setDefaultSplash");
        if(imageView != null) {
            gearpackEngine.getInstance().setDefaultSplash(imageView);
        }
    }
    
    public static void setCurrentVersion(String current_version) {
        Log.i(TAG, "### setCurrentVersion");
        gearpackEngine.getInstance().setCurrentVersion(current_version);
    }
    
    public static void onStart() {
        Log.d(TAG, "### onStart");
        gearpackEngine.getInstance().onStart();
    }
    
    /**
     * Calls applicationBecomeActive first, so each resume also reports the app as active before
     * the engine's onResume runs.
     */
    public static void onResume() {
        Log.d(TAG, "### onResume");
        applicationBecomeActive();
        gearpackEngine.getInstance().onResume();
    }
    
    public static void onPause() {
        Log.d(TAG, "### onPause");
        gearpackEngine.getInstance().onPause();
    }
    
    public static void onStop() {
        Log.d(TAG, "### onStop");
        gearpackEngine.getInstance().onStop();
    }
    
    public static void onDestroy() {
        Log.d(TAG, "### onDestroy");
        gearpackEngine.getInstance().onDestroy();
    }
    
    /**
     * Returns the engine's answer unchanged; the host activity uses it to decide whether to fall
     * back to its default back handling.
     */
    public static boolean onBackPressed() {
        Log.d(TAG, "### onBackPressed");
        return gearpackEngine.getInstance().onBackPressed();
    }
    
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "### onActivityResult");
        gearpackEngine.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
