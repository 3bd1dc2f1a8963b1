/*
 * Keeps one GameHelper for the whole app, made by init against the engine's parent activity, and
 * routes sign-in, the leaderboard and achievement screens, score submission and activity results
 * through it. The helper's sign-in callbacks are the only place here that turns the engine's Play
 * Games flag on or off. init must run before authenticate, showLeaderboards, showAchievements or
 * submitScore, since those call the helper directly; isSignedIn and onActivityResult also accept a
 * helper that is not there yet.
 */
package com.ralvevia.gearpack.gpgs;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.example.games.basegameutils.GameHelper;
import com.ralvevia.gearpack.gearpackEngine;

/**
 * Singleton around Google Play Games: sign-in, leaderboards, achievements and score submission.
 * The engine learns whether the service can be used through setPlayGameServicesEnabled.
 */
public class gpPlayGameServices {
    public static final String TAG = "gpPlayGameServices";
    private static gpPlayGameServices _singleton = new gpPlayGameServices();

    // Request code of the leaderboard and achievement screens; their results are not used.
    private static final int RC_UNUSED = 5001;

    /**
     * Null until init; once set it is kept for the rest of the process.
     */
    private GameHelper _gameHelper = null;

    public static gpPlayGameServices getInstance() {
        return _singleton;
    }

    private Activity getParentActivity() {
        return gearpackEngine.getInstance().getParentActivity();
    }

    /**
     * Null until init has run.
     */
    public GameHelper getGameHelper() {
        return _gameHelper;
    }

    public void init() {
        Log.d(TAG, "### init");

        // A second init keeps the first helper, still bound to the activity that was the parent
        // when it was made.
        if (_gameHelper != null) {
            return;
        }

        _gameHelper = new GameHelper(getParentActivity());
        _gameHelper.setup(new GameHelper.GameHelperListener() {
            @Override
            public void onSignInFailed() {
                Log.d(TAG, "onSignInFailed");
                gearpackEngine.getInstance().setPlayGameServicesEnabled(false);
            }

            @Override
            public void onSignInSucceeded() {
                Log.d(TAG, "onSignInSucceeded");
                gearpackEngine.getInstance().setPlayGameServicesEnabled(true);
            }
        });
    }

    public void authenticate() {
        Log.d(TAG, "### authenticate");
        _gameHelper.beginUserInitiatedSignIn();
    }

    public boolean isSignedIn() {
        return _gameHelper != null && _gameHelper.isSignedIn();
    }

    public void showLeaderboards() {
        Log.d(TAG, "### showLeaderboards");
        getParentActivity().startActivityForResult(_gameHelper.getAllLeaderboardsIntent(), RC_UNUSED);
    }

    public void showAchievements() {
        Log.d(TAG, "### showAchievements");
        getParentActivity().startActivityForResult(_gameHelper.getAchievementsIntent(), RC_UNUSED);
    }

    public void submitScore(String leaderboardId, long score) {
        Log.d(TAG, "### submitScore: " + leaderboardId + " " + score);
        _gameHelper.submitScore(leaderboardId, score);
    }

    /**
     * Forwards results so the helper can handle the screens it started; before init they are
     * dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_gameHelper != null) {
            _gameHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
