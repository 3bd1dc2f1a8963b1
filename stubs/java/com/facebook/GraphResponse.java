// Stand-in for the Facebook SDK's GraphResponse (not served here): a reply that carries an error and no data.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final FacebookRequestError _error;

    GraphResponse(FacebookRequestError error) {
        _error = error;
    }

    public FacebookRequestError getError() {
        return _error;
    }

    public JSONObject getJSONObject() {
        return null;
    }

    @Override
    public String toString() {
        return "GraphResponse{error: " + _error + "}";
    }
}
