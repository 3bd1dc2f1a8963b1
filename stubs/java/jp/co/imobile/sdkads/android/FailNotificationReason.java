// Stand-in for the i-mobile SDK's FailNotificationReason (not served here; this stand-in never fails).
package jp.co.imobile.sdkads.android;

public enum FailNotificationReason {
}
