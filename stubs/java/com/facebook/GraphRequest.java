// Stand-in for the Facebook SDK's GraphRequest (not served here): every request reports an error through its callback.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken _accessToken;
    private final String _graphPath;
    private Bundle _parameters;
    private final HttpMethod _httpMethod;
    private final Callback _callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        _accessToken = accessToken;
        _graphPath = graphPath;
        _parameters = parameters;
        _httpMethod = httpMethod;
        _callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        _parameters = parameters;
    }

    /** The Graph API is not served: the callback gets an error naming the request, on the main looper. */
    public void executeAsync() {
        String reason = _accessToken == null ? "nobody is signed in" : "the Graph API is not served";
        final GraphResponse response = new GraphResponse(new FacebookRequestError(
                _httpMethod + " " + _graphPath + " " + _parameters + " failed: " + reason));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_callback != null) {
                    _callback.onCompleted(response);
                }
            }
        });
    }
}
