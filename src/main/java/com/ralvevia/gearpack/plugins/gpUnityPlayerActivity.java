/*
 * Hosts a Unity player full screen and connects it to the gearpack plugin in both directions.
 * initGearpack reads the app credentials from the manifest and registers the current activity as
 * the plugin's listener. Once that is done, it tells the Unity object named gearpack through
 * OnGearpackInit. Each listener callback becomes a UnitySendMessage to that same object, posted to
 * the UI thread. Activity lifecycle callbacks go to both the static Unity player and
 * gearpackPlugin, and key, touch and generic motion input is injected into the player.
 */
package com.ralvevia.gearpack.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

public class gpUnityPlayerActivity extends Activity implements gearpackPlugin.gearpackListener {
    public static final String TAG = "gpUnityPlayerActivity";
    /**
     * Name of the Unity game object that receives every message, followed by the method names on
     * it that each plugin event is delivered to.
     */
    private static final String OBJ_NAME        = "gearpack";
    private static final String METHOD_INIT     = "OnGearpackInit";
    private static final String METHOD_READY    = "OnGearpackIsReady";
    private static final String METHOD_STARTGAME = "OnGearpackStartGame";
    private static final String METHOD_RESTARTGAME = "OnGearpackRestartGame";
    private static final String METHOD_STOPGAME = "OnGearpackStopGame";
    private static final String METHOD_ACTION_CALLBACK = "OnGearpackActionCallback";
    
