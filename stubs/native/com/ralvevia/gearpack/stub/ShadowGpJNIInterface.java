// Stand-in for the native library "gearpack" behind gpJNIInterface (not in the repository, served by
// no registry): a Robolectric shadow of its 114 static natives, registered in robolectric.properties.
// The config core is GpConfig, the action runner GpActionRunner, the image utilities GpImages, and
// its REST client reaches the app-server replacement GpAppServer in-process.
package com.ralvevia.gearpack.stub;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.ralvevia.gearpack.gearProperty;
import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpEnums;
import com.ralvevia.gearpack.gpJNIInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * REST answers, like commands, are posted to the main looper, as an asynchronous native layer
 * would; the nine-patch and resize callbacks come back before the call returns. Exceptions thrown
 * by a callback are printed and cleared, as a native caller would have to. Strings returned are
 * never null.
 */
@DoNotInstrument
@Implements(value = gpJNIInterface.class, isInAndroidSdk = false)
public class ShadowGpJNIInterface {
    private static int mode;
    private static int target;
    /** The app id of the credentials, which names the app on the server. */
    private static String restAppId = "";
    private static boolean connected = true;
    /** The last config the server answered: the native side keeps its own copy, Java never passes it back. */
    private static JSONObject config = new JSONObject();
    /**
     * The clock: the wall clock when the run began, moved on by the device's uptime, so that it keeps pace with the
     * engine's Handler delays (under Robolectric the looper's clock).
     */
    private static long clockStart = System.currentTimeMillis();

    @Resetter
    public static synchronized void reset() {
        mode = target = 0;
        restAppId = "";
        connected = true;
        config = new JSONObject();
        clockStart = System.currentTimeMillis();
        GpConfig.reset();
        GpActionRunner.reset();
    }

