// Stand-in for the maio SDK's FailNotificationReason (not served here; this stand-in never fails).
package jp.maio.sdk.android;

public enum FailNotificationReason {
}
