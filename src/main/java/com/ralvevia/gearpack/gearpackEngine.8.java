package com.ralvevia.gearpack;

import android.text.TextUtils;
import android.util.Log;
import com.ralvevia.gearpack.animations.gearAnimation;
import com.ralvevia.gearpack.facebook.gpFacebookManager;
import com.ralvevia.gearpack.gpgs.gpPlayGameServices;
import com.ralvevia.gearpack.plugins.gearpackPlugin;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

public class gearpackEngine {
    public interface OnFBLoginCallback {
        void onSuccess();
        void onCancel();
        void onError();
    }
    private boolean _playGameServicesEnabled = false;
    private Map<String, Integer> _actionFrequency = null;
    private Map<String, HashMap<String, Object>> _varTimer = null;
    private String _bgmFilename = null;
    private void commandUpdateAll(JSONObject params) {
        Log.d("gearpackEngine", "### commandUpdateAll");
        updateContent(null);
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandActionIf(JSONObject params) {
        Log.d("gearpackEngine", "### commandActionIf");
        try {
            if (params != null) {
                JSONObject dict = null;
                // A missing or empty condition defaults to "equal". The four operands are
                // required, and a missing one throws before anything is evaluated.
                String statement = (params.isNull("condition") ? "" : params.getString("condition"));
                if (TextUtils.isEmpty(statement)) {
                    statement = "equal";
                }

                JSONObject dictParam = new JSONObject();
                dictParam.put("first", params.getString("param1"));
                dictParam.put("second", params.getString("param2"));
                dictParam.put("true", params.getString("result1"));
                dictParam.put("false", params.getString("result2"));

                dict = new JSONObject();
                dict.put("statement", statement);
                dict.put("parameters", dictParam);

                // The evaluated expression names the next action, so this command continues with
                // GearGoToAction instead of reporting completion.
                String result = gpJNIInterface.ConfigEvalExpression(dict.toString());
                gpJNIInterface.GearGoToAction(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void commandActionRandom(JSONObject params) {
        Log.d("gearpackEngine", "### commandActionRandom");
        try {
            if (params != null) {
                String actionlist = params.getString("actions");
                String frequency = params.getString("frequency");
                int frequencyCount = 0;
                gearViewController controller = this.currentUI();
                // An empty frequency leaves frequencyCount at 0, so the random action fires on
                // every call. A non-numeric or non-positive frequency is treated as 1.
                if (TextUtils.isEmpty(frequency) == false) {
                    int frequencyMax = isNumber(frequency) ? Integer.parseInt(frequency) : 1;
                    if (frequencyMax <= 0)
                        frequencyMax = 1;
                    String pageId = controller.getPageId();
                    // Each page keeps its own countdown in _actionFrequency, so an action fires
                    // only on every N-th call for that page. With frequency "3" the stored count
                    // goes 2, 1 and then 0. On that third call it fires and the count resets to 3,
                    // so the next firing comes three calls later. With "1" every call fires.
                    if (_actionFrequency.containsKey(pageId) == false) {
                        frequencyCount = frequencyMax - 1;
                        if (frequencyMax == 1)
                            _actionFrequency.put(pageId, frequencyMax);
                        else
                            _actionFrequency.put(pageId, frequencyMax - 1);
                    } else {
                        frequencyCount = _actionFrequency.get(pageId) - 1;
                        if (frequencyCount == 0)
                            _actionFrequency.put(pageId, frequencyMax);
                        else
                            _actionFrequency.put(pageId, frequencyCount);
                    }
                }
                // Only a zero countdown and a non-empty list lead to GearGoToAction. Every other
                // path reports completion instead, so the command always ends in exactly one of
                // the two calls.
                if (frequencyCount == 0 && TextUtils.isEmpty(actionlist) == false) {
                    String[] actionArray = actionlist.split(",");
                    if (actionArray.length > 0) {
                        Random random = new Random();
                        int nextActionID = random.nextInt(actionArray.length);
                        if (nextActionID < 0)
                            nextActionID = 0;
                        gpJNIInterface.GearGoToAction(actionArray[nextActionID]);
                    } else {
                        gpJNIInterface.GearCommandCompleted();
                    }
                } else {
                    gpJNIInterface.GearCommandCompleted();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void commandSearch(JSONObject params) {
        Log.d("gearpackEngine", "### commandSearch");
        if (params != null) {

            try {
                String source = gpJNIInterface.ConfigEvalVariable(params.getString("source"));
                String field = params.getString("field");
                String value = params.getString("value");
                String ordered = (params.isNull("ordered") ? "" : params.getString("ordered"));

                // Results are ordered when "ordered" is absent, empty or "true". Any other value
                // turns ordering off.
                gpJNIInterface.ConfigSearch(source, field, value, (ordered.equals("true") || TextUtils.isEmpty(ordered)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandPlaySFX(JSONObject params) {
        Log.d("gearpackEngine", "### commandPlaySFX");
        if (params != null) {
            try {
                String file = params.getString("file");
                String result = gpJNIInterface.ConfigGetVariable("userdata.system_sfx_enabled");
                // The sound plays only when the stored SFX flag is exactly "true". The volume
                // defaults to 1.0 when the session value is not a float.
                if (!TextUtils.isEmpty(file) && result.compareTo("true") == 0) {
                    String path = gpJNIInterface.ConfigGetPathForFileName(file);
                    String volumeStr = gpJNIInterface.ConfigGetVariable("session.system_sfx_volume");
                    float volume = 1.0f;
                    if (isFloatNumber(volumeStr))
                        volume = Float.parseFloat(volumeStr);
                    getSoundManager().playSounds(path, volume);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gpJNIInterface.GearCommandCompleted();

    }

    private void commandPlayMusic(JSONObject params) {
        Log.d("gearpackEngine", "### commandPlayMusic");
        if (params != null) {
            try {
                String file = params.getString("file");
                String loopValue = (params.isNull("loop") ? "" : params.getString("loop"));
                // Music loops unless "loop" is exactly "false".
                boolean loop = true;
                if (!TextUtils.isEmpty(loopValue) && loopValue.equals("false")) {
                    loop = false;
                }

                if (!TextUtils.isEmpty(file)) {
                    String bgmFile = gpJNIInterface.ConfigGetPathForFileName(file);
                    startBGM(bgmFile, loop);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandStopMusic(JSONObject params) {
        Log.d("gearpackEngine", "### commandStopMusic");
        stopBGM();
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandToggleSFX(JSONObject params) {
        Log.d("gearpackEngine", "### commandToggleSFX");
        String result = gpJNIInterface.ConfigGetVariable("userdata.system_sfx_enabled");
        if (result.compareTo("true") == 0) {
            setVariable("userdata.system_sfx_enabled", "false", true);
        } else {
            setVariable("userdata.system_sfx_enabled", "true", true);
        }
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandToggleMusic(JSONObject params) {
        Log.d("gearpackEngine", "### commandToggleMusic");
        String result = gpJNIInterface.ConfigGetVariable("userdata.system_music_enabled");
        if (result.compareTo("true") == 0) {
            setVariable("userdata.system_music_enabled", "false", true);
            stopBGM();
        } else {
            setVariable("userdata.system_music_enabled", "true", true);
            // Re-enabling music restarts the last background track that was remembered in
            // _bgmFilename, and it always loops.
            startBGM(_bgmFilename, true);
        }
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandRestartGame(JSONObject params) {
        Log.d("gearpackEngine", "### commandRestartGame");
        // User data is saved before the restart is announced, so the restarted game reads the
        // current state.
        saveUserData();
        gearpackPlugin.notifyRestartGame();
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandFacebookLogin(JSONObject params) {
        Log.d("gearpackEngine", "### commandFacebookLogin");
        try {
            if (params != null) {
                String errorCb = (params.isNull("error") ? "" : params.getString("error"));
                String cancelledCb = (params.isNull("cancel") ? "" : params.getString("cancel"));
                String login = (params.isNull("login") ? "" : params.getString("login"));
                final String loggedCb = login;
                final String cancelAction = cancelledCb;
                final String errorAction = errorCb;

                // Completion is left to the login callback. Each outcome either jumps to its
                // configured action or, when no action is set, reports completion, so the command
                // is finished only after the login resolves.
                gpFacebookManager.getInstance().login(new OnFBLoginCallback() {
                    @Override
                    public void onSuccess() {
                        if (!TextUtils.isEmpty(loggedCb)) {
                            gpJNIInterface.GearGoToAction(loggedCb);
                        } else {
                            gpJNIInterface.GearCommandCompleted();
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (!TextUtils.isEmpty(cancelAction)) {

                            gpJNIInterface.GearGoToAction(cancelAction);
                        } else {
                            gpJNIInterface.GearCommandCompleted();
                        }
                    }

                    @Override
                    public void onError() {
                        if (!TextUtils.isEmpty(errorAction)) {
                            gpJNIInterface.GearGoToAction(errorAction);
                        } else {
                            gpJNIInterface.GearCommandCompleted();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void commandFacebookLogout(JSONObject params) {
        Log.d("gearpackEngine", "### commandFacebookLogout");
        gpFacebookManager.getInstance().logout();
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandUpdateLeaderboard(JSONObject params) {
        Log.d("gearpackEngine", "### commandUpdateLeaderboard");
        if (params != null) {
            String type, lbid, value;
            try {
                type = params.getString("type");
                lbid = params.getString("id");
                value = params.getString("value");

                if (TextUtils.isEmpty(type) == false && TextUtils.isEmpty(lbid) == false && TextUtils.isEmpty(value) == false) {
                    final String type_system = "system";
                    final String type_gearpack = "gearpack";
                    // The "system" type submits to Play Games Services only when that service is
                    // enabled. A value that is not a long is submitted as score 0. The "gearpack"
                    // type passes the raw value to the ranking.
                    if (TextUtils.equals(type, type_system) == true && _playGameServicesEnabled == true) {

                        long score = 0; // initialize score from value (check if long)
                        if (isLongNumber(value)) {
                            score = Long.parseLong(value);
                        }
                        gpPlayGameServices.getInstance().submitScore(lbid, score);
                    } else if (TextUtils.equals(type, type_gearpack)) {
                        gpJNIInterface.ConfigUpdateRanking(lbid, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandStartTimer(JSONObject params) {
        Log.d("gearpackEngine", "### commandStartTimer");
        if (params != null) {
            try {
                String var = params.getString("var");
                String varsystem = String.format("%s_timersystem", var);
                String varserver = String.format("%s_timerserver", var);
                String varpause = String.format("%s_timerpaused", var);
                String type = params.getString("type");

                // A missing format falls back to the mode name for the HHMMSS timer format.
                // Missing min and alert_scale are stored as "0" and "2.0".
                String format = params.isNull("format") ? gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_FORMAT_HHMMSS.ordinal()) : params.getString("format");
                String action = params.getString("action");
                String time = gpJNIInterface.ConfigEvalVariable(params.getString("time"));
                String min = (params.isNull("min") ? null : gpJNIInterface.ConfigEvalVariable(params.getString("min")));
                String alert = (params.isNull("alert") ? null : gpJNIInterface.ConfigEvalVariable(params.getString("alert")));
                String scale_value = (params.isNull("alert_scale") ? null : gpJNIInterface.ConfigEvalVariable(params.getString("alert_scale")));
                String gear_value = getValueFromJson("alert_gear", params);
                boolean updateTimer = gpJNIInterface.ConfigIsVariableExist(var);

                HashMap<String, Object> userInfos = new HashMap<>();
                userInfos.put("var", var);
                userInfos.put("varsystem", varsystem);
                userInfos.put("varserver", varserver);
                userInfos.put("format", format);
                userInfos.put("action", action);
                userInfos.put("type", type);
                userInfos.put("time", time);
                userInfos.put("min", min == null ? "0" : min);
                userInfos.put("alert_scale", scale_value == null ? "2.0" : scale_value);
                if (alert != null)
                    userInfos.put("alert", alert);

                if (gear_value != null)
                    userInfos.put("alert_gear", gear_value);


                double curtime = gpJNIInterface.RestAPIGetUTCTime();
                // Integer.valueOf throws NumberFormatException for a non-integer time. That
                // exception is not a JSONException, so the catch below does not handle it.
                int timevalue = time == null ? 0 : Integer.valueOf(time).intValue();

                String servertime = gpJNIInterface.ConfigGetVariable(varpause);
                double pausedTime = 0;
                if (gpJNIInterface.UtilIsInteger(servertime)) {
                    pausedTime = Double.parseDouble(servertime);

                }
                servertime = gpJNIInterface.ConfigGetVariable(varserver);
                double initialtime = 0.0;
                if (isNumber(servertime)) {
                    initialtime = Double.parseDouble(servertime);
                }
                // The diff is the seconds since the start stored under varserver. A missing or
                // non-numeric start counts as 0, which makes the diff the whole current UTC time.
                double diff = curtime - initialtime;
                String typeTimer = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_TIMER.ordinal());
                String typeStopWatch = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_STOPWATCH.ordinal());
                String typeClock = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_CLOCK.ordinal());
                if (type.equals(typeTimer)) {
                    if (updateTimer) {
                        // Timer remaining time is the configured duration minus the seconds since
                        // the stored start, floored at 0. For example, time 60 started at UTC 1000
                        // and read at 1025 gives 35 seconds left.
                        timevalue = timevalue - diff <= 0 ? 0 : (int) (timevalue - diff);

                        // A timer that has run out resets its start and duration variables to "0".
                        // The displayed value is still written as the formatted zero.
                        if (timevalue != 0) {
                            servertime = gpJNIInterface.TimeSecondToFormat(timevalue, format);
                            setVariable(varsystem, time);
                            setVariable(var, servertime, true);
                        } else {
                            servertime = gpJNIInterface.TimeSecondToFormat(timevalue, format);
                            setVariable(varserver, "0", true);
                            setVariable(varsystem, "0", true);
                            setVariable(var, servertime, true);

                        }
                        // This return, and the others in the timer and stopwatch branches, skips
                        // the GearCommandCompleted at the end of the method. Only the clock type
                        // and the failure paths reach that final call.
                        addTimer(userInfos);
                        return;

                    } else {
                        // On a first start the current UTC time is stored as the start, and user
                        // data is saved so the timer survives a restart. A resumed timer does not
                        // save here.
                        String serverTime = String.valueOf(curtime);
                        String timeFormat = gpJNIInterface.TimeSecondToFormat(timevalue, format);

                        setVariable(varserver, serverTime);
                        setVariable(varsystem, time);
                        setVariable(var, timeFormat, true);
                        addTimer(userInfos);
                        saveUserData();
                        return;

                    }
                } else if (type.equals(typeStopWatch)) {
                    // Stopwatch time counts up from the stored start. When a pause time is stored,
                    // the earlier userInfos for this var are reused. The start is shifted so that
                    // start plus elapsed equals the new pause time, and the new pause time is
                    // recorded.
                    if (updateTimer) {
                        if (pausedTime == 0) {
                            timevalue = (int) (timevalue + diff);
                        } else {
                            HashMap<String, Object> temp = _varTimer.get(var);
                            if (temp != null) {
                                userInfos = temp;
                            }
                            // The elapsed time is rebuilt from the pause time instead of the
                            // current time, so the seconds spent paused are not counted.
                            pausedTime = timevalue + pausedTime;
                            timevalue = (int) (pausedTime - initialtime);
                            pausedTime = curtime;
                            setVariable(varserver, String.valueOf(pausedTime - timevalue));
                            setVariable(varpause, String.valueOf(pausedTime));
                            userInfos.put("pausedTime", pausedTime);
                        }

                        if (timevalue != 0) {
                            servertime = gpJNIInterface.TimeSecondToFormat(timevalue, format);
                            setVariable(varsystem, time);
                            setVariable(var, servertime, true);
                        } else {
                            servertime = gpJNIInterface.TimeSecondToFormat(timevalue, format);
                            setVariable(varserver, "0", true);
                            setVariable(varsystem, "0", true);
                            setVariable(varpause, "0", true);
                            setVariable(var, servertime, true);

                        }


                        addTimer(userInfos);
                        return;

                    } else {
                        String serverTime = String.valueOf(curtime);
                        String timeFormat = gpJNIInterface.TimeSecondToFormat(timevalue, format);

                        setVariable(varserver, serverTime);
                        setVariable(varsystem, time);
                        setVariable(varpause, "0");
                        setVariable(var, timeFormat, true);
                        addTimer(userInfos);
                        saveUserData();
                        return;

                    }
                } else if (type.equals(typeClock)) {

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandRestartTimer(JSONObject params) {
        Log.d("gearpackEngine", "### commandRestartTimer");
        if (params != null) {
            try {
                String var = gpJNIInterface.ConfigGetVariableName(params.getString("var"));
                // _varTimer is keyed by the resolved variable name, so this lookup finds only
                // timers that were registered through addTimer.
                HashMap<String, Object> infos = _varTimer.get(var);

                if (infos != null) {
                    String type = (String) (infos.get("type"));
                    String format = (String) (infos.get("format"));
                    String time = (String) (infos.get("time"));
                    String varsystem = (String) (infos.get("varsystem"));
                    String varserver = (String) (infos.get("varserver"));
                    double curtime = gpJNIInterface.RestAPIGetUTCTime();

                    int timevalue = Integer.valueOf(time).intValue();
                    String servertime = String.valueOf(curtime);
                    String timeFormat = gpJNIInterface.TimeSecondToFormat(timevalue, format);
                    // Timers and stopwatches restart only if the variable still exists and a
                    // duration was recorded. They restart from the current UTC time and the full
                    // original duration.
                    if (gpJNIInterface.ConfigIsVariableExist(var) && !TextUtils.isEmpty(time)) {
                        String typeTimer = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_TIMER.ordinal());
                        String typeStopWatch = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_STOPWATCH.ordinal());
                        String typeClock = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_CLOCK.ordinal());
                        if (type.equals(typeTimer) || type.equals(typeStopWatch)) {
                            setVariable(varserver, servertime, true);
                            setVariable(varsystem, time, true);
                            setVariable(var, timeFormat, true);
                            restartTimer(var);
                            saveUserData();
                        } else if (type.equals(typeClock)) {

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandStopTimer(JSONObject params) {
        Log.d("gearpackEngine", "### commandStopTimer");
        if (params != null) {
            try {
                String var = params.getString("var");
                stopTimer(var);
                // The current UI is refreshed so the stopped timer's value is redrawn immediately.
                currentUI().updateContent();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandRemoveTimer(JSONObject params) {
        Log.d("gearpackEngine", "### commandRemoveTimer");
        if (params != null) {
            try {
                String var = params.getString("var");

                // The timer is stopped before its variable and its _varTimer entry are removed.
                // Nothing is done if the variable does not exist.
                if (gpJNIInterface.ConfigIsVariableExist(var)) {
                    stopTimer(var);
                    gpJNIInterface.ConfigRemoveVariable(var);
                    _varTimer.remove(var);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        gpJNIInterface.GearCommandCompleted();
    }

    private void commandGameMessage(JSONObject params) {
        Log.d("gearpackEngine", "### commandGameMessage");
        actionCallback(params);
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandRandomInt(JSONObject params) {
        Log.d("gearpackEngine", "### commandRandomInt");
        try {
            String var = params.isNull("var") ? "" : params.getString("var");
            String minNumberStr = params.isNull("min") ? "" : params.getString("min");
            String maxNumberStr = params.isNull("max") ? "" : params.getString("max");
            int min = 0, max = 0;
            min = isNumber(minNumberStr) ? Integer.parseInt(minNumberStr) : 0;
            max = isNumber(maxNumberStr) ? Integer.parseInt(maxNumberStr) : 0;
            // The range includes both ends: min 2 and max 5 give length 4 and results 2 to 5.
            // Random.nextInt throws IllegalArgumentException when length is 0 or less, so max must
            // be at least min.
            int length = max - min + 1;
            Random random = new Random();
            int randomNumber = random.nextInt(length) + min;
            setVariable(var, String.valueOf(randomNumber), true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandRandomFloat(JSONObject params) {
        Log.d("gearpackEngine", "### commandRandomFloat");
        try {
            String var = params.isNull("var") ? "" : params.getString("var");
            String minNumberStr = params.isNull("min") ? "" : params.getString("min");
            String maxNumberStr = params.isNull("max") ? "" : params.getString("max");
            float min = 0.0f, max = 0.0f;
            min = isFloatNumber(minNumberStr) ? Float.parseFloat(minNumberStr) : 0.0f;
            max = isFloatNumber(maxNumberStr) ? Float.parseFloat(maxNumberStr) : 0.0f;
            // The width is widened by 1 as in commandRandomInt. Min 2 and max 5 give values in [2,
            // 6), because nextFloat returns a value in [0, 1).
            float length = max - min + 1.0f;
            Random random = new Random();
            float randomNumber = random.nextFloat() * length + min;
            setVariable(var, String.valueOf(randomNumber), true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        gpJNIInterface.GearCommandCompleted();
    }

    private void commandSwitchUI(JSONObject params) {
        Log.d("gearpackEngine", "### commandSwitchUI");
        try {
            final String newPopupId = params.getString("id");
            boolean fade = false;
            if (params.isNull("fade") == false) {
                String param = params.getString("fade");
                if (param.equals("true"))
                    fade = true;
            }
            final gearViewController pageView = currentUI();
            // If the target page is already current, the command completes at once. Otherwise
            // completion is left to showPopup, which runs after the disappear animation ends on
            // the UI thread.
            if (pageView == getPageController().getCurrentPageViewController()) {
                gpJNIInterface.GearCommandCompleted();
                return;
            }
            // The final copy is needed because the anonymous listener can capture only final or
            // effectively final locals.
            final boolean finalFade = fade;
            runSafelyOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageView.startAnimation("switchDisappear", null, new gearAnimation.gearAnimationListener() {
                        @Override
                        public void onAnimationEnd() {
                            showPopup(newPopupId, true, false, finalFade, true);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
