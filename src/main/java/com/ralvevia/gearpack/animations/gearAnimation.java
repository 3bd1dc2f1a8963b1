/*
 * Animates a gpView from JSON descriptions keyed by state name. setup stores the JSON and
 * snapshots the view's translation, rotation, scale and alpha into three Transform objects. It
 * then uses the "appear" entry, or the "prepare" entry, to shrink the start pose or shift it by
 * the container size, and applies that pose at once. play looks up the entry for a state, skips it
 * when its tag does not match, and dispatches on its "type" to a builder that creates property
 * animators or a repeating legacy Animation. The builders share _view, the Transforms and
 * _listener. The finite builders notify the listener when they end and then call updateState,
 * which replays "idle" unless a disappear state just finished.
 */
package com.ralvevia.gearpack.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpJNIInterface;
import com.ralvevia.gearpack.ui.gpView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the animation state for one view. setup must run before play, reset, setTransform or
 * resetTransform, because they read _view, _infos and the Transform snapshots it creates.
 */
public class gearAnimation {
    // The TAG for logcat
    public static final String                  TAG                  = "gearAnimation";

    /**
     * JSON object text whose keys are state names such as "idle", "disappear" or "appear". Each
     * value is an entry with a "type" and usually a "parameters" object. It is null after setup is
     * given a null argument.
     */
    private String _infos;
    /**
     * The view being animated. It is non-null only after a setup call that received both
     * arguments.
     */
    private gpView _view;
    /**
     * Callback of the most recent play that got past the filters. The animation callbacks read
     * this field when they fire, so a later play changes whom an earlier, still running animation
     * notifies.
     */
    private gearAnimationListener _listener;
    /**
     * Pose that entrance animations start from and exit animations move toward. setup may shrink
     * it or shift it by the container width or height, and setTransform and reset apply it to the
     * view.
     */
    private Transform _startTransform;
    /**
     * Snapshot of the view's pose at setup that nothing in this class changes afterwards. It
     * serves as the resting pose for showup's second phase, popFromScreen and leaveScreen.
     */
    private Transform _endTransform;
    /**
     * A second, identical snapshot taken at setup. Only resetTransform applies it.
     */
    private Transform _resetTransform;
    /**
     * Name of the state currently being played. setup clears it, and updateState clears it after a
     * disappear state so that no idle animation follows.
     */
    private String _state;

    public String getInfos() {
        return _infos;
    }

