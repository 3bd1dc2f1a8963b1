// Stand-in for the Facebook SDK's FacebookRequestError (not served here): why a graph request failed.
package com.facebook;

public class FacebookRequestError {
    private final String _message;

    FacebookRequestError(String message) {
        _message = message;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + _message;
    }
}
