// Stand-in for the Facebook SDK's GraphResponse (not served here): a reply that carries an error, or data and no error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final FacebookRequestError _error;
    private final JSONObject _object;

    GraphResponse(FacebookRequestError error) {
        _error = error;
        _object = null;
    }

    GraphResponse(JSONObject object) {
        _error = null;
        _object = object;
    }

    public FacebookRequestError getError() {
        return _error;
    }

    public JSONObject getJSONObject() {
        return _object;
    }

    @Override
    public String toString() {
        return "GraphResponse{error: " + _error + "}";
    }
}