    /**
     * Nothing is animated unless both arguments are non-null. Otherwise _view and _infos are
     * cleared and the previous Transforms stay as they were. The three snapshots are taken before
     * the appear handling changes _startTransform, so the end and reset poses keep the view's
     * original values.
     */
    public void setup(gpView view, String infos)
    {
        try {
            if (view == null || infos == null) {
                _infos = null;
                _view = null;
            }
            else {
                _infos = infos;
                _view = view;
                initStartTransform();
                initEndTransform();
                initResetTransform();

                // set initial state
                JSONObject json = new JSONObject(_infos);
                // The "appear" entry is read as text and parsed again below. When it is missing or
                // empty, the "prepare" entry is used instead.
                String appear = json.isNull("appear") ? "" : json.getString("appear");
                if (TextUtils.isEmpty(appear))
                    appear = json.isNull("prepare") ? "" : json.getString("prepare");

                if (!TextUtils.isEmpty(appear))
                {
                    json = new JSONObject(appear);
                    String atype = json.isNull("type") ? "" : json.getString("type");

                    // This check guards the whole else-if chain. An empty or unrecognized type
                    // leaves the start pose equal to the snapshot, and nothing is applied to the
                    // view.
                    if (!TextUtils.isEmpty(atype))
                    if (atype.equals("showup")) {
                        // showup, popup and stamp all start from a scale of 0.0001. setTransform
                        // applies it immediately, so the view stays shrunk until an animation
                        // grows it.
                        _startTransform.setScale(0.0001f, 0.0001f);
                        setTransform();
                    }
                    else if (atype.equals("popup")) {
                        _startTransform.setScale(0.0001f, 0.0001f);
                        setTransform();
                    }
                    else if (atype.equals("popFromLeft")) {
                        // The start translation is the view's gpGetX minus the container width.
                        // For example, x 40 with a width of 1080 gives -1040, and popFromScreen
                        // later slides from there to the snapshot translation.
                        _startTransform.setTranslationX(_view.gpGetX() - gpJNIInterface.ConfigContainerWidth());
                        setTransform();
                    }
                    else if (atype.equals("popFromRight")) {
                        _startTransform.setTranslationX(_view.gpGetX() + gpJNIInterface.ConfigContainerWidth());
                        setTransform();
                    }
                    else if (atype.equals("popFromTop")) {
                        // The vertical variants also set translationX to gpGetX, so the start
                        // translation on both axes comes from the view's position rather than from
                        // the snapshot.
                        _startTransform.setTranslationX(_view.gpGetX());
                        _startTransform.setTranslationY(_view.gpGetY() - gpJNIInterface.ConfigContainerHeight());
                        setTransform();
                    }
                    else if (atype.equals("popFromBottom")) {
                        _startTransform.setTranslationX(_view.gpGetX());
                        _startTransform.setTranslationY(_view.gpGetY() + gpJNIInterface.ConfigContainerHeight());
                        setTransform();
                    }
                    else if (atype.equals("leaveScreenLeft")) {
                        // Exit types also move the start pose off screen. setTransform moves the
                        // view there right away, and leaveScreen later animates from the snapshot
                        // translation toward this pose.
                        _startTransform.setTranslationX(_view.getX() - gpJNIInterface.ConfigContainerWidth());
                        _startTransform.setTranslationY(_view.gpGetY());
                        setTransform();
                    }
                    else if (atype.equals("leaveScreenRight")) {
                        _startTransform.setTranslationX(_view.getX() + gpJNIInterface.ConfigContainerWidth());
                        _startTransform.setTranslationY(_view.gpGetY());
                        setTransform();
                    }
                    else if (atype.equals("leaveScreenTop")) {
                        _startTransform.setTranslationX(_view.gpGetX());
                        _startTransform.setTranslationY(_view.getY() - gpJNIInterface.ConfigContainerHeight());
                        setTransform();
                    }
                    else if (atype.equals("leaveScreenBottom")) {
                        _startTransform.setTranslationX(_view.gpGetX());
                        _startTransform.setTranslationY(_view.getY() + gpJNIInterface.ConfigContainerHeight());
                        setTransform();
                    }
                    else if (atype.equals("stamp")) {
                        _startTransform.setScale(0.0001f, 0.0001f);
                        setTransform();
                    }
                }
            }

            // Reached on the null-argument branch and whenever parsing succeeds.
            _state = null;
        } catch (JSONException e) {
            // If the infos text or the appear/prepare text is malformed, setup ends here. The
            // snapshots have been taken, but no pose has been applied and _state is unchanged.
            e.printStackTrace();
        }

    }

    /**
     * Copies translation, rotation, scale and alpha from the view; pivot is not captured. The
     * three init methods differ only in the field they fill.
     */
    private void initStartTransform() {
        if (_view != null) {
            _startTransform = new Transform();
            _startTransform.setTranslationX(_view.getTranslationX());
            _startTransform.setTranslationY(_view.getTranslationY());
            _startTransform.setRotation(_view.getRotation());
            _startTransform.setRotationX(_view.getRotationX());
            _startTransform.setRotationY(_view.getRotationY());
            _startTransform.setScaleX(_view.getScaleX());
            _startTransform.setScaleY(_view.getScaleY());
            _startTransform.setAlpha(_view.getAlpha());
        }
    }

    private void initEndTransform() {
        if (_view != null) {
            _endTransform = new Transform();
            _endTransform.setTranslationX(_view.getTranslationX());
            _endTransform.setTranslationY(_view.getTranslationY());
            _endTransform.setRotation(_view.getRotation());
            _endTransform.setRotationX(_view.getRotationX());
            _endTransform.setRotationY(_view.getRotationY());
            _endTransform.setScaleX(_view.getScaleX());
            _endTransform.setScaleY(_view.getScaleY());
            _endTransform.setAlpha(_view.getAlpha());
        }
    }

    private void initResetTransform() {
        if (_view != null) {
            _resetTransform = new Transform();
            _resetTransform.setTranslationX(_view.getTranslationX());
            _resetTransform.setTranslationY(_view.getTranslationY());
            _resetTransform.setRotation(_view.getRotation());
            _resetTransform.setRotationX(_view.getRotationX());
            _resetTransform.setRotationY(_view.getRotationY());
            _resetTransform.setScaleX(_view.getScaleX());
            _resetTransform.setScaleY(_view.getScaleY());
            _resetTransform.setAlpha(_view.getAlpha());
        }
    }

