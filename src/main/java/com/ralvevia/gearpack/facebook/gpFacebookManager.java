/*
 * Wraps the Facebook SDK for the engine: login and logout, link or photo sharing, and downloading
 * the user's profile and two friend lists. Results reach the caller's login and share callbacks.
 * The profile is written into engine session variables and one friend list into a native
 * dictionary, with pictures fetched through the native REST call. init must run first, since it
 * creates the callback manager and share dialog, and the host activity must forward its results to
 * onActivityResult. The profile and friend lists are cached in fields and reloaded only when
 * missing.
 */
package com.ralvevia.gearpack.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.ralvevia.gearpack.gearViewHelper;
import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpJNIInterface;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gpFacebookManager {
    public static final String TAG = "gpFacebookManager";
    /**
     * Created eagerly when the class loads. Every caller shares this instance along with its
     * cached profile and friend lists.
     */
    private static gpFacebookManager _singleton = new gpFacebookManager();

    /**
     * Holds one person's Graph fields. The parsers store an empty string for any field that is
     * absent or null.
     */
    private class FBUserData {
        private String id;
        private String name;
        private String firstName;
        private String lastName;
        private String pictureUrl;
    }

    /**
     * Sent as the Graph limit parameter, so each friend request asks for at most this many entries
     * in one response.
     */
    private static final int FETCH_FRIENDS = 50;

    /**
     * Replaced on every share, so onActivityResult forwards to whichever manager was created last.
     */
    private CallbackManager _callbackManager;
    private ShareDialog _shareDialog;
    private FBUserData _myProfile = null;
    private ArrayList<FBUserData> _friendsWithApp = null;
    private ArrayList<FBUserData> _friendsWithoutApp = null;

    public static gpFacebookManager getInstance() {
        return _singleton;
    }

    private Activity getParentActivity() {
        return gearpackEngine.getInstance().getParentActivity();
    }

    /**
     * Returns false before init, or when the callback manager does not handle the request code.
     * The activity must call this for login and share results to reach their callbacks.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ret = false;

        if (_callbackManager != null) {
            ret = _callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        return ret;
    }

    public void init() {
        Log.i(TAG, "### init");

        FacebookSdk.sdkInitialize(getParentActivity());
        _callbackManager = CallbackManager.Factory.create();

        _shareDialog = new ShareDialog(getParentActivity());
    }

    /**
     * If a token already exists, this reports success at once without starting a login or fetching
     * any data. Otherwise the callback registered below fires later through onActivityResult. On
     * success it starts loading the profile and friends before telling the caller.
     */
    public void login(final gearpackEngine.OnFBLoginCallback onFBLoginCallback) {
        Log.i(TAG, "### login");

        if(isLoggedIn()) {
            onFBLoginCallback.onSuccess();
            return;
        }

        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(_callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "FacebookCallbackonSuccess");
                resumeLogin();
                onFBLoginCallback.onSuccess();
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "FacebookCallbackonCancel");
                onFBLoginCallback.onCancel();
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(TAG, "FacebookCallbackonError");
                onFBLoginCallback.onError();
            }
        });
        loginManager.logInWithReadPermissions(getParentActivity(), Arrays.asList("public_profile", "user_friends"));
    }

    /**
     * Starts requests only for what is not cached: the profile if it is null, and both friend
     * lists whenever either one is null or empty. All requests run asynchronously, so the data is
     * not ready when this returns.
     */
    public void resumeLogin() {
        Log.d(TAG, "### resumeLogin");

        if(isLoggedIn()) {
            if(!isDownloadMyProfile()) {
                getUserInfo();
            }

            if(!isDownloadFriends()) {
                getFriendsWithApp(FETCH_FRIENDS);
                getFriendsWithoutApp(FETCH_FRIENDS);
            }
        }
    }

    public void logout() {
        Log.d(TAG, "### logout");

        if(isLoggedIn()) {
            LoginManager.getInstance().logOut();
            // The next login may be another account, so its profile and friends load anew.
            _myProfile = null;
            _friendsWithApp = null;
            _friendsWithoutApp = null;
        }
    }

    /**
     * Any current access token counts, whatever its expiry or granted permissions.
     */
    public boolean isLoggedIn() {
        Log.d(TAG, "### isLoggedIn");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    /**
     * Needs init first, because the share dialog is created there. A null or empty imagePath
     * shares a link with the message as its description. Otherwise the image is loaded from that
     * path and shared as a photo captioned with the message, still pointing at contentUrl.
     */
    public void share(String shareMsg, String imagePath, String contentUrl, final gearpackEngine.OnFBShareCallback onFBShareCallback) {
        _callbackManager = CallbackManager.Factory.create();

        _shareDialog.registerCallback(_callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG, "fb share onSuccess");
                onFBShareCallback.onSuccess();
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "fb share onCancel");
                onFBShareCallback.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "fb share onError: " + error.toString());

                onFBShareCallback.onError();
            }
        });

        // If link content cannot be shown, nothing is shared and the caller hears an error.
        if(ShareDialog.canShow(ShareLinkContent.class)) {
            if(TextUtils.isEmpty(imagePath)){
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentDescription(shareMsg)
                        .setContentUrl(Uri.parse(contentUrl))
                        .build();
                _shareDialog.show(linkContent);
            }
            else {
                Activity activity = getParentActivity();
                Bitmap image = gearViewHelper.getBitmap(activity, imagePath);

                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(image)
                        .setCaption(shareMsg)
                        .build();

                SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .setContentUrl(Uri.parse(contentUrl))
                        .build();

                _shareDialog.show(sharePhotoContent);
            }
        }
        else {
            onFBShareCallback.onError();
        }
    }

    /**
     * On an error response the user is logged out, which clears all cached data. On success, each
     * missing field becomes an empty string and the picture URL is read from picture.data.url. The
     * fields then go into session variables, and the picture is downloaded under a fixed file
     * name.
     */
    public void getUserInfo() {
        Log.d(TAG, "### getUserInfo");

        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response)
            {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Log.e(TAG, "user error: " + error.toString());
                    logout();
                } else {
                    try {
                        _myProfile = new FBUserData();

                        _myProfile.id = object.isNull("id") ? "" : object.getString("id");
                        _myProfile.name = object.isNull("name") ? "" : object.getString("name");
                        _myProfile.firstName = object.isNull("first_name") ? "" : object.getString("first_name");
                        _myProfile.lastName = object.isNull("last_name") ? "" : object.getString("last_name");
                        _myProfile.pictureUrl = object.isNull("picture") ? "" : object.getJSONObject("picture").getJSONObject("data").getString("url");

                        gearpackEngine.getInstance().setVariable("session.system_facebook_user_ID", _myProfile.id, true);
                        gearpackEngine.getInstance().setVariable("session.system_facebook_user_name", _myProfile.name, true);
                        gearpackEngine.getInstance().setVariable("session.system_facebook_user_firstname", _myProfile.firstName, true);
                        gearpackEngine.getInstance().setVariable("session.system_facebook_user_lastname", _myProfile.lastName, true);
                        gearpackEngine.getInstance().setVariable("session.system_facebook_user_picture", "system_facebook_user_picture.jpg", true);

                        // The picture session variable set above holds this local file name, not
                        // the URL.
                        gpJNIInterface.RestAPIGetFile(_myProfile.pictureUrl, "system_facebook_user_picture.jpg");
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }

                    debugMyProfile();
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,first_name,last_name,picture");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Rebuilds the list and the native fb_friends dictionary from one response. Each entry is a
     * caret-joined key/value string whose id is the entry's position, not the Facebook ID; the
     * first friend, for example, gives id^0^fb_id^ followed by its Facebook ID. Each friend's
     * picture is downloaded as fbpic_ plus the Facebook ID plus .jpg.
     */
    private void getFriendsWithApp(int maxFriends) {
        Log.d(TAG, "### getFriendsWithApp");

        getFriends(true, new Callback() {
            @Override
            public void onFriendsReceived(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Log.e(TAG, "friends error: " + error.toString());
                } else {
                    try {
                        JSONObject object = response.getJSONObject();
                        JSONArray dataArray = object.getJSONArray("data");
                        // The old list is replaced only after the response yields a data array, so
                        // a failure to read that array keeps the previous list.
                        _friendsWithApp = new ArrayList<>();

                        gpJNIInterface.ConfigAddDictionary("fb_friends");

                        for(int i=0; i<dataArray.length(); ++i) {
                            JSONObject data = dataArray.getJSONObject(i);
                            FBUserData friend = new FBUserData();
                            friend.id = data.isNull("id") ? "" : data.getString("id");
                            friend.name = data.isNull("name") ? "" : data.getString("name");
                            friend.firstName = data.isNull("first_name") ? "" : data.getString("first_name");
                            friend.lastName = data.isNull("last_name") ? "" : data.getString("last_name");
                            friend.pictureUrl = data.isNull("picture") ? "" : data.getJSONObject("picture").getJSONObject("data").getString("url");
                            _friendsWithApp.add(friend);

                            String item_infos = String.format("id^%d^fb_id^%s^name^%s^first_name^%s^last_name^%s^picture^%s", i, friend.id, friend.name, friend.firstName, friend.lastName, friend.pictureUrl);
                            gpJNIInterface.ConfigAddItemToDictionary("fb_friends", item_infos);

                            String user_picture = String.format("fbpic_%s.jpg", friend.id);
                            gpJNIInterface.RestAPIGetFile(friend.pictureUrl, user_picture);
                        }

                        debugFriendsWithApp();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, maxFriends);
    }

    /**
     * Parses the same fields as getFriendsWithApp but only keeps them in this field. Nothing is
     * sent to the native side and no pictures are downloaded.
     */
    private void getFriendsWithoutApp(int maxFriends) {
        Log.d(TAG, "### getFriendsWithoutApp");

        getFriends(false, new Callback() {
            @Override
            public void onFriendsReceived(GraphResponse response) {
                FacebookRequestError error = response.getError();
                if (error != null) {
                    Log.e(TAG, "friends error: " + error.toString());
                } else {
                    try {
                        JSONObject object = response.getJSONObject();
                        JSONArray dataArray = object.getJSONArray("data");
                        _friendsWithoutApp = new ArrayList<>();

                        for(int i=0; i<dataArray.length(); ++i) {
                            JSONObject data = dataArray.getJSONObject(i);
                            FBUserData friend = new FBUserData();
                            friend.id = data.isNull("id") ? "" : data.getString("id");
                            friend.name = data.isNull("name") ? "" : data.getString("name");
                            friend.firstName = data.isNull("first_name") ? "" : data.getString("first_name");
                            friend.lastName = data.isNull("last_name") ? "" : data.getString("last_name");
                            friend.pictureUrl = data.isNull("picture") ? "" : data.getJSONObject("picture").getJSONObject("data").getString("url");
                            _friendsWithoutApp.add(friend);
                        }

                        debugFriendsWithoutApp();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, maxFriends);
    }

    /**
     * Chooses /me/friends or /me/invitable_friends and sends one asynchronous GET. An error
     * response is only logged and the callback is not called, so the matching list keeps its
     * earlier value. If that value was null or empty, isDownloadFriends stays false and the next
     * resumeLogin asks again.
     */
    private void getFriends(boolean friendsWithApp, final Callback callback, int maxFriends) {
        Log.d(TAG, "### getFriends");

        String graphPath = "/me/friends";
        if(!friendsWithApp) {
            graphPath = "/me/invitable_friends";
        }

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,first_name,last_name,picture");
        parameters.putInt("limit", maxFriends);

        GraphRequest request = new GraphRequest(
            AccessToken.getCurrentAccessToken(),
            graphPath,
            parameters,
            HttpMethod.GET,
            new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    if (response.getError() != null) {
                        Log.d(TAG, "GraphResponse: " + response);
                    } else {
                        callback.onFriendsReceived(response);
                    }
                }
            }
        );
        request.executeAsync();
    }

    /**
     * The profile counts as loaded once the success path of getUserInfo has created it; logout
     * resets it to null.
     */
    private boolean isDownloadMyProfile() {
        return _myProfile != null;
    }

    /**
     * True when both lists have entries, so a list that failed or came back empty is fetched again.
     */
    private boolean isDownloadFriends() {
        boolean friendsWithApp = false;
        boolean friendsWithoutApp = false;

        if(_friendsWithApp != null && !_friendsWithApp.isEmpty()) {
            friendsWithApp = true;
        }

        if(_friendsWithoutApp != null && !_friendsWithoutApp.isEmpty()) {
            friendsWithoutApp = true;
        }

        return friendsWithApp && friendsWithoutApp;
    }

    private void debugMyProfile() {
        if(_myProfile != null) {
            Log.d(TAG, "### MyProfile.id: " + _myProfile.id);
            Log.d(TAG, "### MyProfile.name: " + _myProfile.name);
            Log.d(TAG, "### MyProfile.pictureUrl: " + _myProfile.pictureUrl);
        }
    }

    private void debugFriendsWithApp() {
        if(_friendsWithApp != null) {
            for(FBUserData o : _friendsWithApp) {
                Log.d(TAG, "### FriendsWithApp.id: " + o.id);
                Log.d(TAG, "### FriendsWithApp.name: " + o.name);
                Log.d(TAG, "### FriendsWithApp.pictureUrl: " + o.pictureUrl);
            }
        }
    }

    private void debugFriendsWithoutApp() {
        if(_friendsWithoutApp != null) {
            for(FBUserData o : _friendsWithoutApp) {
                Log.d(TAG, "### FriendsWithoutApp.id: " + o.id);
                Log.d(TAG, "### FriendsWithoutApp.name: " + o.name);
                Log.d(TAG, "### FriendsWithoutApp.pictureUrl: " + o.pictureUrl);
            }
        }
    }

    /**
     * getFriends calls this only for responses without an error.
     */
    interface Callback {
        void onFriendsReceived(GraphResponse response);
    }
}
