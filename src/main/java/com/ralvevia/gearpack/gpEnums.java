/*
 * Groups the enums whose ordinals are exchanged as integers with the native engine: list order and
 * layout, command kinds and their parameters, and the app's mode and target.
 */
package com.ralvevia.gearpack;

/**
 * Java mirrors of engine enums; ordinals line up with integers from the native side, so
 * keep order when editing.
 */
public class gpEnums {

    /**
     * Pairs by name with gpJNIInterface.UtilGearOrderType, which turns a string into an int code.
     */
    public static enum GearOrderType
    {
        Normal,
        Reverse,
    }

    /**
     * Pairs by name with gpJNIInterface.UtilGearListAppearance: List is 0, Grid is 1.
     */
    public static enum GearListAppearance
    {
        List,
        Grid,
    }

    public static enum GearCommand
    {
        UI_SHOW,
        UI_HIDE,
        AD_SHOW,
        SHARE,
        REVIEW,
        GOTO_STORE,
        START_GAME,
        EXIT_GAME,
        PURCHASE,
        RESTORE_PURCHASE,
        SET_VAR,
        GET_VAR,
        DECR_VAR,
        INCR_VAR,
        DOES_VAR_EXIST,
        GAME_STARTED,
        SAVE_USERDATA,
        SET_LANGUAGE,
        OPEN_URL,
        SHOW_GC,
        UPDATE,
        UPDATE_ALL,
        ACTION_IF,
        ACTION_RANDOM,
        SEARCH,
        PLAY_SFX,
        PLAY_MUSIC,
        STOP_MUSIC,
        TOGGLE_SFX,
        TOGGLE_MUSIC,
        RESTART_GAME,
        FACEBOOK_LOGIN,
        FACEBOOK_LOGOUT,
        UPDATE_LEADERBOARD,
        START_TIMER,
        RESTART_TIMER,
        STOP_TIMER,
        REMOVE_TIMER,
        GAME_MESSAGE,
        RANDOM_INT,
        RANDOM_FLOAT,
        UI_SWITCH,
        START_ANIMATION,
        PAUSE_TIMER,
        RESUME_TIMER,
        START_ACTION,
        WAIT,
        TRACK_EVENT,
        SET_DATASOURCE_OFFSET,
        SEND_EMAIL,
        FINISH_GAME,
        GET_TIME,
        UPDATE_IMAGE,
        /**
         * Last entry, so its ordinal, 53, equals the number of commands listed above it.
         */
        COUNT,
    };

    /**
     * The group headings are only comments; ordinals run on across groups, so
     * PARAM_AD_TYPE_INTERSTITIAL is 6 and PARAM_TIMER_FORMAT_SS is 20.
     */
    public static enum GearParams
    {
        // UI
        PARAM_UI_MODE_POPUP,
        PARAM_UI_MODE_OVERLAY,

        // Share
        PARAM_SHARE_FACEBOOK_POST,
        PARAM_SHARE_TWITTER_POST,
        PARAM_SHARE_SYSTEM,
        PARAM_SHARE_ERROR_NOSERVICE,

        // AD
        PARAM_AD_TYPE_INTERSTITIAL,
        PARAM_AD_TYPE_VIDEO,
        PARAM_AD_TYPE_REWARDVIDEO,

        // Play Services
        PARAM_GC_LEADEROARD,
        PARAM_GC_ACHIEVEMENT,

        // Leaderboard
        PARAM_LEADERBOARD_TYPE_SYSTEM,
        PARAM_LEADERBOARD_TYPE_GEARPACK,

        // Timer
        PARAM_TIMER_TYPE_TIMER,
        PARAM_TIMER_TYPE_STOPWATCH,
        PARAM_TIMER_TYPE_CLOCK,

        PARAM_TIMER_FORMAT_HHMM,
        PARAM_TIMER_FORMAT_MMSS,
        PARAM_TIMER_FORMAT_HHMMSS,
        PARAM_TIMER_FORMAT_HHMMSSS,
        PARAM_TIMER_FORMAT_SS,
    }

    /**
     * Ordinals 0 to 2 are the codes gpJNIInterface.ConfigGetMode returns; None is 0.
     */
    public static enum GearAppMode
    {
        None,
        Managed,
        Unmanaged,
    }

    /**
     * Read through gpJNIInterface.ConfigGetTarget in the same way, where 2 means Html5.
     */
    public static enum GearAppTarget
    {
        None,
        Native,
        Html5,
    }
}