    /**
     * Applies every property of _startTransform to the view. It reads the snapshot without a null
     * check, which relies on _view being non-null only after a setup call that created all three
     * Transforms.
     */
    public void setTransform()
    {
        if (_view != null) {
            _view.setTranslationX(_startTransform.getTranslationX());
            _view.setTranslationY(_startTransform.getTranslationY());
            _view.setRotation(_startTransform.getRotation());
            _view.setRotationX(_startTransform.getRotationX());
            _view.setRotationY(_startTransform.getRotationY());
            _view.setScaleX(_startTransform.getScaleX());
            _view.setScaleY(_startTransform.getScaleY());
            _view.setAlpha(_startTransform.getAlpha());
        }
    }

    /**
     * Restores the pose captured at setup, undoing both the appear offset and any property left by
     * an earlier animator, except the pivot.
     */
    public void resetTransform()
    {
        if (_view != null) {
            _view.setTranslationX(_resetTransform.getTranslationX());
            _view.setTranslationY(_resetTransform.getTranslationY());
            _view.setRotation(_resetTransform.getRotation());
            _view.setRotationX(_resetTransform.getRotationX());
            _view.setRotationY(_resetTransform.getRotationY());
            _view.setScaleX(_resetTransform.getScaleX());
            _view.setScaleY(_resetTransform.getScaleY());
            _view.setAlpha(_resetTransform.getAlpha());
        }
    }

    /**
     * Dereferences _view without a check, so it needs a prior setup with a view.
     */
    private void debugInfo()
    {
        Log.d(TAG, "x:" + _view.gpGetX());
        Log.d(TAG, "y:" + _view.gpGetY());

        Log.d(TAG, "left:" + _view.getLeft());
        Log.d(TAG, "right:" + _view.getRight());
        Log.d(TAG, "top:" + _view.getTop());
        Log.d(TAG, "bottom:" + _view.getBottom());
        Log.d(TAG, "w:" + _view.gpGetWidth());
        Log.d(TAG, "h:" + _view.gpGetHeight());
        Log.d(TAG, "w2:" + _view.getMeasuredWidth());
        Log.d(TAG, "h2:" + _view.getMeasuredHeight());

        Log.d(TAG, "gearW:" + gpJNIInterface.ConfigContainerWidth());
        Log.d(TAG, "gearH:" + gpJNIInterface.ConfigContainerHeight());
    }

    /**
     * An empty state does nothing at all, not even a listener call. For a non-empty state, the
     * listener is called at once whenever no animation starts, so callers can chain on it either
     * way. This method needs _infos to have been set by setup.
     */
    public void play(String state, String tag, gearAnimationListener listener)
    {
        try {
            if (!TextUtils.isEmpty(state))
            {
                JSONObject json = new JSONObject(_infos);

                String value = "";
                // A missing or null key leaves the value empty, which is handled the same as an
                // empty entry.
                if (!json.isNull(state))
                {
                    value = json.getString(state);
                }

                // no such animation
                if (TextUtils.isEmpty(value))
                {
                    if (listener != null)
                        listener.onAnimationEnd();
                    return ;
                }

                JSONObject jsonObj = new JSONObject(value);
                String type = jsonObj.isNull("type") ? "" : jsonObj.getString("type");
                String atag = "";
                if (!jsonObj.isNull("parameters"))
                {
                    JSONObject param = jsonObj.getJSONObject("parameters");
                    // An entry with a "tag" parameter plays only when play receives exactly that
                    // tag. An entry without a tag plays for any tag.
                    atag = param.isNull("tag") ? "" : param.getString("tag");
                }

                // Example: an entry tagged "btn" passes for play(state, "btn", l). With a null
                // tag, "btn".equals(null) is false, so the listener is told the animation ended
                // and nothing moves. The same happens to a tagged idle entry when updateState
                // calls play("idle", null, null).
                if ((type.isEmpty() || _view == null) || (!atag.isEmpty() && !atag.equals(tag)))
                {
                    if (listener != null)
                        listener.onAnimationEnd();
                    return ;
                }

                // These are stored only after the filters pass, so a skipped request leaves the
                // running state and listener untouched.
                _state = state;
                _listener = listener;

                // clear animation
                _view.clearAnimation();
                // These two calls remove a repeating pulse or rotation attached earlier. They do
                // not stop property animators started by an earlier AnimatorSet.
                _view.setAnimation(null);

                // no animation: it ends at once
                if (type.equals("reset"))
                {
                    // reset only signals the end. It changes no view property and, unlike the
                    // animator types, does not call updateState.
                    if (_listener != null)
                        _listener.onAnimationEnd();
                }
                // animations
                else if (type.equals("showup"))
                {
                    showup(jsonObj);
                }
                else if (type.equals("pulse"))
                {
                    pulse(jsonObj);
                }
                else if (type.equals("rotation"))
                {
                    rotation(jsonObj);
                }
                else if (type.equals("popup"))
                {
                    popup(jsonObj);
                }
                else if (type.equals("unpop"))
                {
                    unpop(jsonObj);
                }
                else if (type.equals("popFromLeft") ||
                         type.equals("popFromRight") ||
                         type.equals("popFromTop") ||
                         type.equals("popFromBottom"))
                {
                    // The direction does not come from this type. popFromScreen moves between the
                    // start pose that setup derived from the appear/prepare type and the snapshot.
                    popFromScreen(jsonObj);
                }
                else if (type.equals("leaveScreenLeft") ||
                        type.equals("leaveScreenRight") ||
                        type.equals("leaveScreenTop") ||
                        type.equals("leaveScreenBottom"))
                {
                    // Likewise, the exit direction comes from the start pose that setup chose, not
                    // from this type.
                    leaveScreen(jsonObj);
                }
                else if (type.equals("stamp"))
                {
                    stamp(jsonObj);
                }
                else {
                    // Unknown types behave like reset: the listener is told the animation ended
                    // and nothing moves.
                    if (_listener != null)
                        _listener.onAnimationEnd();
                }
            }
        } catch (JSONException e) {
            // Malformed infos or entry JSON ends up here with no listener call. A non-numeric
            // parameter instead throws NumberFormatException, which no catch block in this class
            // handles.
            e.printStackTrace();
        }
    }