    private static long now() {
        return clockStart + SystemClock.uptimeMillis();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Runs an engine callback later on the main looper. */
    private static void post(final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                call(callback);
            }
        });
    }

    private static void call(Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static gearpackEngine engine() {
        return GpActionRunner.engine;
    }

    /** The ordinal of the enum constant whose name, lower-cased, is the word; 0 otherwise. */
    private static int ordinal(Enum<?>[] values, String word) {
        for (Enum<?> v : values) {
            if (v.name().toLowerCase(Locale.US).equals(orEmpty(word).toLowerCase(Locale.US))) {
                return v.ordinal();
            }
        }
        return 0;
    }

    // ---- lifecycle and setup ----

    @Implementation
    public static void SetInterface(gearpackEngine ge) {
        GpActionRunner.engine = ge;
    }

    /** Nothing to do: ConfigReset, which runs first, leaves an empty config. */
    @Implementation
    public static void ConfigInit() {
    }

    @Implementation
    public static void ConfigSetPath(String configDir) {
        GpConfig.path = orEmpty(configDir);
    }

    // The app name, app id, user id, version and banner size have no reader here.
    @Implementation
    public static void ConfigSetAppName(String app_name) {
    }

    @Implementation
    public static void ConfigSetAppId(String app_id) {
    }

    @Implementation
    public static void ConfigSetUserId(String user_id) {
    }

    @Implementation
    public static void ConfigSetVersion(String v) {
    }

    @Implementation
    public static void ConfigSetParentSize(int parent_width, int parent_height, float scale, boolean auto_fit) {
        GpConfig.containerWidth = parent_width;
        GpConfig.containerHeight = parent_height;
    }

    /** "none", "managed" or "unmanaged", as gpEnums.GearAppMode. */
    @Implementation
    public static void ConfigSetMode(String m) {
        mode = ordinal(gpEnums.GearAppMode.values(), m);
    }

    /** "none", "native" or "html5", as gpEnums.GearAppTarget. */
    @Implementation
    public static void ConfigSetTarget(String t) {
        target = ordinal(gpEnums.GearAppTarget.values(), t);
    }

    @Implementation
    public static void ConfigSetBannerSize(int size) {
    }

    @Implementation
    public static int ConfigGetTarget() {
        return target;
    }

    @Implementation
    public static int ConfigGetMode() {
        return mode;
    }

    /** Java passes (reward name, count): the count is added to the variable of that name. */
    @Implementation
    public static void ConfigReward(String amount, String pointType) {
        GpConfig.reward(orEmpty(amount), pointType);
    }

    @Implementation
    public static boolean ConfigIsVariableExist(String variable_name) {
        return GpConfig.exists(variable_name);
    }

    @Implementation
    public static int ConfigContainerWidth() {
        return GpConfig.containerWidth;
    }

    @Implementation
    public static int ConfigContainerHeight() {
        return GpConfig.containerHeight;
    }

    // ---- expressions and variables ----

    @Implementation
    public static String ConfigEvalExpression(String expression) {
        return GpConfig.eval(expression);
    }

    /** Java passes (expression, data source, row, page index, page size). */
    @Implementation
    public static String ConfigEvalExpression2(String expression, String gear_ID, int page_index, String idx0, String idx1) {
        return GpConfig.evalAt(expression, gear_ID, page_index, idx0, idx1);
    }

    @Implementation
    public static String ConfigGetVariableName2(String expression, String gear_ID, int page_index, String idx0, String idx1) {
        return GpConfig.variableName(expression);
    }

    @Implementation
    public static String ConfigEvalVariable(String expression) {
        return GpConfig.eval(expression);
    }

    @Implementation
    public static String ConfigGetVariableName(String expression) {
        return GpConfig.variableName(expression);
    }

    @Implementation
    public static String ConfigPopupToJson(String id) {
        return GpConfig.gearJson("popup|" + orEmpty(id));
    }

    @Implementation
    public static String ConfigPageToJson(int index) {
        return GpConfig.gearJson("page|" + index);
    }

    @Implementation
    public static String ConfigGearByPath(String path) {
        return GpConfig.gearJson(path);
    }

    /** The score is an expression (UPDATE_LEADERBOARD passes its "value" as written): a number or a variable. */
    @Implementation
    public static void ConfigUpdateRanking(String id, String score) {
        GpConfig.updateRanking(id, GpConfig.eval(score));
    }

    // ---- data sources and search ----

    /** Java passes (source, field, value, ordered); an unordered search matches parts of the value. */
    @Implementation
    public static void ConfigSearch(String literal, String data_source, String filter_gear, boolean exact) {
        GpConfig.search(orEmpty(literal), data_source, filter_gear, exact);
    }

    /** A gear's "datasearch": "source,field,value". */
    @Implementation
    public static void ConfigSearch2(String literal) {
        String[] parts = orEmpty(literal).split(",", 3);
        if (parts.length == 3) {
            GpConfig.search(GpConfig.eval(parts[0]), parts[1], GpConfig.eval(parts[2]), true);
        }
    }

    @Implementation
    public static void ConfigResetDataSource() {
        GpConfig.resetDataSource();
    }

    @Implementation
    public static void ConfigResetDataSearch() {
        GpConfig.resetSearches();
    }

    @Implementation
    public static void ConfigSetDataSource(String data_source) {
        GpConfig.source = orEmpty(data_source);
    }

    @Implementation
    public static int ConfigGetDataSourceSize() {
        return GpConfig.rows(GpConfig.source).size();
    }

    @Implementation
    public static String ConfigGetCurrentDataSourceName() {
        return GpConfig.source;
    }

    @Implementation
    public static int ConfigGetCurrentDataSourcePageSize() {
        return GpConfig.pageRowCount();
    }

    @Implementation
    public static int ConfigGetCurrentDataSourceRow() {
        return GpConfig.row;
    }

    @Implementation
    public static String ConfigGetCurrentDataSourcePageIndex() {
        return GpConfig.pageIndex;
    }

    @Implementation
    public static void ConfigSetDataSourcePageSize(String page_size) {
        GpConfig.pageSize = orEmpty(page_size);
    }

    @Implementation
    public static void ConfigSetDataSourcePageIndex(String page_index) {
        GpConfig.pageIndex = orEmpty(page_index);
    }

    @Implementation
    public static void ConfigSetDataSourceRow(int row) {
        GpConfig.row = row;
    }

    @Implementation
    public static String ConfigCurrentLanguage() {
        return GpConfig.language;
    }

    @Implementation
    public static void ConfigSetEvalLocalizedFlag(boolean localize) {
        GpConfig.localized = localize;
    }

    @Implementation
    public static boolean ConfigLastEvalWaslocalized() {
        return GpConfig.localized;
    }

    @Implementation
    public static synchronized void ConfigReset() {
        GpActionRunner.clear();
        GpConfig.reset();
        mode = target = 0;
    }

    // ---- pages and popups ----

    @Implementation
    public static int ConfigPageCount() {
        return GpConfig.pageCount();
    }

    @Implementation
    public static int ConfigTotalChildCount() {
        return GpConfig.totalChildCount();
    }

    @Implementation
    public static void ConfigLoadPages() {
        GpConfig.loadPages();
    }

    @Implementation
    public static String ConfigLoadPopup(String popup_id) {
        return GpConfig.loadPopup(popup_id);
    }

    /** The library's own splash, before any config is known: a plain dark image. */
    @Implementation
    public static String ConfigGetSplashData() {
        return Base64.encodeToString(GpImages.png(32, 32, 0xFF202830), Base64.NO_WRAP);
    }

    @Implementation
    public static String ConfigGetAllPopupID() {
        return GpConfig.popupIds();
    }

    @Implementation
    public static String EmbeddedDataLogo() {
        return Base64.encodeToString(GpImages.png(16, 16, 0xFFE0A020), Base64.NO_WRAP);
    }

    // ---- actions ----

    @Implementation
    public static void GearClearAction() {
        GpActionRunner.clear();
    }

    /** Java passes (gear, page or popup path, action name). */
    @Implementation
    public static void GearStartAction(String event, String gear_id) {
        GpActionRunner.start(event, gear_id);
    }

    @Implementation
    public static void GearCommandCompleted() {
        GpActionRunner.completed();
    }

    @Implementation
    public static boolean GearGoToAction(String gear_id) {
        return GpActionRunner.goTo(gear_id);
    }

    @Implementation
    public static void GearExecuteCommand(String gear_command) {
        GpActionRunner.execute(gear_command);
    }

    @Implementation
    public static boolean GearIsActionRunning() {
        return GpActionRunner.isRunning();
    }

    @Implementation
    public static void GearSetActionRunning(boolean running) {
        GpActionRunner.setRunning(running);
    }

    // ---- REST: answers from GpAppServer, posted; "" or null when offline ----

    @Implementation
    public static void RestAPIGetUIFile(String URL) {
        final gearpackEngine e = engine();
        post(() -> e.cbRestAPIGetUIFile(""));
    }

    /** A file of the app's folder on the server, written by the engine under the target name. */
    @Implementation
    public static void RestAPIGetFile(String url, final String target) {
        final gearpackEngine e = engine();
        final byte[] data = connected ? GpAppServer.file(restAppId, url) : null;
        post(() -> e.cbRestAPIGetFile(data, target));
    }

    /** The app's p/ folder as a zip; progress is reported before the data. */
    @Implementation
    public static void RestAPIGetPackage(String URL) {
        final gearpackEngine e = engine();
        final byte[] data = connected ? GpAppServer.zip(restAppId, "p") : null;
        if (data != null) {
            post(() -> e.cbRestAPIGetPackageProgress(data.length, 0));
            post(() -> e.cbRestAPIGetPackageProgress(data.length, data.length));
        }
        post(() -> e.cbRestAPIGetPackage(data));
    }

    @Implementation
    public static void RestAPIGetUserData(String user_id) {
        final gearpackEngine e = engine();
        final String json = connected ? GpAppServer.getUserData(restAppId, user_id) : "";
        post(() -> e.cbRestAPIGetUserData(json));
    }

    @Implementation
    public static void RestAPIUpdateUserData(String user_id, String data) {
        final gearpackEngine e = engine();
        final String json = connected ? GpAppServer.updateUserData(restAppId, user_id, data) : "";
        post(() -> e.cbRestAPIUpdateUserData(json));
    }

    /** Java passes (OS version, device model). */
    @Implementation
    public static void RestAPICreateUser(String user_name, String user_id) {
        final gearpackEngine e = engine();
        final String json = connected ? GpAppServer.createUser(restAppId, orEmpty(user_name), orEmpty(user_id)) : "";
        post(() -> e.cbRestAPICreateUser(json));
    }

    /** Java passes the stored user id. */
    @Implementation
    public static void RestAPIGetUser(String user_name) {
        final gearpackEngine e = engine();
        final String json = connected ? GpAppServer.getUser(restAppId, user_name) : "";
        post(() -> e.cbRestAPIGetUser(json));
    }

    /** Java passes (app id, app key); the server knows apps by id. Platform and versions are not sent to it. */
    @Implementation
    public static void RestAPISetCredentials(String credentials, String app_id) {
        restAppId = orEmpty(credentials);
    }

    @Implementation
    public static void RestAPISetPlatform(String platform) {
    }

    @Implementation
    public static void RestAPISetVersion(String v) {
    }

    @Implementation
    public static void RestAPISetBuildVersion(String build_version) {
    }

    @Implementation
    public static void RestAPISetConnectionStatus(boolean c) {
        connected = c;
    }

    @Implementation
    public static void RestAPIGetLoadingFile(String filename) {
        final gearpackEngine e = engine();
        final byte[] data = connected ? GpAppServer.file(restAppId, filename) : null;
        post(() -> e.cbRestAPIGetLoadingFile(data));
    }

    /** Today's date on the device, compared as text with userdata.system_last_launch. */
    @Implementation
    public static String RestAPIGetLocalData() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now()));
    }

    /** The server's config for the credentials' app id; a copy is kept for the splash and loading names. */
    @Implementation
    public static void RestAPIGetConfig() {
        final gearpackEngine e = engine();
        final String json = connected ? GpAppServer.config(restAppId) : "";
        synchronized (ShadowGpJNIInterface.class) {
            try {
                config = json.isEmpty() ? config : new JSONObject(json).optJSONObject("message");
            } catch (JSONException ex) {
                config = null;
            }
            if (config == null) {
                config = new JSONObject();
            }
        }
        post(() -> e.cbRestAPIGetConfig(json));
    }

    @Implementation
    public static void RestAPIGetDefaultFiles(String URL) {
        final gearpackEngine e = engine();
        final byte[] data = connected ? GpAppServer.zip(restAppId, "d") : null;
        post(() -> e.cbRestAPIGetDefaultFiles(data));
    }

    /** Whole seconds since the epoch. */
    @Implementation
    public static double RestAPIGetUTCTime() {
        return Math.floor(now() / 1000.0);
    }

    @Implementation
    public static String RestAPIGetUTCTimeAsString() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date((long) RestAPIGetUTCTime() * 1000));
    }

    @Implementation
    public static double RestAPIGetDeviceUTCTime() {
        return RestAPIGetUTCTime();
    }

    /** The server runs in-process, on the device's clock. */
    @Implementation
    public static double RestAPIGetServerUTCTime() {
        return RestAPIGetUTCTime();
    }

    @Implementation
    public static void RestAPIGetSplashFile(String filename) {
        final gearpackEngine e = engine();
        final byte[] data = connected ? GpAppServer.file(restAppId, filename) : null;
        post(() -> e.cbRestAPIGetSplashFile(data));
    }

    // ---- locale ----

    @Implementation
    public static void LocaleReset() {
        GpConfig.resetTexts();
    }

    /** Java passes (key, group, language code, text). */
    @Implementation
    public static void LocaleAdd(String lang, String key, String val, String condition) {
        GpConfig.addText(lang, val, condition);
    }

    /** The language set, else the device's. */
    @Implementation
    public static String LocaleGetLanguage() {
        return GpConfig.language.isEmpty() ? Locale.getDefault().getLanguage() : GpConfig.language;
    }

    @Implementation
    public static String LocaleGetString(String key, String a) {
        return GpConfig.text(key, a);
    }

    @Implementation
    public static String LocaleGetString2(String key) {
        return GpConfig.text(key, GpConfig.language);
    }

    @Implementation
    public static void LocaleSetLanguage(String language) {
        GpConfig.language = orEmpty(language);
    }

    // ---- dictionaries and variables ----

    @Implementation
    public static void ConfigAddDictionary(String name) {
        GpConfig.addDictionary(orEmpty(name));
    }

    @Implementation
    public static void ConfigAddItemToDictionary(String name, String item) {
        GpConfig.addItem(orEmpty(name), item);
    }

    @Implementation
    public static void ConfigSetVariable(String name, String value) {
        GpConfig.setVariable(name, value);
    }

    @Implementation
    public static void ConfigRemoveVariable(String name) {
        GpConfig.removeVariable(name);
    }

    @Implementation
    public static void ConfigRemoveAllVariable() {
        GpConfig.removeAllVariables();
    }

    @Implementation
    public static void ConfigRemoveAllDictionary() {
        GpConfig.removeAllDictionaries();
    }

    @Implementation
    public static int ConfigGetVariableCount() {
        return GpConfig.variableNames().size();
    }

    /** {"key": "value", ...} of the variables "name.key". */
    @Implementation
    public static String ConfigDumpVariable(String name) {
        return GpConfig.dump(orEmpty(name));
    }

    /** The value as a quoted JSON string, ready for JavaScript. */
    @Implementation
    public static String ConfigDumpVariable2(int index) {
        List<String> names = GpConfig.variableNames();
        return JSONObject.quote(index < names.size() ? GpConfig.getVariable(names.get(index)) : "");
    }

    @Implementation
    public static String ConfigDumpVariableName(int index) {
        List<String> names = GpConfig.variableNames();
        return index < names.size() ? names.get(index) : "";
    }

    @Implementation
    public static int ConfigGetDictionaryItemCount(String name) {
        return GpConfig.rows(name).size();
    }

    /** The rows as a JSON array, ready for JavaScript. */
    @Implementation
    public static String ConfigDumpDictionary(int index) {
        List<String> names = GpConfig.dictionaryNames();
        return GpConfig.rowsJson(index < names.size() ? names.get(index) : "");
    }

    @Implementation
    public static String ConfigDumpDictionaryName(int index) {
        List<String> names = GpConfig.dictionaryNames();
        return index < names.size() ? names.get(index) : "";
    }

    /** Java passes (type, leaderboard id, max score, min score). */
    @Implementation
    public static void ConfigAddLeaderboard(String id, String title, long hid, long multi) {
        GpConfig.addLeaderboard(id, title, hid, multi);
    }

    /** The stored value, or the key itself when unset. */
    @Implementation
    public static String ConfigGetVariable(String key) {
        return GpConfig.getVariable(key);
    }

    @Implementation
    public static String ConfigParseVariable(String key) {
        return GpConfig.eval(key);
    }

    @Implementation
    public static String ConfigGetPathForFileName(String filename) {
        String name = orEmpty(filename);
        return name.startsWith("/") ? name : GpConfig.path + "/" + name;
    }

    @Implementation
    public static String ConfigGetAllDictionary() {
        StringBuilder s = new StringBuilder("{");
        for (String name : GpConfig.dictionaryNames()) {
            s.append(s.length() > 1 ? "," : "").append(JSONObject.quote(name)).append(':').append(GpConfig.rowsJson(name));
        }
        return s.append('}').toString();
    }

    @Implementation
    public static int ConfigGetDictionaryCount() {
        return GpConfig.dictionaryNames().size();
    }

    @Implementation
    public static String ConfigGetDictionary(String key) {
        return GpConfig.rowsJson(key);
    }

    /** message.config.loading of the last config answer, default "ls.png". */
    @Implementation
    public static synchronized String ConfigGetLoadingFilename() {
        JSONObject c = config.optJSONObject("config");
        return c == null ? "ls.png" : c.optString("loading", "ls.png");
    }

    /** message.config.splash of the last config answer, default "ds.png". */
    @Implementation
    public static synchronized String ConfigGetSplashFilename() {
        JSONObject c = config.optJSONObject("config");
        return c == null ? "ds.png" : c.optString("splash", "ds.png");
    }

    // ---- utilities ----

    /** The format is a word of h, m and s groups ("hhmmss", "mmss", ...): the first group takes the whole count. */
    @Implementation
    public static String TimeSecondToFormat(int second, String format) {
        String f = orEmpty(format).toLowerCase(Locale.US).replaceAll("[^hms]", "");
        if (f.isEmpty()) {
            return String.valueOf(second);
        }
        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < f.length(); ) {
            char unit = f.charAt(i);
            int width = 0;
            while (i < f.length() && f.charAt(i) == unit) {
                i++;
                width++;
            }
            int size = unit == 'h' ? 3600 : unit == 'm' ? 60 : 1;
            int value = first ? second / size : (second / size) % (unit == 'h' ? 24 : 60);
            out.append(first ? "" : ":").append(String.format(Locale.US, "%0" + width + "d", value));
            first = false;
        }
        return out.toString();
    }

    /** Java passes (RGBA pixels, width, height, target width, target height). */
    @Implementation
    public static boolean UtilCreate9patch(byte[] data, int width, int height, int stretchX, int stretchY) {
        byte[] out = GpImages.ninePatch(data, width, height, stretchX, stretchY);
        if (out != null && engine() != null) {
            engine().cbCreateNinePatch(out);
        }
        return out != null;
    }

    /** The result goes to cbResizeImageBilinear as ARGB_4444, which is what Java reads. */
    @Implementation
    public static boolean UtilResizeImageBilinear(byte[] data, int w, int h, int neww, int newh) {
        byte[] out = GpImages.resizeTo4444(data, w, h, neww, newh);
        if (out != null && engine() != null) {
            engine().cbResizeImageBilinear(out);
        }
        return out != null;
    }

    @Implementation
    public static int UtilGearType(String s) {
        return ordinal(gearProperty.GearType.values(), s);
    }

    @Implementation
    public static int UtilGearOrderType(String s) {
        return ordinal(gpEnums.GearOrderType.values(), s);
    }

    @Implementation
    public static int UtilGearListAppearance(String s) {
        return ordinal(gpEnums.GearListAppearance.values(), s);
    }

    /** The word of a gpEnums.GearParams value: its name less "PARAM_" and its group, lower-cased ("popup", "interstitial", "hhmmss"). */
    @Implementation
    public static String CommandGetModeName(int m) {
        gpEnums.GearParams[] values = gpEnums.GearParams.values();
        if (m < 0 || m >= values.length) {
            return "";
        }
        return values[m].name().substring("PARAM_".length())
                .replaceFirst("^(UI_MODE|SHARE|AD_TYPE|GC|LEADERBOARD_TYPE|TIMER_TYPE|TIMER_FORMAT)_", "")
                .toLowerCase(Locale.US);
    }

    @Implementation
    public static boolean UtilIsInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
