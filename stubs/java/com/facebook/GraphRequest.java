// Stand-in for the Facebook SDK's GraphRequest (not served here): "me" answers the asked fields of the signed-in user; every other request reports an error through its callback.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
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

    /**
     * The Graph API is not served: "me" answers with the fields asked of the signed-in user, as the Graph API does;
     * any other request gets an error naming it. The callback hears it on the main looper.
     */
    public void executeAsync() {
        String reason = _accessToken == null ? "nobody is signed in" : "the Graph API is not served";
        final GraphResponse response = _accessToken != null && "me".equals(_graphPath) ? new GraphResponse(fields(_accessToken._user))
                : new GraphResponse(new FacebookRequestError(_httpMethod + " " + _graphPath + " " + _parameters + " failed: " + reason));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_callback != null) {
                    _callback.onCompleted(response);
                }
            }
        });
    }

    /** The user's fields that the request asks for; with none asked, the Graph API gives id and name. */
    private JSONObject fields(JSONObject user) {
        JSONObject reply = new JSONObject();
        String asked = _parameters == null ? null : _parameters.getString("fields");
        try {
            for (String field : (asked == null ? "id,name" : asked).split(",")) {
                reply.putOpt(field, user.opt(field));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return reply;
    }
}