    /**
     * Reapplies _startTransform, not _resetTransform. It does nothing before a setup has created
     * the snapshot.
     */
    public void reset()
    {
        if (_startTransform != null)
            setTransform();
    }

    /**
     * Every finite animator calls this when it ends, after notifying the listener. After
     * "disappear" or "switchDisappear" it only clears the state. After any other state it requests
     * play("idle", null, null). As a result, an idle entry that is itself a finite animator
     * replays each time it ends, and the null listener replaces _listener.
     */
    private void updateState()
    {
        if (_state != null && (_state.equals("disappear") || _state.equals("switchDisappear"))) {
            _state = null;
        }
        else {
            gearpackEngine.getInstance().runSafelyOnUiThread(new Runnable() {
                @Override
                public void run() {
                    play("idle", null, null);
                }
            });
        }
    }

    /**
     * The width is truncated to an integer before halving, so 101.7 gives 101 and a pivot of 50.5.
     * The value is read when the animators are built, so a later size change does not move the
     * pivot.
     */
    private float getHalfWidthOfView()
    {
        int width = (int)_view.gpGetWidth();
        return (float)width / 2.0f;
    }

    /**
     * Uses the same truncation as the width and feeds the pivotY animators.
     */
    private float getHalfHeightOfView()
    {
        int height = (int)_view.gpGetHeight();
        return (float)height / 2.0f;
    }

