package com.ralvevia.gearpack;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.ralvevia.gearpack.utils.gpBitmapCache;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Engine glue between the Android host activity and the native layer reached through
 * gpJNIInterface; owns the page and popup controllers and the debug menu views.
 */
public class gearpackEngine {
    public interface OnPopupCallback {
        void onHide();
    }

    public interface OnFBLoginCallback {
        void onSuccess();

        void onError();

        void onCancel();
    }

    public interface OnFBShareCallback {
        void onSuccess();

        void onError();

        void onCancel();
    }

    /////////////////////////////////////////////////////////////////////

    private static class gpStartGearState {

        /**
         * Steps of the start sequence in the order they are declared; setState simply overwrites,
         * so nothing here enforces that order.
         */
        public enum State {
            onCompletedGetConfig,
            onCompletedPrepareDefaultScreen,
            onCompletedPrepareLoadingScreen,
            onCompletedPrepareDefaultUI,
            onCompletedDownloadPackage,
            onCompletedCheckUser,
            onCompletedPrepareUserData
        }

        private State state;

        public void setState(State newState) {
            state = newState;
        }

        public State getState() {
            return state;
        }
    }

    /////////////////////////////////////////////////////////////////////

    private gearPageController _pageController = null;
    private gearPopupController _popupController = null;

    private String _appName = null;
    private String _appCurrentID = null;
    private String _appCurrentKey = null;
    private String _appCurrentVersion = null;

    private ViewGroup _parentView = null;
    private ViewGroup _gameView = null;

    private boolean _internetAvailable;

    // DEBUG MENU
    private LinearLayout _debugPopupListContainerView;

