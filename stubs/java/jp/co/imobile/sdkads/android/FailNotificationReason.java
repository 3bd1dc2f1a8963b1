// Stand-in for the i-mobile SDK's FailNotificationReason (not served here): why a show failed.
package jp.co.imobile.sdkads.android;

public enum FailNotificationReason {
    NOT_DELIVERY_AD
}
