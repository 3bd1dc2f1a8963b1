package com.ralvevia.gearpack;

/**
 * The app name and version shown by the debug menu.
 */
public class gpAppInfoData {
    /**
     * Both values are null until set.
     */
    private String _appName;
    private String _appVersion;

    public void setAppName(String appName) {
        _appName = appName;
    }

    public String getAppName() {
        return _appName;
    }

    public void setAppVersion(String appVersion) {
        _appVersion = appVersion;
    }

    public String getAppVersion() {
        return _appVersion;
    }
}
