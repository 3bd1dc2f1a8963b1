/*
 * Declares the static native entry points into the engine library, grouped by prefix:
 * configuration, data sources and variables, actions, REST calls, localisation, timing and image
 * utilities. All are bound at run time, so any call throws UnsatisfiedLinkError until the library
 * holding them is loaded. Values cross as strings, ints, doubles or byte arrays, and some results
 * come back as int codes matching gpEnums ordinals.
 */
package com.ralvevia.gearpack;

public class gpJNIInterface {
    /**
     * Hands the engine object to native code; the image utilities at the end report their pixels
     * through methods of that class.
     */
    public static native void SetInterface(gearpackEngine ge);

    public static native void ConfigInit();
    public static native void ConfigSetPath(String configDir);
    public static native void ConfigSetAppName(String app_name);
    public static native void ConfigSetAppId(String app_id);
    public static native void ConfigSetUserId(String user_id);
    public static native void ConfigSetVersion(String version);
    public static native void ConfigSetParentSize(int parent_width, int parent_height, float scale, boolean auto_fit);
    /**
     * Mode and target are set by name here but read back as int codes through ConfigGetTarget and
     * ConfigGetMode.
     */
    public static native void ConfigSetMode(String mode);
    public static native void ConfigSetTarget(String target);
    public static native void ConfigSetBannerSize(int size);

    /**
     * Returns integer codes matching GearAppTarget and GearAppMode ordinals.
     */
    public static native int ConfigGetTarget();
    /**
     * Decode with GearAppMode.values()[code], so 1 gives Managed; ConfigGetTarget's 2 gives
     * GearAppTarget.Html5 the same way.
     */
    public static native int ConfigGetMode();

    /**
     * The amount goes across as a string, not a number.
     */
    public static native void ConfigReward(String amount, String pointType);
    public static native boolean ConfigIsVariableExist(String variable_name);
    public static native int ConfigContainerWidth();
    public static native int ConfigContainerHeight();

    public static native String ConfigEvalExpression(String expression);
    /**
     * Variant evaluated in the context of a data source, a row, a page index and a page size.
     */
    public static native String ConfigEvalExpression2(String expression, String gear_ID, int page_index, String idx0, String idx1);
    /**
     * Takes the same context arguments as ConfigEvalExpression2.
     */
    public static native String ConfigGetVariableName2(String expression, String gear_ID, int page_index, String idx0, String idx1);

    public static native String ConfigEvalVariable(String expression);
    public static native String ConfigGetVariableName(String expression);
    public static native String ConfigPopupToJson(String id);
    public static native String ConfigPageToJson(int index);
    public static native String ConfigGearByPath(String path);
    public static native void ConfigUpdateRanking(String id, String score);

    /**
     * Full search form with data source, filter gear and exact-match flag; ConfigSearch2 passes
     * only the literal.
     */
    public static native void ConfigSearch(String literal, String data_source, String filter_gear, boolean exact);
    public static native void ConfigSearch2(String literal);
    public static native void ConfigResetDataSource();
    public static native void ConfigResetDataSearch();
    public static native void ConfigSetDataSource(String data_source);
    public static native int ConfigGetDataSourceSize();
    public static native String ConfigGetCurrentDataSourceName();
    public static native int ConfigGetCurrentDataSourcePageSize();
    /**
     * Row travels as an int, whereas page index is read and written as a string, and page size is
     * written as a string but read as an int.
     */
    public static native int ConfigGetCurrentDataSourceRow();
    public static native String ConfigGetCurrentDataSourcePageIndex();
    public static native void ConfigSetDataSourcePageSize(String page_size);
    public static native void ConfigSetDataSourcePageIndex(String page_index);
    public static native void ConfigSetDataSourceRow(int row);

    public static native String ConfigCurrentLanguage();
    /**
     * Sets a flag for later evaluations; ConfigLastEvalWaslocalized reports on the most recent
     * one.
     */
    public static native void ConfigSetEvalLocalizedFlag(boolean localize);
    public static native boolean ConfigLastEvalWaslocalized();
    public static native void ConfigReset();
    public static native int ConfigPageCount();
    public static native int ConfigTotalChildCount();
    public static native void ConfigLoadPages();
    public static native String ConfigLoadPopup(String popup_id);
    public static native String ConfigGetSplashData();
    public static native String ConfigGetAllPopupID();

    public static native String EmbeddedDataLogo();