    /**
     * Requires duration, maxscale and delay, all in seconds. If any of them is missing, a
     * JSONException is thrown before anything starts, so the listener is not called.
     */
    private void showup(JSONObject animObj)
    {
        try {
            JSONObject param = animObj.getJSONObject("parameters");

            float duration = Float.parseFloat(param.getString("duration"));
            float maxscale = Float.parseFloat(param.getString("maxscale"));
            float delay = Float.parseFloat(param.getString("delay"));

            // Example: a duration of 1.0 gives 600 ms to grow and 400 ms to settle. The delay
            // applies only before the first phase.
            long durationLeft = (long)(1000.0f * (0.6f * duration));
            long durationRight = (long)(1000.0f * (0.4f * duration));
            long delayTime = (long)(1000.0f * delay);

            AnimatorSet left = new AnimatorSet();
            // Grows from the start scale to maxscale; the start scale is 0.0001 when setup handled
            // a showup appear entry. The pivot animators hold the pivot at the view's centre for
            // the whole phase.
            left.playTogether(
                    ObjectAnimator.ofFloat(_view, "scaleX", _startTransform.getScaleX(), maxscale),
                    ObjectAnimator.ofFloat(_view, "scaleY", _startTransform.getScaleY(), maxscale),
                    ObjectAnimator.ofFloat(_view, "pivotX", getHalfWidthOfView(), getHalfWidthOfView()),
                    ObjectAnimator.ofFloat(_view, "pivotY", getHalfHeightOfView(), getHalfHeightOfView())

            );
            left.setDuration(durationLeft);
            left.setStartDelay(delayTime);
            left.setInterpolator(new DecelerateInterpolator());

            AnimatorSet right = new AnimatorSet();
            // Settles from maxscale back to the scale captured at setup.
            right.playTogether(
                    ObjectAnimator.ofFloat(_view, "scaleX", maxscale, _endTransform.getScaleX()),
                    ObjectAnimator.ofFloat(_view, "scaleY", maxscale, _endTransform.getScaleY()),
                    ObjectAnimator.ofFloat(_view, "pivotX", getHalfWidthOfView(), getHalfWidthOfView()),
                    ObjectAnimator.ofFloat(_view, "pivotY", getHalfHeightOfView(), getHalfHeightOfView())
            );
            right.setDuration(durationRight);
            right.setStartDelay(0);
            right.setInterpolator(new AccelerateInterpolator());

            AnimatorSet showup = new AnimatorSet();
            showup.playSequentially(left, right);
            // Fires once, after both phases. The listener is notified before updateState may start
            // the idle animation.
            showup.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (_listener != null)
                        _listener.onAnimationEnd();

                    updateState();
                }
            });

            showup.start();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses a legacy ScaleAnimation that repeats forever and never ends on its own. The listener is
     * therefore called as soon as the animation is attached, and updateState is never reached.
     */
    private void pulse (JSONObject animObj)
    {
        try {
            JSONObject param = animObj.getJSONObject("parameters");

            float duration = Float.parseFloat(param.getString("duration"));
            // delay is optional here and defaults to 0; duration, minscale and maxscale are
            // required.
            float delay = param.isNull("delay") ? 0.0f : Float.parseFloat(param.getString("delay"));
            float minScale = Float.parseFloat(param.getString("minscale"));
            float maxScale = Float.parseFloat(param.getString("maxscale"));

            // The view's scale property is set to minscale directly, separately from the
            // ScaleAnimation below.
            _view.setScaleX(minScale);
            _view.setScaleY(minScale);

            long durationTime = (long)(1000.0f * duration);
            long delayTime = (long)(1000.0f * delay);

            // The pivot is half the view size plus gpGetX/gpGetY, in pixels from the view's left
            // and top edges. For example, a width of 200 at x 40 gives a pivotX of 140.
            ScaleAnimation anim = new ScaleAnimation(
                    minScale, maxScale,
                    minScale, maxScale,
                    getHalfWidthOfView() + _view.gpGetX(),
                    getHalfHeightOfView() + _view.gpGetY()
            );
            anim.setDuration(durationTime);
            // One pass takes duration seconds, and REVERSE shrinks it back afterwards. A full
            // min-max-min cycle therefore takes twice the duration.
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setStartOffset(delayTime);

            // The callbacks are empty, so nothing from the pulse itself reaches _listener.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            _view.setAnimation(anim);

            if (_listener != null)
                _listener.onAnimationEnd();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Swings forever between +angle and -angle degrees around the view's centre; for example,
     * angle 10 turns from 10 to -10 and back. delay is optional and defaults to 0.
     */
    private void rotation(JSONObject animObj)
    {
        try {
            JSONObject param = animObj.getJSONObject("parameters");

            float duration = Float.parseFloat(param.getString("duration"));
            float delay = param.isNull("delay") ? 0.0f : Float.parseFloat(param.getString("delay"));
            float angle = Float.parseFloat(param.getString("angle"));

            long durationTime = (long)(1000.0f * duration);
            long delayTime = (long)(1000.0f * delay);

            RotateAnimation anim = new RotateAnimation(
                    angle,
                    -angle,
                    getHalfWidthOfView(),
                    getHalfHeightOfView()
            );
            anim.setDuration(durationTime);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setStartOffset(delayTime);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                // This callback is the only way the caller hears about a rotation. Because the
                // repeat is infinite, it runs only once the animation is stopped, and it reads
                // _listener at that moment.
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (_listener != null)
                        _listener.onAnimationEnd();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            _view.setAnimation(anim);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The scale is forced to 0.0001 before the parameters are read. If a key is missing or
     * malformed, the view stays shrunk and no listener call happens. duration, damp, velocity and
     * delay must all be present and numeric.
     */
    private void popup(JSONObject animObj)
    {
        try {
            float guard = 0.0001f;
            _view.setScaleX(guard);
            _view.setScaleY(guard);

            JSONObject param = animObj.getJSONObject("parameters");

            float duration = Float.parseFloat(param.getString("duration"));
            float damp = Float.parseFloat(param.getString("damp"));
            Float.parseFloat(param.getString("velocity"));
            float delay = Float.parseFloat(param.getString("delay"));

            // Uses 800 ms per unit of duration, so a duration of 0.5 gives 400 ms, while the delay
            // uses 1000 ms per unit.
            long durationTime = (long)(800.0f * duration);
            long delayTime = (long)(1000.0f * delay);

            AnimatorSet popup = new AnimatorSet();

            // Below 0.9, the scale overshoots to 1.02, dips to 0.9 and settles at 1.0. The
            // keyframes are spaced evenly, so with 400 ms each step takes about 133 ms. At 0.9 or
            // more, the view grows straight to 1.0.
            if (damp < 0.9f) {
                // guard - 1.02 - 0.9 - 1.0
                popup.playTogether(
                        ObjectAnimator.ofFloat(_view, "scaleX", guard, 1.02f, 0.9f, 1.0f),
                        ObjectAnimator.ofFloat(_view, "scaleY", guard, 1.02f, 0.9f, 1.0f),
                        ObjectAnimator.ofFloat(_view, "pivotX", getHalfWidthOfView(), getHalfWidthOfView()),
                        ObjectAnimator.ofFloat(_view, "pivotY", getHalfHeightOfView(), getHalfHeightOfView()
                ));
            }
            else {
                popup.playTogether(
                        ObjectAnimator.ofFloat(_view, "scaleX", guard, 1.0f),
                        ObjectAnimator.ofFloat(_view, "scaleY", guard, 1.0f),
                        ObjectAnimator.ofFloat(_view, "pivotX", getHalfWidthOfView(), getHalfWidthOfView()),
                        ObjectAnimator.ofFloat(_view, "pivotY", getHalfHeightOfView(), getHalfHeightOfView())
                );
            }

            // Setting the duration on the set applies it to every child animator, including the
            // constant pivot animators.
            popup.setDuration(durationTime);
            popup.setStartDelay(delayTime);

            popup.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (_listener != null)
                        _listener.onAnimationEnd();
                    updateState();
                }
            });

            popup.start();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from scale 1.0 regardless of the current scale, swells to maxscale, collapses to 0.01
     * and finally to 0. The view is left at zero scale until something sets it again.
     */
    private void unpop(JSONObject animObj)
    {
        try {
            _view.setScaleX(1.0f);
            _view.setScaleY(1.0f);

            JSONObject param = animObj.getJSONObject("parameters");
            float duration = Float.parseFloat(param.getString("duration"));
            // delay is optional and defaults to 0; duration and maxscale are required.
            float delay = param.isNull("delay") ? 0.0f : Float.parseFloat(param.getString("delay"));
            float maxScale = Float.parseFloat(animObj.getJSONObject("parameters").getString("maxscale"));

            // Example: a duration of 1.0 gives 300 ms to swell and 700 ms to shrink. The fixed 100
            // ms last step brings the total to 1100 ms after the delay.
            long durationA = (long)(1000.0f * (0.3f * duration));
            long durationB = (long)(1000.0f * (0.7f * duration));
            long durationC = 100;
            long delayTime = (long)(1000.0f * delay);

            AnimatorSet unpopA = new AnimatorSet();
            unpopA.playTogether(
                    ObjectAnimator.ofFloat(_view, "scaleX", 1.0f, maxScale),
                    ObjectAnimator.ofFloat(_view, "scaleY", 1.0f, maxScale),
                    ObjectAnimator.ofFloat(_view, "pivotX", getHalfWidthOfView(), getHalfWidthOfView()),
                    ObjectAnimator.ofFloat(_view, "pivotY", getHalfHeightOfView(), getHalfHeightOfView()
            ));
            unpopA.setDuration(durationA);
            unpopA.setStartDelay(delayTime);
            unpopA.setInterpolator(new DecelerateInterpolator());

            AnimatorSet unpopB = new AnimatorSet();
            unpopB.playTogether(
                    ObjectAnimator.ofFloat(_view, "scaleX", maxScale, 0.01f),
                    ObjectAnimator.ofFloat(_view, "scaleY", maxScale, 0.01f),
                    ObjectAnimator.ofFloat(_view, "pivotX", getHalfWidthOfView(), getHalfWidthOfView()),
                    ObjectAnimator.ofFloat(_view, "pivotY", getHalfHeightOfView(), getHalfHeightOfView())
            );
            unpopB.setDuration(durationB);
            unpopB.setStartDelay(0);
            unpopB.setInterpolator(new AccelerateInterpolator());

            AnimatorSet unpopC = new AnimatorSet();
            unpopC.playTogether(
                    ObjectAnimator.ofFloat(_view, "scaleX", 0.01f, 0.0f),
                    ObjectAnimator.ofFloat(_view, "scaleY", 0.01f, 0.0f),
                    ObjectAnimator.ofFloat(_view, "pivotX", getHalfWidthOfView(), getHalfWidthOfView()),
                    ObjectAnimator.ofFloat(_view, "pivotY", getHalfHeightOfView(), getHalfHeightOfView()
            ));
            unpopC.setDuration(durationC);
            unpopC.setStartDelay(0);
            unpopC.setInterpolator(new AccelerateInterpolator());

            AnimatorSet unpop = new AnimatorSet();
            unpop.playSequentially(unpopA, unpopB, unpopC);
            unpop.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (_listener != null)
                        _listener.onAnimationEnd();
                    updateState();
                }
            });

            unpop.start();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the whole start pose first, including its scale and alpha, so the slide begins from
     * the offset setup computed. The translation then slides to the snapshot. If the start pose
     * keeps the snapshot translation, the slide covers no distance.
     */
    private void popFromScreen(JSONObject animObj)
    {
        try {
            setTransform();

            JSONObject param = animObj.getJSONObject("parameters");

            float duration = Float.parseFloat(param.getString("duration"));
            Float.parseFloat(param.getString("damp"));
            Float.parseFloat(param.getString("velocity"));
            float delay = Float.parseFloat(param.getString("delay"));

            // This builder uses different time scales from the others: 600 ms per unit of duration
            // and 500 ms per unit of delay. For example, a duration of 1 with a delay of 0.4 gives
            // a 600 ms slide after 200 ms.
            long durationTime = (long)(600.0f * duration);
            long delayTime = (long)(500.0f * delay);

            AnimatorSet popFromScreen = new AnimatorSet();
            popFromScreen.playTogether(
                    ObjectAnimator.ofFloat(_view, "translationX", _startTransform.getTranslationX(), _endTransform.getTranslationX()),
                    ObjectAnimator.ofFloat(_view, "translationY", _startTransform.getTranslationY(), _endTransform.getTranslationY()),
                    ObjectAnimator.ofFloat(_view, "pivotX", getHalfWidthOfView(), getHalfWidthOfView()),
                    ObjectAnimator.ofFloat(_view, "pivotY", getHalfHeightOfView(), getHalfHeightOfView()
            ));
            popFromScreen.setDuration(durationTime);
            popFromScreen.setStartDelay(delayTime);

            popFromScreen.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (_listener != null)
                        _listener.onAnimationEnd();
                    updateState();
                }
            });

            popFromScreen.start();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Slides the translation from the snapshot toward the start pose, the reverse of
     * popFromScreen, without applying the start pose first. duration, damp, velocity and delay
     * must all be present and numeric.
     */
    private void leaveScreen(JSONObject animObj)
    {
        try {
            JSONObject param = animObj.getJSONObject("parameters");

            float duration = Float.parseFloat(param.getString("duration"));
            Float.parseFloat(param.getString("damp"));
            Float.parseFloat(param.getString("velocity"));
            float delay = Float.parseFloat(param.getString("delay"));

            // Uses 1000 ms per unit for both values, so a duration of 0.25 gives 250 ms.
            long durationTime = (long)(1000.0f * duration);
            long delayTime = (long)(1000.0f * delay);

            AnimatorSet leaveScreen = new AnimatorSet();
            leaveScreen.playTogether(
                    ObjectAnimator.ofFloat(_view, "translationX", _endTransform.getTranslationX(), _startTransform.getTranslationX()),
                    ObjectAnimator.ofFloat(_view, "translationY", _endTransform.getTranslationY(), _startTransform.getTranslationY()),
                    ObjectAnimator.ofFloat(_view, "pivotX", getHalfWidthOfView(), getHalfWidthOfView()),
                    ObjectAnimator.ofFloat(_view, "pivotY", getHalfHeightOfView(), getHalfHeightOfView()
            ));
            leaveScreen.setDuration(durationTime);
            leaveScreen.setStartDelay(delayTime);

            leaveScreen.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (_listener != null)
                        _listener.onAnimationEnd();
                    updateState();
                }
            });

            leaveScreen.start();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Jumps to maxscale and accelerates down to scale 1.0 around the centre; for example, maxscale
     * 3 starts three times larger. The target is 1.0, not the scale captured at setup, and delay
     * is optional.
     */
    private void stamp(JSONObject animObj)
    {
        try {
            JSONObject param = animObj.getJSONObject("parameters");

            float duration = Float.parseFloat(param.getString("duration"));
            float delay = param.isNull("delay") ? 0.0f : Float.parseFloat(param.getString("delay"));
            float maxScale = Float.parseFloat(animObj.getJSONObject("parameters").getString("maxscale"));

            long durationTime = (long)(1000.0f * duration);
            long delayTime = (long)(1000.0f * delay);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(_view, "scaleX", maxScale, 1.0f),
                    ObjectAnimator.ofFloat(_view, "scaleY", maxScale, 1.0f),
                    ObjectAnimator.ofFloat(_view, "pivotX", getHalfWidthOfView(), getHalfWidthOfView()),
                    ObjectAnimator.ofFloat(_view, "pivotY", getHalfHeightOfView(), getHalfHeightOfView()
            ));
            animatorSet.setDuration(durationTime);
            animatorSet.setStartDelay(delayTime);
            animatorSet.setInterpolator(new AccelerateInterpolator());

            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (_listener != null)
                        _listener.onAnimationEnd();
                    updateState();
                }
            });

            animatorSet.start();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Reset view transform and center its pivot
    public void reset (View view) {

        // Works on whichever view is passed in and changes none of this object's fields. The pivot
        // comes from the measured size, so a view that has not been measured gets a pivot of 0,0.
        view.setAlpha(1.0f);
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        view.setTranslationX(0.0f);
        view.setTranslationY(0.0f);
        view.setRotation(0.0f);
        view.setRotationY(0.0f);
        view.setRotationX(0.0f);
        view.setPivotX(view.getMeasuredWidth()/2.0f);
        view.setPivotY(view.getMeasuredHeight()/2.0f);

    }

    /**
     * Plain holder for the view properties this class snapshots and restores; pivot is not part of
     * it. The constructor sets an identity pose: alpha and scale 1, translation and all rotations
     * 0.
     */
    private class Transform
    {
        /**
         * The amount that the view is translated in the X/Y direction.
         */
        float translationX;
        float translationY;

        float rotation;
        float rotationX;
        float rotationY;

        float scaleX;
        float scaleY;

        float alpha;

        public Transform()
        {
            setAlpha(1.0f);
            setScaleX(1.0f);
            setScaleY(1.0f);
            setTranslationX(0.0f);
            setTranslationY(0.0f);
            setRotation(0.0f);
            setRotationY(0.0f);
            setRotationX(0.0f);
        }

        public float getTranslationX() {
            return translationX;
        }

        public float getTranslationY() {
            return translationY;
        }

        public float getRotation() {
            return rotation;
        }

        public float getRotationX() {
            return rotationX;
        }

        public float getRotationY() {
            return rotationY;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAlpha() {
            return alpha;
        }

        public void setTranslationX(float val) {
            translationX = val;
        }

        public void setTranslationY(float val) {
            translationY = val;
        }

        public void setRotation(float val) {
            rotation = val;
        }

        public void setRotationX(float val) {
            rotationX = val;
        }

        public void setRotationY(float val) {
            rotationY = val;
        }

        /**
         * Sets both axes in one call; setup uses it for the 0.0001 starting scale.
         */
        public void setScale(float x, float y) {
            scaleX = x;
            scaleY = y;
        }
        public void setScaleX(float val) {
            scaleX = val;
        }

        public void setScaleY(float val) {
            scaleY = val;
        }

        public void setAlpha(float val) {
            alpha = val;
        }
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * *
     *
     * Callback Interface
     *
     * * * * * * * * * * * * * * * * * * * * * * * * * * */
    public interface gearAnimationListener
    {
        /**
         * Called when a finite animator finishes, immediately when play starts nothing, right
         * after a pulse is attached, or when a rotation is stopped. It is not called for an empty
         * state or when JSON parsing fails.
         */
        public void onAnimationEnd();
    }
}
