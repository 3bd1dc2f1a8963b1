package com.ralvevia.gearpack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import com.ralvevia.gearpack.animations.gearAnimation;
import com.ralvevia.gearpack.plugins.gearpackPlugin;
import com.ralvevia.gearpack.ui.gpView;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
* EVENT HANDLER (INTERNAL)
*/
public class gearpackEngine {
    private boolean _gameRunning = false;

    //Key=<Variable name>; value=<Gear>; each variable can have multiple gears associated.  Maintain
    //this list so that when a variable is modified, we can easily update the display of those gears.
    private Map<String, HashMap<String, gpView>> _variables = null;
    private Map<String, HashMap<String, Object>> _varTimer = null;
    private String _bgmFilename = null;
    private Handler _musicTimer = null;
    private Map<String, HashMap<String, Object>> _popupList;

    private boolean _resumeMusic;

    /**
     * Command: COMMAND_START_ANIMATION
     * Description: Inicia en la pantalla actual la animacion indicada y notifica al SDK cuando termina.
     * Params:
     * - type = Tipo de animacion.
     * - tag = Variable que se evalua para obtener la etiqueta de la animacion.
     *
     * @param params
     */
    private void commandStartAnimation(JSONObject params) {
        Log.d("gearpackEngine", "### commandStartAnimation");
        String type = "";
        String tag = "";
        try {
            if (!params.isNull("type")) {
                type = params.getString("type");
            }
            if (!params.isNull("tag")) {
                tag = gpJNIInterface.ConfigEvalVariable(params.getString("tag"));
            }

            if (!TextUtils.isEmpty(type)) {
                final String s1 = type;
                final String s2 = tag;
                runSafelyOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentUI().startAnimation(s1, s2, new gearAnimation.gearAnimationListener() {
                            @Override
                            public void onAnimationEnd() {
                                //Se indica al SDK que el comando se ha completado.
                                gpJNIInterface.GearCommandCompleted();
                            }
                        });
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Commnad: COMMAND_PAUSE_TIMER.
     * Description: Pausa el temporizador indicado guardando el momento en que se pauso.
     * @param params
     */
    private void commandPauseTimer(JSONObject params) {
        Log.d("gearpackEngine", "### commandPauseTimer");
        String var = "";
        if (params != null) {
            try {
                //convierte json
                if (params.isNull("var")) {
                    var = "";
                } else {
                    var = params.getString("var");
                }

                if (!TextUtils.isEmpty(var)) {
                    // Pausing only records the first pause time; a second pause before a resume
                    // leaves the earlier mark unchanged, so the whole span from the first pause is
                    // discounted on resume.
                    HashMap<String, Object> userInfos = _varTimer.get(var);
                    if (userInfos != null && !userInfos.isEmpty()){
                        Object pausedTime = userInfos.get("pausedTime");
                        if (pausedTime == null) {
                            // This uses the device clock, and commandResumeTimer also uses the
                            // device clock, so the paused span is measured on one clock;
                            // updateTimer and commandGetTime read RestAPIGetUTCTime instead.
                            double timevalue = gpJNIInterface.RestAPIGetDeviceUTCTime();
                            userInfos.put("pausedTime", timevalue);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //Se indica al SDK que el comando se ha completado.
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Commnad: COMMAND_RESUME_TIMER.
     * Description: Reanuda el temporizador indicado desplazando su tiempo inicial por el tiempo que estuvo
     *              pausado y pone la variable *_timerpaused con valor 0.
     * @param params
     */
    private void commandResumeTimer(JSONObject params) {
        Log.d("gearpackEngine", "### commandResumeTimer");
        String var = "";
        String varpause = "";
        if (params != null) {
            try {
                //convierte json
                if (params.isNull("var")) {
                    var = "";
                } else {
                    var = params.getString("var");
                }

                if (!TextUtils.isEmpty(var)) {
                    HashMap<String, Object> userInfos = _varTimer.get(var);
                    if (userInfos != null && !userInfos.isEmpty()){
                        String sVarServer = (String)userInfos.get("varserver");
                        Object pausedTime = userInfos.get("pausedTime");
                        if (!TextUtils.isEmpty(sVarServer) && pausedTime != null) {
                            String stringTimeserver = gpJNIInterface.ConfigGetVariable(sVarServer);
                            // Both values are seconds held as text; a stored value that is not
                            // numeric makes Double.valueOf throw NumberFormatException, which the
                            // JSONException handler does not catch.
                            double timeserver = Double.valueOf(stringTimeserver).doubleValue();
                            double timeResume = (Double)pausedTime;
                            // Shifts the server start time forward by the paused span. Example:
                            // start 1000, paused at 1060, resumed at 1100: the span since start is
                            // 60, so the new start is 1100 - 60 = 1040 and 40 paused seconds drop
                            // out of the count.
                            timeserver = timeResume - timeserver;
                            double timevalue = gpJNIInterface.RestAPIGetDeviceUTCTime();
                            timevalue = timevalue - timeserver;
                            // Removing the mark lets updateTimer run again, because it skips every
                            // tick while "pausedTime" is present.
                            userInfos.remove("pausedTime");

                            //No necesitamos limpiar handler anterior.  Actualizar variables y continuar.
                            String timeResumeNew = String.valueOf(timevalue);
                            setVariable(sVarServer, timeResumeNew);
                            varpause = String.format("%s_timerpaused", var);
                            setVariable(varpause, "0");
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //Se indica al SDK que el comando se ha completado.
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Commnad: COMMAND_START_ACTION
     * Description: Ejecuta accion en proyecto.
     * Params:
     * - name = Nombre de la accion a ejecutar en el popup de la pantalla actual.
     *
     * @param params
     */
    private void commandStartAction(JSONObject params) {
        Log.d("gearpackEngine", "### commandStartAction");
        //Notifica al SDK que el comando se ha completado.
        gpJNIInterface.GearCommandCompleted();

        String previewaction = "";
        String path = "";
        if (params != null) {
            try {
                //Obtiene el nombre de la accion.
                previewaction = params.getString("name");

                if (!TextUtils.isEmpty(previewaction)) {
                    gearViewController pageView = currentUI();
                    if (pageView != null) {
                        // Actions run against the popup recorded for the current page id; the
                        // "json" entry must hold the popup definition with a "path" field.
                        HashMap<String, Object> infos = _popupList.get(pageView.getPageId());
                        if (infos != null && !infos.isEmpty()){
                            String popup = (String)infos.get("json");
                            JSONObject jsonObj = new JSONObject(popup);
                            try {
                                //Ejecuta la accion.
                                path = jsonObj.getString("path");
                                gpJNIInterface.GearStartAction(path, previewaction);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Commnad: COMMAND_WAIT.
     * Description: Delay establecido en segundos que esperara antes de indicar al SDK que continue su ejecucion.
     * - delay = Segundos a esperar.
     * @param params
     */
    private void commandWait(JSONObject params) {
        Log.d("gearpackEngine", "### commandWait");
        if (params != null) {
            try {
                //convierte json
                String delay = params.getString("delay");
                if (!TextUtils.isEmpty(delay)) {
                    //Delay convertido a milisegundos.
                    float fDelay = Float.parseFloat(delay);
                    // Example: a delay of "1.5" becomes 1500 ms. A missing or empty delay never
                    // reports completion, so the SDK waits for this command indefinitely.
                    long lDelay = (long) (1000 * fDelay);

                    // Handler() binds to the calling thread's Looper, so this command must arrive
                    // on a thread that has one.
                    Handler timer = new Handler();
                    //Una vez alcanzado el tiempo objetivo se ejecuta el runable.
                    timer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Se indica al SDK que el comando se ha completado.
                            gpJNIInterface.GearCommandCompleted();
                        }
                    }, lDelay);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Commnad: COMMAND_TRACK_EVENT.
     * Description: Publica un evento de analitica, junto con los parametros adicionales recibidos.
     * Params:
     * - event = Nombre del evento.
     * - Todos los demas parametros se envian como atributos del evento.
     * @param params
     */
    private void commandTrackEvent(JSONObject params) {
        Log.d("gearpackEngine", "### commandTrackEvent");
        if (params != null) {
            try {
                //Notifica que el comando se ha completado.
                gpJNIInterface.GearCommandCompleted();

                //Obtiene los atributos.
                Map<String, String> dict = new HashMap<>();
                // Every key except "event" becomes an attribute, converted to a string; a missing
                // "event" key throws after the attributes have been collected, and the event is
                // then not tracked.
                Iterator<String> allKeys = params.keys();
                while (allKeys.hasNext()) {
                    String key = allKeys.next();
                    if (!key.equals("event")) {
                        dict.put(key, params.getString(key));
                    }
                }

                //Registra el evento.
                gearAnalytics.trackEvent(params.getString("event"), dict);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Esta sin funcion por el momento.
     * @param params
     */
    private void commandSetDatasourceOffset(JSONObject params) {
        Log.d("gearpackEngine", "### commandSetDatasourceOffset");
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Commnad: COMMAND_SEND_EMAIL.
     * Description: Crea un email en funcion de los campos recibidos.
     * Params:
     * - title = Es el asunto del correo.
     * - message = Es el contenido del correo.
     * - email = Es el correo del destinatario.
     * - fail = Expresion que se evalua si esta presente.
     * @param params
     */
    private void commandSendEmail(JSONObject params) {
        Log.d("gearpackEngine", "### commandSendEmail");

        if (params != null) {
            String title = "";
            String message = "";
            String email = "";

            try {
                // Obtiene el titulo del mensaje.
                String titleProp = getValueFromJson("title", params);
                if (titleProp == null) {
                    title = "";
                } else {
                    title = gpJNIInterface.ConfigEvalExpression(titleProp);
                }

                // Obtiene el valor del campo "message".
                String messageProp = getValueFromJson("message", params);
                if (messageProp == null) {
                    message = "";
                } else {
                    message = gpJNIInterface.ConfigEvalExpression(messageProp);
                }

                // Obtiene el valor del campo "email".
                String emailProp = getValueFromJson("email", params);
                if (emailProp == null) {
                    email = "";
                } else {
                    email = gpJNIInterface.ConfigEvalExpression(emailProp);
                }

                // Obtiene el valor del campo "fail".
                String failProp = getValueFromJson("fail", params);
                // The "fail" expression is evaluated only for its effect; its result is not used.
                if (failProp != null) {
                    gpJNIInterface.ConfigEvalExpression(failProp);
                }

                Intent i = new Intent();
                i.setAction(Intent.ACTION_SENDTO);
                // An empty email still produces a bare "mailto:" URI; the user picks the recipient
                // in the mail app.
                i.setData(Uri.parse("mailto:"+email));
                i.putExtra(Intent.EXTRA_SUBJECT, title);
                i.putExtra(Intent.EXTRA_TEXT, message);

                getParentActivity().startActivity(i);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
            
        //Se indica al engine que el comando ha finalizado.
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Commnad: COMMAND_FINISH_GAME.
     * Description: Termina la ejecucion del projecto siguiente a nivel SDK para salir del proyecto que se este
     * ejecutando.
     * Params:
     * @param params
     */
    private void commandFinishGame(JSONObject params) {
        Log.d("gearpackEngine", "### commandFinishGame");
        // finishAndRemoveTask exists only from API 21; older devices fall back to finish(). No
        // completion is reported to the SDK here.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getParentActivity().finishAndRemoveTask();
        }
        else {
            getParentActivity().finish();
        }
    }

    /**
     * Commnad: COMMAND_GET_TIME.
     * Description: Obtiene el tiempo de cierto temporizador para mostrarlo en pantalla.
     * Params:
     * - timer = Temporizador a evaluar.
     * - var = Variable donde se guarda el resultado.
     * - textformat = "true" si el resultado debe tener el formato de tiempo del temporizador.
     * @param params
     */
    private void commandGetTime(JSONObject params) {
        Log.d("gearpackEngine", "### commandGetTime");

        if (params != null) {
            String timerName = "";
            String varName = "";
            String textFormatString = "";
            boolean textFormat = false;


            try {
                // Obtiene el valor de la propiedad timer que es el temporizador a consultar.
                if (params.isNull("timer")) {
                    timerName = "";
                } else {
                    timerName = params.getString("timer");
                }

                // Obtiene el valor de la propiedad var que es la variable resultado a modificar.
                if (params.isNull("var")) {
                    varName = "";
                } else {
                    varName = params.getString("var");
                }
                // Obtiene el valor del campo "textFormat" que indica que si el resultado debe tener formato de tiempo.
                if (params.isNull("textformat")) {
                    textFormatString = "";
                } else {
                    textFormatString = params.getString("textformat");
                }
                // Only the exact text "true" turns on formatting; "True" or "1" does not.
                if (!TextUtils.isEmpty(textFormatString) && textFormatString.equals("true")) {
                    textFormat = true;
                }

                if (!timerName.equals("") && !varName.equals("")) {
                    HashMap<String, Object> userInfos = _varTimer.get(timerName);
                    if (userInfos != null) {
                        String varserver = (String)userInfos.get("varserver");
                        String varsystem = (String)userInfos.get("varsystem");
                        String format = (String)userInfos.get("format");

                        // Elapsed seconds since the server start time. With formatting, that value
                        // is added to the system base value before conversion; without it, the raw
                        // difference is written with six decimals.
                        double timevalue = gpJNIInterface.RestAPIGetUTCTime();
                        String stringTimeserver = gpJNIInterface.ConfigGetVariable(varserver);
                        double timeserver = Double.parseDouble(stringTimeserver);

                        timevalue = timevalue - timeserver;
                        if (textFormat) {
                            String stringTimesystem = gpJNIInterface.ConfigGetVariable(varsystem);
                            double timesystem = Double.parseDouble(stringTimesystem);
                            timesystem = timesystem + timevalue;
                            // The total is truncated to whole seconds before formatting.
                            String timeFormat = gpJNIInterface.TimeSecondToFormat((int)(timesystem), format);
                            setVariable(varName, timeFormat);
                        }
                        else {
                            String timeFormat = String.format("%f", timevalue);
                            setVariable(varName, timeFormat);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.d("gearpackEngine", "### Exception occured in [commandGetTime]: " + e);
            }
        }

        //Notifica al motor sobre la terminacion.
        gpJNIInterface.GearCommandCompleted();
    }

    /**
     * Comando: COMMAND_UPDATE_IMAGE.
     * Description: Aun sin implementar.
     * @param params
     */
    private void commandUpdateImage(JSONObject params) {
        Log.d("gearpackEngine", "### commandUpdateImage");
        Log.d("gearpackEngine", "### TO BE IMPLEMENTED");
    }
    //endregion

    //region Timer Commands

    /**
     * Actualiza el tiempo del temporizador especificado y sus variables derivadas
     * @param timer
     * @param userInfos HashMap contenedor de toda la informacion del timer.
     */
    private void updateTimer(final Handler timer, final HashMap<String, Object> userInfos) {
        String var = (String)userInfos.get("var");
        String varsystem = (String)userInfos.get("varsystem");
        String varserver = (String)userInfos.get("varserver");
        String action = (String)userInfos.get("action");
        String format = (String)userInfos.get("format");
        String type = (String)userInfos.get("type");
        String alert = (String)userInfos.get("alert");
        String alertGear = (String)userInfos.get("alert_gear");
        String min = (String)userInfos.get("min");
        String scale = (String)userInfos.get("alert_scale");
        Object pausedTime = userInfos.get("pausedTime");

        // A paused timer, or one with any required key missing, leaves its variables untouched on
        // this tick, although the tick itself stays scheduled.
        if (!TextUtils.isEmpty(var) && !TextUtils.isEmpty(varsystem) && !TextUtils.isEmpty(varserver) &&
                !TextUtils.isEmpty(format) && pausedTime == null) {
            Log.d("gearpackEngine", "### Running updateTimer");
            //Obtiene el tiempo actual (del servidor), el tiempo del sistema y el tiempo del servidor.
            double curtime = gpJNIInterface.RestAPIGetUTCTime();
            String stringTimesystem = gpJNIInterface.ConfigGetVariable(varsystem);
            double timevalue = Double.parseDouble(stringTimesystem);
            String stringTimeserver = gpJNIInterface.ConfigGetVariable(varserver);
            double timeserver = Double.parseDouble(stringTimeserver);

            //Calcula la diferencia entre el tiempo actual y el del servidor.
            double diff = curtime - timeserver;

            // The type names come from the SDK, so the comparison follows whatever names it
            // returns for the two modes. A null "type" throws a NullPointerException here.
            String timerStrTimer = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_TIMER.ordinal());
            String timerStopWatch = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_TIMER_TYPE_STOPWATCH.ordinal());

            //Si es timer se resta la diferencia.
            if (type.equals(timerStrTimer)) {
                timevalue = timevalue - diff;
                float endValue;
                //Valor minimo en el que termina el timer.
                if (min != null) {
                    // "min" is the floor at which the countdown ends; without it the countdown
                    // ends at 0.
                    endValue = Float.valueOf(min);
                } else {
                    endValue = 0;
                }

                // Once the remaining time reaches the "alert" threshold, the alert gear pulses
                // from "alert_scale" back to 1 over 100 ms on every tick until the timer ends.
                // "alert_scale" must be numeric.
                if (alertGear != null && alert != null) {
                    //Verfica si se necesita activar.
                    if (timevalue <= Float.valueOf(alert)) {
                        //Se actualiza la vista en el UI Thread.
                        runSafelyOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gpView gear = currentUI().getGear(alertGear);

                                //Se activa la animacion.
                                userInfos.put("animating", "true");
                                float floatScale = Float.valueOf(scale);
                                gear.setScaleX(floatScale);
                                gear.setScaleY(floatScale);
                                AnimatorSet animator = new AnimatorSet();
                                animator.playTogether(ObjectAnimator.ofFloat(gear, "scaleX", floatScale, 1),
                                        ObjectAnimator.ofFloat(gear, "scaleY", floatScale, 1));
                                animator.setDuration(100);
                                animator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                    }
                                });
                                animator.start();
                            }
                        });
                    }
                }

                // The value is clamped to the floor, and the end notification, the stop and the
                // optional action happen on the same tick. stopTimer zeroes the timer variables
                // and clears the handler, so later ticks stop posting.
                if (timevalue <= endValue) {
                    timevalue = endValue;
                    userInfos.remove("animating");
                    //Se indica al SDK que el timer ha concluido su ejecucion.
                    gearpackPlugin.notifyActionCallback(var);
                    stopTimer(var);
                    //Si se ha definido una accion para mandar a llamar al finalizar el timer
                    if (action != null) {
                        gearViewController pageView = currentUI();
                        if (pageView != null) {
                            // The end action runs through the current page's popup, in the same
                            // way as commandStartAction.
                            HashMap<String, Object> infos = _popupList.get(pageView.getPageId());
                            if (infos != null && !infos.isEmpty()) {
                                try {
                                    //Se obtiene el json para ejecutar la accion desde ahi.
                                    String popup = (String) infos.get("json");
                                    JSONObject jsonObj = new JSONObject(popup);
                                    gpJNIInterface.GearStartAction(jsonObj.getString("path"), action);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                }
            }
            //Si es stopwatch se suma la diferencia.
            else if (type.equals(timerStopWatch)) {
                timevalue = timevalue + diff;
            }

            //Actualiza la variable de la interface.
            String timeFormat = gpJNIInterface.TimeSecondToFormat((int)timevalue, format);
            setVariable(var, timeFormat, true);
            // substring(9) assumes a nine-character prefix on var. Example: "session.t" gives
            // "session.t_value" only if var starts with a nine-character prefix such as
            // "userdata.", so shorter names throw here.
            String varname = String.format("session.%s_value", var.substring(9));
            String varvalue = String.valueOf(timevalue);
            setVariable(varname, varvalue, true);

            //Actualiza la interfaz.
            currentUI().updateContent();
        }
    }

    /**
     * Obtiene el objeto a partir de la llave especificada en el objeto JSON
     * @param key
     * @param object
     * @return String contenedor del valor formando por el objeto json.
     */
    private String getValueFromJson(String key, JSONObject object) {
        String value = null;
        if (object != null) {
            try {
                if (!object.isNull(key)) {
                    value = object.getString(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Agrega un nuevo timer en funcion de los datos proporcionados.
     * @param userInfos
     */
    private void addTimer(final HashMap<String, Object> userInfos) {
        Log.d("gearpackEngine", "### addTimer");
        String stringTimesystem;
        String stringTimeserver;

        String var = (String)userInfos.get("var");
        if (!TextUtils.isEmpty(var)) {
            HashMap<String, Object> infos = _varTimer.get(var);

            String varsystem = (String) userInfos.get("varsystem");
            String varserver = (String) userInfos.get("varserver");

            // A timer already registered under var is left as it is; the command still completes.
            if (infos == null) {
                stringTimesystem = gpJNIInterface.ConfigGetVariable(varsystem);
                stringTimeserver = gpJNIInterface.ConfigGetVariable(varserver);

                float timesystem = Float.parseFloat(stringTimesystem);
                float timeserver = Float.parseFloat(stringTimeserver);

                stringTimeserver = gpJNIInterface.ConfigGetVariable(varserver);  //Variable donde se guarda el tiempo del servidor.
                // The ticker starts only when at least one stored time is nonzero. The entry is
                // registered either way, so a zero timer can later be started by restartTimer.
                if (timeserver != 0 || timesystem != 0) {
                    final Handler timer = new Handler();
                    timer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Verifica si cancelo el timer.
                            Handler timer = (Handler)userInfos.get("timerObject");
                            if (timer != null) {
                                //Actualiza el timer.
                                updateTimer(timer, userInfos);
                                timer.postDelayed(this, 1000);
                            }

                        }
                    }, 1000);
                    //Guarda el handler una vez creado.
                    userInfos.put("timerObject", timer);
                }

                _varTimer.put(var, userInfos);
                gpJNIInterface.GearCommandCompleted();
            } else {
                gpJNIInterface.GearCommandCompleted();
            }
        }
    }

    /**
     * Reinicia el timer en funcion del identificador proporcionado.
     * @param var
     */
    private void restartTimer(String var) {
        Log.d("gearpackEngine", "### restartTimer");
        // An unknown var still posts a callback on a new handler, but that callback does nothing
        // because infos is null, and it never repeats.
        if (!TextUtils.isEmpty(var) && !_varTimer.isEmpty()) {
            //Obtiene el handler actual del timer.
            final HashMap<String, Object> infos = _varTimer.get(var);

            Handler timer = null;
            if (infos != null) {
                timer = (Handler) infos.get("timerObject");
            }

            //Verifica si se encontro el handler.
            if (timer != null) {
                //Limpia el handler.
                timer.removeCallbacksAndMessages(null);
            }

            //Actualiza o crea la variable final con el nuevo handler creado.
            if (timer == null) {
                timer = new Handler();
            }
            final Handler finalTimer = timer;
            finalTimer.postDelayed(new Runnable() {
                @Override

                public void run() {
                    if (infos != null) {
                        //Obtiene el handler.
                        Handler timer = (Handler)infos.get("timerObject");

                        //Valida que no este desactivo.
                        if (timer != null) {
                            //Actualiza el tiempo restante.
                            updateTimer(finalTimer, infos);
                            finalTimer.postDelayed(this, 1000);
                        }
                    }
                }
            }, 1000);

            //Guarda el nuevo timer.
            if (infos != null) {
                infos.put("timerObject", finalTimer);
            }
        }
    }

    /**
     * Detiene el timer especificado en funcion del identificador proporcionado.
     * @param var
     */
    private void stopTimer(String var) {
        Log.d("gearpackEngine", "### stopTimer");
        if (!TextUtils.isEmpty(var) && !_varTimer.isEmpty()) {
            HashMap<String, Object> userInfos = _varTimer.get(var);
            if (userInfos != null) {
                String varsystem = (String)userInfos.get("varsystem");
                String varserver = (String)userInfos.get("varserver");

                //Obtiene el handler del timer.
                Handler timer = (Handler)userInfos.get("timerObject");

                //Verifica si se encontro el handler.
                if (timer != null) {
                    //Limpia el handler.
                    timer.removeCallbacksAndMessages(null);
                    // Setting this to null, not removing the key, is what the tick runnables check
                    // before they reschedule.
                    userInfos.put("timerObject", null);
                }

                //Actualiza las variables relacionadas al temporizador.
                setVariable(varserver, "0", true);
                setVariable(varsystem, "0", true);

                //Guarda los datos del usuario.
                saveUserData();
            }
        }
    }

    /**
     * Cancel all the timers and clean up.
     */
    private void resetVarTimer() {
        Log.d("gearpackEngine", "### resetVarTimer");
        //Recorre las variables registradas y cancela sus timers.
        for(String key : _variables.keySet()) {
            HashMap<String, Object> infos = _varTimer.get(key);
            if (infos != null && !infos.isEmpty()) {
                //Obtiene el handler.
                Handler timer = (Handler)infos.get("timerObject");
                if (timer != null) {
                    //Cancela el timer.
                    timer.removeCallbacksAndMessages(null);
                }
            }
        }

        //Limpia el listado de timers.
        _varTimer.clear();
        _varTimer = null;
    }
    //endregion

    //region IMPLEMENTACION DE CONTROL DE GEARS Y SUS VARIABLES
    public void untrackGear(final gpView gearToRemove) {
        Log.d("gearpackEngine", "### untrackGear");
        HashMap<String, gpView> varList;
        for (String key : _variables.keySet()) {
            varList = _variables.get(key);
            if (varList != null) {
                // A gear id is removed from every variable it was tracked under.
                gpView existingGear = varList.get(gearToRemove.getIdentifier());
                if (existingGear != null) {
                    varList.remove(gearToRemove.getIdentifier());
                }
            }
        }
    }

    public void trackGear(gpView gear, String variable) {
        if (_variables != null) {
            HashMap<String, gpView> varList = _variables.get(variable);
            if (varList == null) {
                varList = new HashMap<>();
                _variables.put(variable, varList);
            }

            //Validar si ya se encuentra agregado el gear.
            gpView existingGear = varList.get(gear.getIdentifier());
            // A gear is stored under its identifier once per variable; later registrations with
            // the same id are ignored.
            if (existingGear == null) {
                varList.put(gear.getIdentifier(), gear);
            }
        }
    }

    private void updateGearTrackingList(final String[] vars) {
        Log.d("gearpackEngine", "### updateGearTrackingList");
        if (vars != null && vars.length > 0) {
            for (String s : vars) {
                // "NOT_VARIABLE" marks an entry with no variable and is skipped.
                if (!TextUtils.equals(s, "NOT_VARIABLE") && _variables != null) {
                    HashMap<String, gpView> varList = _variables.get(s);
                    if (varList != null) {
                        for (String key : varList.keySet()) {
                            gpView gear = varList.get(key);
                            // Gears not yet attached to a controller are flagged so they can be
                            // tracked once they are attached.
                            if (gear.getGearViewController() != null) {
                                gear.getGearViewController().trackGear(gear);
                            } else {
                                gear.setIsTrackGear(true);
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region Audio
    //Inicia la musica de fondo si la musica esta habilitada en los datos del usuario.
    private void startBGM(String bgmFile, boolean loop) {
        Log.d("gearpackEngine", "### startBGM");
        if (!TextUtils.isEmpty(bgmFile)) {
            if (getSoundManager().getMediaPlayer() != null) {
                // _bgmFilename must be non-null before this point (it starts as null). The current
                // track is unloaded only when the file actually changes, so requesting the same
                // file again skips the unload.
                if (!_bgmFilename.isEmpty() && !bgmFile.equals(_bgmFilename)) {
                    //Cancela el timer del desvanecimiento de la musica.
                    if (_musicTimer != null) {
                        _musicTimer.removeCallbacksAndMessages(null);
                    }
                    //Desecha el audio anterior.
                    getSoundManager().unloadMusic();
                }
            }
            _bgmFilename = bgmFile;

            boolean musicEnabled = false;
            //Lee el userdata.system_music_enabled.
            String result = gpJNIInterface.ConfigGetVariable("userdata.system_music_enabled");
            String volume = gpJNIInterface.ConfigGetVariable("session.system_music_volume");
            float music_volume = 1;
            // A missing or non-numeric volume falls back to full volume 1.
            if (isFloatNumber(volume)) {
                music_volume = Float.parseFloat(volume);
            }

            // Music plays only when the user setting is exactly "true"; the file name is recorded
            // even when music is off.
            if (result.compareTo("true") == 0) {
                musicEnabled = true;
            }

            if (musicEnabled) {
                if (getSoundManager() != null) {
                    getSoundManager().createMediaPlayer(_bgmFilename, music_volume);
                    //Carga el sonido.
                    getSoundManager().setLoopMusic(loop);
                    getSoundManager().playMusic();
                }
            }
        }
    }

    private void stopBGM() {
        Log.d("gearpackEngine", "### stopBGM");
        if (getSoundManager() != null) {
            getSoundManager().unloadMusic();
        }
        // The music is unloaded before the fade starts. Each 100 ms tick lowers the volume by 0.1;
        // from 1.0 this takes about ten ticks before the volume drops below 0.1 and the timer
        // ends.
        _musicTimer = new Handler();
        _musicTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                fadeVolumeDown();
                if (_musicTimer != null) {
                    _musicTimer.postDelayed(this, 100);
                }
            }
        }, 100);
    }

    private void fadeVolumeDown() {
        Log.d("gearpackEngine", "### fadeVolumeDown");
        float volume = getSoundManager().getCurrentVolume();
        volume -= 0.1f;
        getSoundManager().setCurrentVolume(volume);
        getSoundManager().setVolume();
        //Libera el reproductor y detiene el timer cuando el volumen llega al minimo.
        if (volume < 0.1f) {
            getSoundManager().unloadMusic();
            // Setting the field to null is what stops the runnable in stopBGM from posting again.
            _musicTimer.removeCallbacksAndMessages(null);
            _musicTimer = null;
        }
    }

    public void pauseMusic() {
        // While the game runs, pausing goes through the script callback so the project handles it;
        // otherwise the flag records that the music should come back on resume.
        if (_gameRunning) {
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("callback", "system_pause_music");
                actionCallback(jsonParam);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            _resumeMusic = true;
            //Pausa la musica pues ya no se encuentra en el articulo.
            getSoundManager().pauseMusic();
        }
    }

    public void resumeMusic() {
        Log.d("gearpackEngine", "### resumeMusic");
        if (_gameRunning) {
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("callback", "system_resume_music");
                actionCallback(jsonParam);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (getResumeMusic() == true) {
            getSoundManager().resumeMusic();
        }
    }
    //endregion

}
