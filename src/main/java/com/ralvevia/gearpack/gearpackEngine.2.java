package com.ralvevia.gearpack;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.ralvevia.gearpack.utils.gpFileUtil;
import java.util.Iterator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class gearpackEngine {

    // App variables.
    private String _appConfig = null;
    private String _appVersion = null;
    private String _appCurrentID = null;
    private String _appCurrentVersion = null;
    private String _appFingerPrint = null;
    private boolean _resetUserdata = true;

    private boolean _interfaceLocked = false;

    private gpWriteToFileTask _gpWriteToFileTask = null;
    private gpUnzipTask _gpUnzipTask = null;

    private ImageView _loadingView = null;
    private TextView _splashLabelProgression = null;

    private boolean _gameRunning = false;
    private Handler _idleTimer = null;
    private String _syncUIFilename = null;
    private String _syncUIID = null;

    private boolean _internetAvailable;
    private boolean _internetWithLloadingAvailable;

    private String _loadingStatusMessage;
    private Handler _loadingAnimationTimer;
    private int _loadingStatusPoint;

    private boolean _download;

    private gpStartGearState _gpStartGearState;

    private static class gpStartGearState {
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

    public void startGearpack() {
        Log.d("gearpackEngine", "### startGearpack");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
        String appid = sp.getString("gpAppID", null);
        String version = sp.getString("gpAppVersion", null);
        String fingerprint = sp.getString("gpAppFingerprint", null);

        // A new state object on each start, so a retry begins from a clean state.
        _gpStartGearState = new gpStartGearState();
        updateInitialInternetConnection();

        setLoadingStatus("Loading");
        startLoadingAnimation();

        // A missing id, version or fingerprint, or a different app id, means there is no usable
        // local copy, so the network is required; otherwise the stored config is used when
        // offline.
        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(version) || TextUtils.isEmpty(fingerprint) ||
                !appid.equals(_appCurrentID)) {

            if (!_internetWithLloadingAvailable) {
                new AlertDialog.Builder(getApplicationContext())
                        .setTitle("No internet connection")
                        .setMessage("Please check your internet connection. For first launch, internet connection is required in order to download initial data. Internet connection won't be required after.")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            // Retry waits three seconds and then runs the whole start sequence
                            // again, including the connection check.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Handler timer = new Handler();
                                timer.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startGearpack();
                                    }
                                }, 3000);
                            }
                        })
                        .show();

                // Nothing else starts until the user retries, since there is no local data to fall
                // back on.
                return;
            }
            getConfig();
        }
        else {
            if (!_internetWithLloadingAvailable) {
                getLocalConfig();
            }
            else {
                getConfig();
            }
        }
    }

    @Subscribe
    public void onStartGearpack(gpStartGearState state) {
        // Drives the start sequence as a state machine: each step posts the next completed state
        // on the EventBus and this handler starts the following step. The same state object is
        // reused, so only the latest state is seen.
        Log.d("gearpackEngine", "### onStartGearpack");

        if (state != null) {
            if (state.getState() == gpStartGearState.State.onCompletedGetConfig) {
                prepareDefaultScreen();
            }
            else if (state.getState() == gpStartGearState.State.onCompletedPrepareDefaultScreen) {
                prepareLoadingScreen();
            }
            else if (state.getState() == gpStartGearState.State.onCompletedPrepareLoadingScreen) {
                prepareDefaultUI();
            }
            else if (state.getState() == gpStartGearState.State.onCompletedPrepareDefaultUI) {
                // The dotted animation stops during the download because progress text from
                // updateLoadingStatus replaces it; it restarts once the package is done.
                stopLoadingAnimation();

                if (_download) {
                    setLoadingStatus("Downloading");
                    updateLoadingStatus(0.0);
                    downloadPackage();
                }
                else {
                    prepareLocalPackage();
                }
            }
            else if (state.getState() == gpStartGearState.State.onCompletedDownloadPackage) {
                // Both helper tasks are released after the package arrives, so the next write
                // builds a fresh task in getWriteToFileTask.
                if (_gpWriteToFileTask != null) {
                    _gpWriteToFileTask.destroy();
                    _gpWriteToFileTask = null;
                }

                if (_gpUnzipTask != null) {
                    _gpUnzipTask.destroy();
                    _gpUnzipTask = null;
                }

                setLoadingStatus("Initializing");
                startLoadingAnimation();
                checkUser();
            }
            else if (state.getState() == gpStartGearState.State.onCompletedCheckUser) {
                prepareUserData();
            }
            else if (state.getState() == gpStartGearState.State.onCompletedPrepareUserData) {
                // prepareApp runs on the UI thread because EventBus may deliver this event on the
                // posting thread.
                runSafelyOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        prepareApp();
                    }
                });
            }
        }
    }

    // GEARPACK CLIENT

    private void getLocalConfig() {
        // Local config means the cached package is used as is, so no download is scheduled.
        _download = false;

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
            if (sp != null) {
                _appConfig = sp.getString("gpAppConfig", null);
                _appCurrentVersion = sp.getString("gpAppVersion", null);
                _appFingerPrint = sp.getString("gpAppFingerprint", null);

                gpJNIInterface.RestAPISetVersion(_appCurrentVersion);

                // The start sequence only advances when all three stored values exist; otherwise
                // it stops here and no state is posted.
                if (!TextUtils.isEmpty(_appConfig) && !TextUtils.isEmpty(_appCurrentVersion) && !TextUtils.isEmpty(_appFingerPrint)) {

                    _gpStartGearState.setState(gpStartGearState.State.onCompletedGetConfig);
                    EventBus.getDefault().post(_gpStartGearState);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getConfig() {
        gpJNIInterface.RestAPIGetConfig();
    }

    private void setLoadingStatus(final String status) {
        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                _loadingStatusMessage = status;
                _splashLabelProgression.setText(status);
            }
        });
    }

    private void startLoadingAnimation() {
        // Each tick reposts itself every 500 ms until stopLoadingAnimation clears the handler.
        _loadingAnimationTimer = new Handler();
        _loadingAnimationTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateLoadingStatus();
                _loadingAnimationTimer.postDelayed(this, 500);
            }
        }, 500);
    }

    private void stopLoadingAnimation() {
        if (_loadingAnimationTimer != null) {
            _loadingAnimationTimer.removeCallbacksAndMessages(null);
            _loadingAnimationTimer = null;
        }
    }

    private void animateLoadingStatus() {
        Log.d("gearpackEngine", "### animateLoadingStatus: " + _loadingStatusMessage);

        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_loadingStatusPoint == 0) {
                    _splashLabelProgression.setText(_loadingStatusMessage);
                }
                else if (_loadingStatusPoint == 1) {
                    _splashLabelProgression.setText(String.format(Locale.US, "%s.", _loadingStatusMessage));
                }
                else if (_loadingStatusPoint == 2) {
                    _splashLabelProgression.setText(String.format(Locale.US, "%s..", _loadingStatusMessage));
                }
                else {
                    _splashLabelProgression.setText(String.format(Locale.US, "%s...", _loadingStatusMessage));
                }

                // Cycles the suffix through none, ".", ".." and "..." so the label loops every
                // four ticks, or two seconds.
                _loadingStatusPoint = (_loadingStatusPoint + 1) % 4;
            }
        });
    }

    public void updateLoadingStatus(double percentage) {
        // Locale.US keeps the decimal point as "." on every device, e.g. "Downloading... (42.5%)".
        final String progress = String.format(Locale.US, "%s... (%.1f%%)", _loadingStatusMessage, percentage);

        runSafelyOnUiThread(new Runnable() {
            @Override
            public void run() {
                _splashLabelProgression.setText(progress);
            }
        });
    }

    public void updateInternetConnection(boolean connected) {
        Log.d("gearpackEngine", "### updateInternetConnection");

        if (connected) {
            loadInterstitial();
            loadRewardedVideo();

            setVariable("session.system_internet_available", "true", true);
            setupBilling();
        }
        else {
            setVariable("session.system_internet_available", "false", true);
        }

        if (currentUI() != null) {
            currentUI().updateContent();
        }
    }

    public boolean updateInitialInternetConnection() {
        Log.d("gearpackEngine", "### updateInitialInternetConnection");

        ConnectivityManager cm = (ConnectivityManager) getParentActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Both flags follow the active network only; a connected network is not checked for actual
        // reachability.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            _internetAvailable = true;
            _internetWithLloadingAvailable = true;
        }
        else {
            _internetAvailable = false;
            _internetWithLloadingAvailable = false;
        }

        // The native REST layer is told the same status the Java side uses.
        gpJNIInterface.RestAPISetConnectionStatus(_internetAvailable);
        return _internetAvailable;
    }

    private void showErrorMessage(String message) {
        Log.d("gearpackEngine", "### showErrorMessage");

        new AlertDialog.Builder(getParentActivity())
            .setTitle("gearpack")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show();
    }

    private void stopIdleTimer() {
        Log.d("gearpackEngine", "### stopIdleTimer");
        if(_idleTimer != null){
            _idleTimer.removeCallbacksAndMessages(null);
            _idleTimer = null;
        }
    }

    private void resetIdleTimer(float delay) {
        Log.d("gearpackEngine", "### resetIdleTimer");

        // The idle timer is not restarted while a game is running.
        if (!_gameRunning) {

            // Any pending check is cancelled first so only one timer is ever queued.
            stopIdleTimer();
            _idleTimer = new Handler();
            _idleTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkUISyncFile();
                }
            }, (long)delay);
        }
    }

    public boolean isInterfaceLocked() {
        Log.d("gearpackEngine", "### isInterfaceLocked");
        return _interfaceLocked;
    }

    private void prepareUIUpdate(String timestamp) {
        Log.d("gearpackEngine", "### prepareUIUpdate");

        gpJNIInterface.RestAPIGetUIFile(_syncUIFilename);
    }

    private void checkUISyncFile() {
        Log.d("gearpackEngine", "### checkUISyncFile");

    }

    public void cbRestAPIGetConfig(String json) {
        Log.d("gearpackEngine", "### cbRestAPIGetConfig");
        Log.d("gearpackEngine", "### json: " + json);

        if (!TextUtils.isEmpty(json) && isJSONValid(json)) {

            _appConfig = json;

            try {
                JSONObject jsonObject = new JSONObject(_appConfig);

                // Status "0" means success and "-99" shows the server message to the user; any
                // other status ends the sequence with no state posted.
                if (TextUtils.equals(jsonObject.getString("status"), "0")) {

                    String serverVersion = jsonObject.getJSONObject("message").getJSONObject("config").getString("version");
                    String serverFingerprint = jsonObject.getJSONObject("message").getJSONObject("config").getString("fingerprint");

                    Log.d("gearpackEngine", "### Version to use: " + serverVersion);

                    // A version set in _appVersion overrides the one the server offers.
                    if (!TextUtils.isEmpty(_appVersion)) {
                        _appCurrentVersion = _appVersion;
                    }
                    else {
                        _appCurrentVersion = serverVersion;
                    }

                    _appFingerPrint = serverFingerprint;

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
                    String appid = sp.getString("gpAppID", null);
                    String version = sp.getString("gpAppVersion", null);
                    String fingerprint = sp.getString("gpAppFingerprint", null);

                    // A download is needed whenever any identity value is missing or the app id,
                    // resolved version or fingerprint differs from what was last stored, so a
                    // changed fingerprint alone forces a fresh package even when the version
                    // matches.
                    _download = TextUtils.isEmpty(_appCurrentID) || TextUtils.isEmpty(_appCurrentID) || TextUtils.isEmpty(_appFingerPrint) ||
                            !_appCurrentVersion.equals(version) || !_appCurrentID.equals(appid) || !_appFingerPrint.equals(fingerprint);

                    gpJNIInterface.RestAPISetVersion(_appCurrentVersion);

                    _gpStartGearState.setState(gpStartGearState.State.onCompletedGetConfig);
                    EventBus.getDefault().post(_gpStartGearState);
                }
                else if (TextUtils.equals(jsonObject.getString("status"), "-99")) {
                    showErrorMessage(jsonObject.getJSONObject("message").toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // Empty or invalid JSON falls back to the config stored on the device.
            Log.d("gearpackEngine", "### Not valid json data..");
            getLocalConfig();
        }
    }

    public void cbRestAPIGetSplashFile(byte[] data) {
        Log.d("gearpackEngine", "### cbRestAPIGetSplashFile");
        Log.d("gearpackEngine", "### data: " + data);

        // Null data means the download failed, so the copy stored on the device is used.
        if (data != null) {
            final String filename = "ds.png";
            // The image is saved before decoding so it can be loaded locally on a later offline
            // start.
            gpFileUtil.writeBinaryFile(getParentActivity(), data, filename);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            runSafelyOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A byte array that does not decode leaves the current image, but the sequence
                    // still advances.
                    if (bitmap != null) {
                        getSplashView().setImageBitmap(bitmap);
                    }
                }
            });

            _gpStartGearState.setState(gpStartGearState.State.onCompletedPrepareDefaultScreen);
            EventBus.getDefault().post(_gpStartGearState);
        }
        else {
            prepareLocalDefaultScreen();
        }
    }

    public void cbRestAPIGetLoadingFile(byte[] data) {
        Log.d("gearpackEngine", "### cbRestAPIGetLoadingFile");
        Log.d("gearpackEngine", "### data: " + data);

        if (data != null) {
            final String filename = "ls.png";
            gpFileUtil.writeBinaryFile(getParentActivity(), data, filename);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            runSafelyOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        // The loading view is created once and only its image is replaced on later
                        // calls.
                        if (_loadingView == null) {
                            _loadingView = new ImageView(getApplicationContext());
                            _loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            _loadingView.setImageBitmap(bitmap);
                            _loadingView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        else {
                            _loadingView.setImageBitmap(bitmap);
                        }
                    }
                }
            });

            // Posted right after queuing the UI update, so the next step may start before the
            // image is shown.
            _gpStartGearState.setState(gpStartGearState.State.onCompletedPrepareLoadingScreen);
            EventBus.getDefault().post(_gpStartGearState);
        }
        else {
            prepareLocalLoadingScreen();
        }
    }

    public void cbRestAPIGetDefaultFiles(byte[] data) {
        Log.d("gearpackEngine", "### cbRestAPIGetDefaultFiles");
        Log.d("gearpackEngine", "### data: " + data);

        if (data != null) {
            final String filename = "d.zip";
            // The state for this step is not posted here; the write task is relied on to continue
            // the sequence.
            getWriteToFileTask(filename, data).execute();
        }
        else {
            prepareLocalDefaultUI();
        }
    }

    public void cbRestAPIGetPackage(byte[] data) {
        Log.d("gearpackEngine", "### cbRestAPIGetPackage");
        Log.d("gearpackEngine", "### data: " + data);

        if (data != null) {
            final String filename = "p.zip";
            getWriteToFileTask(filename, data).execute();
        }
        else {
            prepareLocalPackage();
        }
    }

    public void cbRestAPIGetPackageProgress(double totalSize, double currentSize) {
        // A zero total size would divide by zero, so progress is shown as 0% instead; 3 of 12 MB
        // reads as 25.0%.
        if (totalSize == 0) {
            updateLoadingStatus(0);
        }
        else {
            updateLoadingStatus((currentSize / totalSize) * 100.0);
        }
    }

    public void cbRestAPIGetUser(String json) {
        Log.d("gearpackEngine", "### cbRestAPIGetUser");
        Log.d("gearpackEngine", "### json: " + json);

        try {
            // An empty response is taken as offline and falls back to the user stored on the
            // device.
            if (TextUtils.isEmpty(json)) {
                checkLocalUser();
            }
            else {

                JSONObject jsonObject = new JSONObject(json);
                int status = Integer.valueOf(jsonObject.getString("status"));
                // Any negative status means the server has no user, so one is created.
                if (status <= -1) {
                    createUser();
                }
                else {
                    _gpStartGearState.setState(gpStartGearState.State.onCompletedCheckUser);
                    EventBus.getDefault().post(_gpStartGearState);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cbRestAPIGetUserData(String json) {
        Log.d("gearpackEngine", "### cbRestAPIGetUserData");
        Log.d("gearpackEngine", "### json: " + json);

        try {
            if (TextUtils.isEmpty(json)) {
                prepareLocalUserData();
            }
            else {

                JSONObject jsonObject = new JSONObject(json);
                int status = Integer.valueOf(jsonObject.getString("status"));
                if (status == 0) {
                    _resetUserdata = false;

                    JSONObject message = jsonObject.getJSONObject("message");
                    String serverTime = "";
                    Iterator<String> iter = message.keys();

                    // A JSON null save time is turned into an empty string so the comparison below
                    // treats it as missing rather than as the text "null".
                    serverTime = message.isNull("system_last_saved") ? "" : message.getString("system_last_saved");

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
                    String data = sp.getString("gpUserData", null);
                    JSONObject currentData = message;

                    // Local user data wins only when it has a non-empty save time and the server
                    // has none or an older one; both times are compared as decimal numbers, so
                    // "1700000001" beats "1700000000".
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            JSONObject localdata = new JSONObject(data);
                            String localTime = localdata.getString("system_last_saved");

                            if (!TextUtils.isEmpty(localTime)) {
                                // A save time that is not numeric throws NumberFormatException,
                                // which the JSONException handlers here do not catch.
                                if (TextUtils.isEmpty(serverTime) || (Double.parseDouble(localTime) > Double.parseDouble(serverTime))) {
                                    iter = localdata.keys();
                                    currentData = localdata;
                                }
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The iterator and the object it reads from are switched together above, so
                    // keys always come from the same source as their values.
                    while (iter.hasNext()) {
                        String key = iter.next();
                        setVariable(String.format("userdata.%s", key), currentData.getString(key));
                    }
                }
                else {
                    // Any non-zero status leaves user data marked for reset, but the start
                    // sequence still advances to the next state.
                    _resetUserdata = true;
                }

                _gpStartGearState.setState(gpStartGearState.State.onCompletedPrepareUserData);
                EventBus.getDefault().post(_gpStartGearState);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cbRestAPICreateUser(String json) {
        Log.d("gearpackEngine", "### cbRestAPICreateUser");
        Log.d("gearpackEngine", "### json: " + json);

        try {
            if (TextUtils.isEmpty(json)) {
                checkLocalUser();
            }
            else {
                JSONObject jsonObject = new JSONObject(json);
                int status = Integer.valueOf(jsonObject.getString("status"));
                // A failed create falls back to the locally stored user instead of stopping the
                // sequence.
                if (status <= -1) {
                    checkLocalUser();
                }
                else {
                    String userId = jsonObject.getJSONObject("message").getString("user_id");
                    String publicId = jsonObject.getJSONObject("message").getString("public_id");

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
                    // The ids are kept so later starts can identify the same user.
                    sp.edit().putString("gpUserID", userId).apply();
                    sp.edit().putString("gpUserPublicID", publicId).apply();

                    _gpStartGearState.setState(gpStartGearState.State.onCompletedCheckUser);
                    EventBus.getDefault().post(_gpStartGearState);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cbRestAPIUpdateUserData(String json) {
        Log.d("gearpackEngine", "### cbRestAPIUpdateUserData");
        Log.d("gearpackEngine", "### json: " + json);

    }

    public void cbRestAPIGetImageFromUrl(String response) {
        Log.d("gearpackEngine", "### cbRestAPIGetImageFromUrl");
        Log.d("gearpackEngine", "### response: " + response);

        // No response schedules another check after the idle delay.
        if (TextUtils.isEmpty(response)) {
            resetIdleTimer(3.0f);
        }
        else {
            gearPopupViewController popupView = getPopupController().getLastPopupViewController();

            if (popupView != null) {
                // An update is only fetched when the open popup is the page being synced.
                if (popupView.getPageId().equals(_syncUIID)) {

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getParentActivity());
                    String latestDate = sp.getString(_syncUIID, null);

                    String timestamp = response;

                    // The stored value for the page is compared with the server timestamp; any
                    // difference, or none stored, triggers a fetch.
                    if (TextUtils.isEmpty(latestDate) || !latestDate.equals(timestamp)) {
                        prepareUIUpdate(timestamp);
                    }
                    else {
                        resetIdleTimer(3.0f);
                    }
                }
                else {
                    resetIdleTimer(3.0f);
                }
            }
        }
    }

    public void cbRestAPIGetUIFile(String json) {
        Log.d("gearpackEngine", "### cbRestAPIGetUIFile");
        Log.d("gearpackEngine", "### json: " + json);

    }

    public void cbRestAPIGetFile(byte[] data, String fileName) {
        Log.d("gearpackEngine", "### cbRestAPIGetFile");
        Log.d("gearpackEngine", "### fileName: " + fileName);

        // Null data or an empty name is ignored without any callback, so nothing in the start
        // sequence waits on this path.
        if (data != null && !TextUtils.isEmpty(fileName)) {
            // A server-supplied name containing a ".." segment is dropped before anything is
            // written, keeping every write inside the target folder.
            if (hasParentSegment(fileName)) {
                Log.d("gearpackEngine", "### Invalid fileName: " + fileName);
                return;
            }
            getWriteToFileTask(fileName, data).execute();
        }
    }

    private static boolean hasParentSegment(String fileName) {
        // Splits on both forward and back slashes, so "a/../b" and "a\..\b" are both caught; a
        // name like "..x" is a single part and is not rejected.
        for (String part : fileName.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    //ANDROID CLIENT
    public byte[] _outputBuffer;

    public void cbCreateNinePatch(byte[] data) {
        // Native code delivers the result here and callers read it back through getOutputBuffer.
        _outputBuffer = data;
    }

    public void cbResizeImageBilinear(byte[] data) {
        _outputBuffer = data;
    }

    public byte[] getOutputBuffer() {
        return _outputBuffer;
    }

    private gpWriteToFileTask getWriteToFileTask(String fileName, byte[] data) {
        Log.d("gearpackEngine", "### getWriteToFileTask");
        Log.d("gearpackEngine", "### fileName: " + fileName);

        // One task is shared by all writes; its name and data are replaced on each call.
        if (_gpWriteToFileTask == null) {
            _gpWriteToFileTask = new gpWriteToFileTask(getApplicationContext());
        }

        _gpWriteToFileTask.setFileName(fileName);
        _gpWriteToFileTask.setWriteData(data);
        return _gpWriteToFileTask;
    }
}
