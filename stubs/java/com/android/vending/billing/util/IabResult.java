// Stand-in for Google Play In-app Billing v3's IabResult (not served here): the outcome of a billing call.
package com.android.vending.billing.util;

public class IabResult {
    private final int _response;
    private final String _message;

    /**
     * The real IabResult adds the response description to the message; this keeps it as given.
     */
    public IabResult(int response, String message) {
        _response = response;
        _message = message;
    }

    public int getResponse() {
        return _response;
    }

    public String getMessage() {
        return _message;
    }

    public boolean isSuccess() {
        return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