    public void saveUserData() {
        Log.d("gearpackEngine", "### saveUserData");
        // The user id is read under "gpUserID", while getDeveloperPayload reads "gpUserId";
        // SharedPreferences keys are case sensitive, so these are two separate entries.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String userId = sp.getString("gpUserID", null);
        double utcTime = gpJNIInterface.RestAPIGetUTCTime();

        // The save timestamp is written into the config before the dump so the stored and uploaded
        // copies both carry it.
        gpJNIInterface.ConfigSetVariable("userdata.system_last_saved", String.valueOf(utcTime));

        String userdata = gpJNIInterface.ConfigDumpVariable("userdata");

        // The local copy is always written; the remote update happens only when _internetAvailable
        // is set, and userId may be null if it was never stored.
        sp.edit().putString("gpUserData", userdata).apply();

        if (_internetAvailable) {
            gpJNIInterface.RestAPIUpdateUserData(userId, userdata);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // HTML5

    private void startHtml5Game() {
        Log.d("gearpackEngine", "### startHtml5Game");
        final gearPopupViewController pc = createPopup(null);
        // TODO move all code to popupViewController.
        if (pc != null) {
            getPopupController().addPopupViewController(pc, "id_popup_webview");
            runSafelyOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _parentView.addView(pc.getRootView());
                }
            });
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // HELPERS

    public String getDeveloperPayload() {
        Log.d("gearpackEngine", "### getDeveloperPayload");

        // The payload is the SHA-256 of app id, key and user id joined with no separator, so a
        // missing user id hashes as the empty string and "ab"+"c" equals "a"+"bc".
        final String gpAppID = _appCurrentID;
        final String gpAppKey = _appCurrentKey;
        final String gpUserId = PreferenceManager.getDefaultSharedPreferences(getParentActivity()).getString("gpUserId", "");
        final String data = gpAppID + gpAppKey + gpUserId;
        return toEncryptedHashValue("SHA-256", data);
    }

    /**
     * Returns lowercase hex, two characters per digest byte (64 for SHA-256), or "" when the
     * algorithm is unavailable.
     */
    private String toEncryptedHashValue(String algo, String data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algo);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (md == null) {
            return "";
        } else {
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            md.update(data.getBytes());

            byte byteData[] = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData) {
                // %02x pads, so byte 0x0a gives "0a", and a negative byte such as -1 gives "ff".
                String s = String.format("%02x", aByteData);
                sb.append(s);
            }
            return sb.toString();
        }
    }

    /**
     * Accepts either a JSON object or a JSON array; any other text, including a bare number,
     * returns false.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    private void checkDeletePackage() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A stored id that differs from the current one, including the "" default when none was
        // stored, clears the stored id and wipes downloaded files.
        String appid = sp.getString("gpAppID", "");

        //check app id
        if (!TextUtils.equals(_appCurrentID, appid)) {
            //reset app id to empty.
            sp.edit().putString("gpAppID", "").apply();

            //delete folder
            deleteDownloadedFiles();
        }
    }

    private void deleteDownloadedFiles() {
        Log.d("gearpackEngine", "### deleteDownloadedFiles");
        // Deletes every top-level entry in the app files directory except "instant-run";
        // File.delete does not remove non-empty directories, and failures are ignored.
        File[] fileNames = getParentActivity().getFilesDir().listFiles();
        for (File file : fileNames) {
            if (file != null && !TextUtils.equals(file.getName(), "instant-run")) {
                Log.d("gearpackEngine", "FileName:" + file.getName());
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // DEBUG MENU

    public gpAppInfoData getAppInfo() {
        Log.d("gearpackEngine", "### getAppInfo");

        gpAppInfoData appinfo = new gpAppInfoData();
        appinfo.setAppName(TextUtils.isEmpty(_appName) ? "empty app" : _appName);
        appinfo.setAppVersion(TextUtils.isEmpty(_appCurrentVersion) ? "empty version" : _appCurrentVersion);

        return appinfo;
    }

    public void debugMenuInfos() {
        gpAppInfoData appinfo = getAppInfo();
        String appName = appinfo.getAppName();
        String appVersion = appinfo.getAppVersion();

        String message = "App Name: " + appName + "\nApp Version: " + appVersion;

        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());

        builder.setTitle("Infos");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = builder.create();
        // FLAG_NOT_FOCUSABLE keeps the dialog from taking input focus from the window behind it.
        alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        alert.show();
    }

    public void debugMenuRestart() {
        Log.d("gearpackEngine", "### debugMenuRestart");

        // Restart is refused while the debug popup list is open, since restarting tears down
        // _parentView, which that list is attached to.
        if (getDebugIsShowPopup()) {
            Toast.makeText(getParentActivity(),
                    "Error: Please close popup list.",
                    Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
            // The restart flag is persisted before teardown so the next start can see it.
            sp.edit().putBoolean("gpRestartGearpack", true).apply();

            // reset gpc.
            gpJNIInterface.ConfigReset();

            // delete files.
            deleteDownloadedFiles();

            // destroy old popup and page view controllers.
            if (_parentView != null) {
                _parentView.removeAllViews();
                _parentView = null;
            }
            // destroy loading views
            releaseSplashView();
            releaseOverlayRectView();
            releaseLoadingView();

            if (getPageController() != null) {
                getPageController().reset();
                // The page controller is also a fragment, so it must be removed from the fragment
                // manager, not just dropped.
                getParentActivity().getFragmentManager().beginTransaction().remove(getPageController()).commit();
                _pageController = null;
            }

            if (getPopupController() != null) {
                getPopupController().reset();
                _popupController = null;
            }

            gpBitmapCache.getInstance().onDestroy();

            // init receives the same id and key, so checkDeletePackage-style id checks see no
            // change; files were already deleted above.
            init(_appCurrentID, _appCurrentKey, getParentActivity(), _gameView);
        }
    }

    public void debugMenuBackToMenu() {
        Log.d("gearpackEngine", "### debugMenuBackToMenu");
        if (getDebugIsShowPopup()) {
            Toast.makeText(getParentActivity(),
                    "Error: Please close popup list.",
                    Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
            sp.edit().putBoolean("gpRestartGearpack", true).apply();

            // delete files.
            deleteDownloadedFiles();

            // Ending the activity returns to the host menu; the restart flag set above survives in
            // preferences.
            getParentActivity().finish();
        }
    }

    public void debugMenuPopupList() {
        Log.d("gearpackEngine", "### debugMenuPopupList");

        if (getDebugIsShowPopup()) {
            Toast.makeText(getParentActivity(),
                    "Error: Already opened popup list.",
                    Toast.LENGTH_SHORT).show();
        } else {
            if (getPopupController() != null) {
                // Any live popups are reset first so the list is not drawn over an open popup.
                getPopupController().reset();
            }

            _debugPopupListContainerView = new LinearLayout(getParentActivity());
            _debugPopupListContainerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            _debugPopupListContainerView.setOrientation(LinearLayout.VERTICAL);
            _debugPopupListContainerView.setBackgroundColor(Color.WHITE);

            String popupIds = gpJNIInterface.ConfigGetAllPopupID();
            // Popup ids come back comma separated; an empty string still yields one empty entry in
            // the list.
            final String[] popupIdArray = popupIds.split(",");

            ListView dynamicList = new ListView(getParentActivity());
            dynamicList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

            ArrayAdapter<String> itemsAdapter = new ArrayAdapter<>(getParentActivity(), android.R.layout.simple_expandable_list_item_1, popupIdArray);
            dynamicList.setAdapter(itemsAdapter);
            dynamicList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final String selectedMenu = popupIdArray[position];
                    Log.d("gearpackEngine", "selectedMenu: " + selectedMenu);
                    // The flag is set before showUI so restart and back-to-menu stay blocked while
                    // a chosen popup is showing.
                    setDebugIsShowPopup(true);
                    setDebugShowedPopupId(selectedMenu);
                    showUI(selectedMenu, "popup", false, false);
                }
            });
            _debugPopupListContainerView.addView(dynamicList);

            Button closeButton = new Button(getParentActivity());
            closeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            closeButton.setText("Close");
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing clears the flag, detaches the container and then tells the native
                    // side the gear command has finished.
                    setDebugIsShowPopup(false);
                    _debugPopupListContainerView.setVisibility(View.INVISIBLE);
                    _debugPopupListContainerView.removeAllViews();
                    _parentView.removeView(_debugPopupListContainerView);
                    _debugPopupListContainerView = null;
                    gpJNIInterface.GearCommandCompleted();
                }
            });
            _debugPopupListContainerView.addView(closeButton);

            _parentView.addView(_debugPopupListContainerView);
        }
    }

    public void debugMenuSaveData() {
        Log.d("gearpackEngine", "### debugMenuSaveData");

        // get all config variable.
        String str = gpJNIInterface.ConfigGetAllDictionary();
        Log.d("gearpackEngine", "allDictionary: " + str);

        // Reuses the same container field as the popup list, so opening this while the list is
        // open replaces the reference to the list container.
        _debugPopupListContainerView = new LinearLayout(getParentActivity());
        _debugPopupListContainerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _debugPopupListContainerView.setOrientation(LinearLayout.VERTICAL);
        _debugPopupListContainerView.setBackgroundColor(Color.WHITE);

        TextView test = new TextView(getApplicationContext());
        test.setText(str);
        _debugPopupListContainerView.addView(test);

        Button closeButton = new Button(getParentActivity());
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDebugIsShowPopup(false);
                _debugPopupListContainerView.setVisibility(View.INVISIBLE);
                _debugPopupListContainerView.removeAllViews();
                _parentView.removeView(_debugPopupListContainerView);
                _debugPopupListContainerView = null;
                gpJNIInterface.GearCommandCompleted();
            }
        });
        _debugPopupListContainerView.addView(closeButton);

        _parentView.addView(_debugPopupListContainerView);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // HELPERS2

    private String getCommandId(int id) {
        // Maps a native command number to its GearCommand name by declaration order, so reordering
        // that enum changes the mapping.
        for (gpEnums.GearCommand cmd : gpEnums.GearCommand.values()) {
            if (id == cmd.ordinal()) {
                return cmd.toString();
            }
        }
        // Sentinel text for numbers outside the enum range, including negatives.
        return "Not found cmd!";
    }
}