    /**
     * Static, so initGearpack reuses it and only builds a new player when it is still null; it is
     * cleared when the activity is destroyed.
     */
    private static UnityPlayer mUnityPlayer = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView below; requesting
        // one afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setSystemUiVisibility();
        try {
            mUnityPlayer = new UnityPlayer(this);
        } catch(Exception e) {
            mUnityPlayer = new UnityPlayer(this);
        }   
        // The player view fills the whole window and takes focus.
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }
    
    private void setSystemUiVisibility() {
        Log.d(TAG, "### setSystemUiVisibility");
        View decorView = getWindow().getDecorView();
        int uiOptions;
        // Immersive sticky mode exists only from API 19 (KitKat). Older devices just hide the
        // status and navigation bars, which come back on the first touch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Do it the new way
            uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        else {
            // Do it the old way
            uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }
    
    /**
     * Exceptions thrown by the runnable are caught and logged with their message only, so a
     * failing UI task does not stop the app. Throwables that are not Exceptions still propagate.
     */
    private void runSafelyOnUiThread(Runnable runnable) {
        final Runnable runner = runnable;

        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise, so nested calls, such as the send from initGearpack's runnable, execute
        // immediately.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    runner.run();
                } catch (Exception e) {
                    Log.e(TAG, "Exception running command on UI thread: " + e.getMessage());
                }
            }
        });
    }
    
    /**
     * Every message to Unity goes through here. The message string is passed as is, and every
     * callback except gearpackActionCallback sends an empty string.
     */
    private void gearpackUnitySendMessage(final String objectName, final String methodName, final String message) {
        runSafelyOnUiThread(new Runnable() {
            public void run() {
        UnityPlayer.UnitySendMessage(objectName, methodName, message);
            }
        });
    }
    
    /**
     * Reads the app id, key and version from the manifest meta-data. If the package lookup fails,
     * or the manifest has no meta-data, the empty defaults are used. Missing keys give null, not "".
     */
    public void initGearpack() {
        // Unity's current activity, not this instance, is used for the package lookup, the
        // listener and the player context.
        final Activity activity = UnityPlayer.currentActivity;
        
        String appId = "";
        String appKey = "";
        String appVersion = "";
        
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if(ai.metaData != null) {
                appId = ai.metaData.getString("com.ralvevia.gearpack.APP_ID");
                appKey = ai.metaData.getString("com.ralvevia.gearpack.APP_KEY");
                appVersion = ai.metaData.getString("com.ralvevia.gearpack.APP_VERSION");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
            
        // Reuses the player from onCreate while it still exists, and builds one on the current
        // activity only when it has been cleared.
        if(mUnityPlayer == null) {
            Log.d(TAG, "mUnityPlayer is NULL!");
            mUnityPlayer = new UnityPlayer(activity);
        } else {
            Log.d(TAG, "mUnityPlayer is not NULL!");
        }
        
        Log.d(TAG, "mUnityPlayer W: " + mUnityPlayer.getWidth());
        Log.d(TAG, "mUnityPlayer H: " + mUnityPlayer.getHeight());
        
        final String fappId = appId;
        final String fappKey = appKey;
        final String fversion = appVersion;
        
        runSafelyOnUiThread(new Runnable() {
            public void run() {
                // The version is passed on only when it is non-null and non-empty, and it is
                // always set before init.
                if(fversion != null && !fversion.isEmpty()) {
                    gearpackPlugin.setCurrentVersion(fversion);
                }
                // The activity is passed as the listener, so it must implement gearpackListener or
                // the cast in init throws. OnGearpackInit is sent only after init returns.
                gearpackPlugin.init(activity, fappId, fappKey, activity, (ViewGroup)mUnityPlayer.getView());
                gearpackUnitySendMessage(OBJ_NAME, METHOD_INIT, "");
            };
        });
    }
    
    /**
     * The filename is a drawable resource name without extension, looked up by name at run time;
     * for example, "splash" resolves to the drawable named splash. getIdentifier returns 0 when no
     * such drawable exists and decodeResource may return null, and in either case no splash is
     * set.
     */
    public void setDefaultSplash(final String filename) {
        runSafelyOnUiThread(new Runnable() {
            public void run() {
                Activity activity = UnityPlayer.currentActivity;
                int drawId = activity.getResources().getIdentifier(filename, "drawable", activity.getPackageName());
                if(drawId != 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), drawId);
                    if(bitmap != null) {
                        ImageView imageView = new ImageView(activity);
                        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        imageView.setImageBitmap(bitmap);
                        // CENTER_CROP fills the whole view and crops the overflow, keeping the
                        // aspect ratio.
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        gearpackPlugin.setDefaultSplash(imageView);
                    }
                }
            };
        });
    }
    
    /**
     * Hands the back key to the plugin without running the activity's default back handling.
     */
    public void pressedBackKey() {
        gearpackPlugin.onBackPressed();
    }
    
    @Override
    public void gearpackIsReady() {
        Log.i(TAG, "### gearpackIsReady");
        gearpackUnitySendMessage(OBJ_NAME, METHOD_READY, "");
    }

    @Override
    public void gearpackStartGame() {
        Log.i(TAG, "### gearpackStartGame");
        gearpackUnitySendMessage(OBJ_NAME, METHOD_STARTGAME, "");
    }
    
    @Override
    public void gearpackRestartGame() {
        Log.i(TAG, "### gearpackRestartGame");
        gearpackUnitySendMessage(OBJ_NAME, METHOD_RESTARTGAME, "");
    }

    @Override
    public void gearpackStopGame() {
        Log.i(TAG, "### gearpackStopGame");
        gearpackUnitySendMessage(OBJ_NAME, METHOD_STOPGAME, "");
    }
    
    @Override
    public void gearpackActionCallback(String action) {
        Log.i(TAG, "### gearpackActionCallback: " + action);
        gearpackUnitySendMessage(OBJ_NAME, METHOD_ACTION_CALLBACK, action);
    }

    // Pass all life cycle callbacks to the gearpack Plugin
    @Override 
    protected void onStart() {
        super.onStart();
        gearpackPlugin.onStart();
    }

    /**
     * Unity resumes before the plugin, and in onPause it pauses after super. Both skip the player
     * when onDestroy has already cleared it.
     */
    @Override 
    protected void onResume() {
        super.onResume();
        if(mUnityPlayer != null) mUnityPlayer.resume();
        gearpackPlugin.onResume();
    }

    @Override 
    public void onPause() {
        super.onPause();
        if(mUnityPlayer != null) mUnityPlayer.pause();
        gearpackPlugin.onPause();
    }
    @Override 
    public void onStop() {
        super.onStop();
        gearpackPlugin.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        gearpackPlugin.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The Unity player quits and is let go before super.onDestroy; the engine is notified last.
     */
    @Override
    public void onDestroy() {
        if(mUnityPlayer != null) mUnityPlayer.quit();
        mUnityPlayer = null;
        super.onDestroy();
        gearpackPlugin.onDestroy();
    }
    
    /**
     * The default back handling, which finishes the activity, runs only when the plugin reports
     * that it did not consume the press.
     */
    @Override public void onBackPressed() {
        if(!gearpackPlugin.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * These are forwarded only while a player exists; after onDestroy clears it, only the default
     * handling runs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(mUnityPlayer != null) mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(mUnityPlayer != null) mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Forward input events to UnityPlayer
    @Override 
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The ternary binds last, so this reads (player present and action is ACTION_MULTIPLE) ?
        // inject : super. Only ACTION_MULTIPLE events, such as a run of characters, go straight to
        // Unity. Ordinary presses pass through super, which calls onKeyDown or onKeyUp below, and
        // they reach the player there.
        return mUnityPlayer != null && event.getAction() == KeyEvent.ACTION_MULTIPLE ? mUnityPlayer.injectEvent(event) : super.dispatchKeyEvent(event);
    }
    /**
     * With no player, these return false, so the event counts as unhandled.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)    { return mUnityPlayer != null && mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)  { return mUnityPlayer != null && mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)         { return mUnityPlayer != null && mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer != null && mUnityPlayer.injectEvent(event); }
}
