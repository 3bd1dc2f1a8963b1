// Stand-in for Play Games sign-in (the GameHelper of Google Play games services' BaseGameUtils; not served here): nobody is signed in, so every sign-in attempt fails.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

public class GameHelper {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private GameHelperListener _listener = null;
    private boolean _signInRequiredError = false;

    public GameHelper(Activity activity) {
    }

    public void setup(GameHelperListener listener) {
        _listener = listener;
    }

    /**
     * Connecting needs a signed-in Play Games account; there is none on this machine, so the
     * attempt fails and a sign-in is still required.
     */
    public void onStart(Activity activity) {
        signInFailed();
    }

    public void onStop() {
        // Nothing was connected, so there is nothing to disconnect.
    }

    /**
     * No account can be picked here: the attempt ends without anyone signed in.
     */
    public void beginUserInitiatedSignIn() {
        signInFailed();
    }

    public boolean isSignedIn() {
        return false;
    }

    public boolean isSignInRequiredError() {
        return _signInRequiredError;
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // No sign-in screen is ever started here, so no result belongs to this helper.
    }

    public Intent getAllLeaderboardsIntent() {
        throw notSignedIn();
    }

    public Intent getAchievementsIntent() {
        throw notSignedIn();
    }

    public void submitScore(String leaderboardId, long score) {
        throw notSignedIn();
    }

    private void signInFailed() {
        _signInRequiredError = true;
        if (_listener != null) {
            _listener.onSignInFailed();
        }
    }

    private IllegalStateException notSignedIn() {
        return new IllegalStateException("Play Games: not signed in");
    }
}