    public static native void GearClearAction();
    public static native void GearStartAction(String event, String gear_id);
    public static native void GearCommandCompleted();
    public static native boolean GearGoToAction(String gear_id);
    public static native void GearExecuteCommand(String gear_command);
    public static native boolean GearIsActionRunning();
    public static native void GearSetActionRunning(boolean running);

    /**
     * The RestAPI calls below that return void give the caller no result from the call itself.
     */
    public static native void RestAPIGetUIFile(String URL);
    public static native void RestAPIGetFile(String url, String target);
    public static native void RestAPIGetPackage(String URL);
    public static native void RestAPIGetUserData(String user_id);
    public static native void RestAPIUpdateUserData(String user_id, String data);
    public static native void RestAPICreateUser(String user_name, String user_id);
    public static native void RestAPIGetUser(String user_name);

    public static native void RestAPISetCredentials(String credentials, String app_id);
    public static native void RestAPISetPlatform(String platform);
    public static native void RestAPISetVersion(String version);
    public static native void RestAPISetBuildVersion(String build_version);
    public static native void RestAPISetConnectionStatus(boolean connected);
    public static native void RestAPIGetLoadingFile(String filename);
    public static native String RestAPIGetLocalData();
    public static native void RestAPIGetConfig();
    public static native void RestAPIGetDefaultFiles(String URL);
    /**
     * Times come back as doubles; RestAPIGetUTCTimeAsString gives a text form.
     */
    public static native double RestAPIGetUTCTime();
    public static native String RestAPIGetUTCTimeAsString();
    public static native double RestAPIGetDeviceUTCTime();
    public static native double RestAPIGetServerUTCTime();
    public static native void RestAPIGetSplashFile(String filename);

    public static native void LocaleReset();
    public static native void LocaleAdd(String lang, String key, String val, String condition);
    public static native String LocaleGetLanguage();
    /**
     * Takes a second string argument besides the key; LocaleGetString2 takes the key alone.
     */
    public static native String LocaleGetString(String key, String a);
    public static native String LocaleGetString2(String key);
    public static native void LocaleSetLanguage(String language);

    public static native void ConfigAddDictionary(String name);
    public static native void ConfigAddItemToDictionary(String name, String item);
    public static native void ConfigSetVariable(String name, String value);
    public static native void ConfigRemoveVariable(String name);
    public static native void ConfigRemoveAllVariable();
    public static native void ConfigRemoveAllDictionary();
    public static native int ConfigGetVariableCount();
    public static native String ConfigDumpVariable(String name);
    /**
     * Takes a position instead of a name, unlike ConfigDumpVariable.
     */
    public static native String ConfigDumpVariable2(int index);
    public static native String ConfigDumpVariableName(int index);
    public static native int ConfigGetDictionaryItemCount(String name);
    public static native String ConfigDumpDictionary(int index);
    public static native String ConfigDumpDictionaryName(int index);

    /**
     * The two numeric fields pass as Java longs, which map to 64-bit jlong on the native side.
     */
    public static native void ConfigAddLeaderboard(String id, String title, long hid, long multi);
    public static native String ConfigGetVariable(String key);
    public static native String ConfigParseVariable(String key);
    public static native String ConfigGetPathForFileName(String filename);
    public static native String ConfigGetAllDictionary();
    public static native int ConfigGetDictionaryCount();
    public static native String ConfigGetDictionary(String key);
    public static native String ConfigGetLoadingFilename();
    public static native String ConfigGetSplashFilename();

    /**
     * Formats a count of seconds with a format string and returns the text.
     */
    public static native String TimeSecondToFormat(int second, String format);

    /**
     * Returns whether it succeeded; the stretched pixels come back through
     * gearpackEngine.cbCreateNinePatch, not in the given buffer.
     */
    public static native boolean UtilCreate9patch(byte[] data, int width, int height, int stretchX, int stretchY);
    /**
     * The resized pixels come back through gearpackEngine.cbResizeImageBilinear, not in the given buffer.
     */
    public static native boolean UtilResizeImageBilinear(byte[] data, int w, int h, int neww, int newh);
    /**
     * These map strings to int codes; UtilGearOrderType and UtilGearListAppearance pair with the
     * gpEnums types of the same names, whose ordinals follow the native integers.
     */
    public static native int UtilGearType(String s);
    public static native int UtilGearOrderType(String s);
    public static native int UtilGearListAppearance(String s);
    /**
     * Goes the other way, from an int mode to its name.
     */
    public static native String CommandGetModeName(int mode);
    public static native boolean UtilIsInteger(String s);
}
