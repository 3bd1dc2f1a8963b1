package com.ralvevia.gearpack.slidinglayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Panel that slides out from a screen edge. While closed, only a narrow strip of it stays inside
 * its place; a tap on that strip, or a swipe away from the edge, opens it, and a swipe back toward
 * the edge closes it. The panel moves by translation, so its parent places it where it sits when
 * open.
 */
public class SlidingLayer extends FrameLayout {

    /**
     * Negative, so the values cannot be confused with sizes or gravity values.
     */
    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;

    private static final int ANIMATION_DURATION = 300;
    private static final int VISIBLE_EDGE_DP = 16;

    /**
     * Told when the layer starts and ends opening or closing. This layer has no preview state, so
     * onShowPreview and onPreviewShowed are never called.
     */
    public interface OnInteractListener {
        void onOpen();

        void onShowPreview();

        void onClose();

        void onOpened();

        void onPreviewShowed();

        void onClosed();
    }

    private int _screenSide = STICK_TO_RIGHT;
    private boolean _isOpened = false;
    private OnInteractListener _onInteractListener = null;
    private ObjectAnimator _animator = null;

    private int _visibleEdge;
    private int _touchSlop;
    private float _downX;
    private float _downY;

    public SlidingLayer(Context context) {
        super(context);
        // 16 dp rounded to the nearest pixel: 32 px at density 2.0.
        _visibleEdge = (int) (VISIBLE_EDGE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * STICK_TO_LEFT hides the closed layer past its left side; any other value past its right side.
     */
    public void setStickTo(int screenSide) {
        _screenSide = screenSide;
        // While a move runs it keeps its target; otherwise the new side applies at once.
        if (_animator == null) {
            setTranslationX(_isOpened ? 0.0f : getClosedTranslation(getWidth()));
        }
    }

    public void setOnInteractListener(OnInteractListener listener) {
        _onInteractListener = listener;
    }

    public void openLayer(boolean smoothAnimation) {
        if (_isOpened) {
            return;
        }
        // The state flips before the move, so a repeat call during the animation returns early.
        _isOpened = true;

        if (_onInteractListener != null) {
            _onInteractListener.onOpen();
        }
        moveTo(true, smoothAnimation);
    }

    public void closeLayer(boolean smoothAnimation) {
        if (!_isOpened) {
            return;
        }
        _isOpened = false;

        if (_onInteractListener != null) {
            _onInteractListener.onClose();
        }
        moveTo(false, smoothAnimation);
    }

    /**
     * Slides the layer to the open or closed place and reports onOpened or onClosed when it gets
     * there; a move cut short by the next one reports nothing.
     */
    private void moveTo(final boolean opened, boolean smoothAnimation) {
        if (_animator != null) {
            // Listeners are removed first, because cancel() calls onAnimationEnd, which would
            // clear the new animator and report the cut-short move.
            _animator.removeAllListeners();
            _animator.cancel();
            _animator = null;
        }

        float target = opened ? 0.0f : getClosedTranslation(getWidth());

        if (!smoothAnimation) {
            setTranslationX(target);
            notifyMoved(opened);
            return;
        }

        // The move starts from the current translation, so a reversed move goes on from where the
        // last one stopped.
        _animator = ObjectAnimator.ofFloat(this, "translationX", getTranslationX(), target);
        _animator.setDuration(ANIMATION_DURATION);
        _animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                _animator = null;
                notifyMoved(opened);
            }
        });
        _animator.start();
    }

    private void notifyMoved(boolean opened) {
        if (_onInteractListener == null) {
            return;
        }
        if (opened) {
            _onInteractListener.onOpened();
        }
        else {
            _onInteractListener.onClosed();
        }
    }

    private float getClosedTranslation(int width) {
        // A layer no wider than the strip is never hidden.
        if (width <= _visibleEdge) {
            return 0.0f;
        }
        // With width 300 and a 32 px strip: 268 when stuck right, -268 when stuck left.
        return _screenSide == STICK_TO_LEFT ? -(width - _visibleEdge) : (width - _visibleEdge);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout the width is 0, so the closed place is set again here once the size is
        // known.
        if (_animator == null) {
            setTranslationX(_isOpened ? 0.0f : getClosedTranslation(w));
        }
    }

    /**
     * A closed layer takes every gesture on its strip; an open one lets its children have taps and
     * takes a swipe toward the edge.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!_isOpened) {
            // A closed layer takes every touch, so its children never get one.
            return true;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downX = ev.getX();
                _downY = ev.getY();
                // The down is not taken, so children can still get taps; its position is kept for
                // the swipe test.
                return false;
            case MotionEvent.ACTION_MOVE:
                // Once a move turns into a swipe toward the edge, the layer takes the gesture.
                // onTouchEvent then gets no ACTION_DOWN and uses the position kept above.
                return isSwipe(ev, -getOpenDirection());
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downX = ev.getX();
                _downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!_isOpened) {
                    if (isTap(ev) || isSwipe(ev, getOpenDirection())) {
                        openLayer(true);
                    }
                }
                else if (isSwipe(ev, -getOpenDirection())) {
                    closeLayer(true);
                }
                break;
            default:
                break;
        }
        // The layer keeps every gesture that starts on it from reaching the views below.
        return true;
    }

    /**
     * 1 when opening moves the layer right, -1 when it moves it left.
     */
    private int getOpenDirection() {
        // A layer stuck to the right opens leftwards.
        return _screenSide == STICK_TO_LEFT ? 1 : -1;
    }

    private boolean isTap(MotionEvent ev) {
        return Math.abs(ev.getX() - _downX) < _touchSlop && Math.abs(ev.getY() - _downY) < _touchSlop;
    }

    /**
     * A mostly horizontal move of more than the touch slop in the given direction (1 right, -1 left).
     */
    private boolean isSwipe(MotionEvent ev, int direction) {
        float dx = (ev.getX() - _downX) * direction;
        // The horizontal distance must also beat the vertical one. With a 16 px slop, dx 40 and dy
        // 20 is a swipe, but dx 40 and dy 50 is not.
        return dx > _touchSlop && dx > Math.abs(ev.getY() - _downY);
    }
}
