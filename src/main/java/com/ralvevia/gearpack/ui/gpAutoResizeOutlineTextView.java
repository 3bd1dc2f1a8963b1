package com.ralvevia.gearpack.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Outline text view whose text shrinks until it fits inside the view. The size given to
 * setTextSize is the largest one used; the text is fitted again whenever the text, that size or
 * the view's size changes.
 */
public class gpAutoResizeOutlineTextView extends gpOutlineTextView {

    /**
     * Text size in pixels the text starts from and never exceeds.
     */
    private float _maxTextSize;

    public gpAutoResizeOutlineTextView(Context context) {
        super(context);
        _maxTextSize = getTextSize();
    }

    public gpAutoResizeOutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // getTextSize() returns pixels whatever unit was given, so the maximum is always kept in
        // pixels.
        _maxTextSize = getTextSize();
        // The new maximum only takes effect when the view is measured again.
        requestLayout();
    }

    /**
     * A fixed-size TextView only redraws when its text changes, so a new measure is asked for to
     * fit the new text.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    /**
     * Fits the text to the space the parent offers before TextView measures itself with it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is taken off so the text is fitted to its own box. A negative result is caught
        // by the check below.
        int width = View.MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = View.MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom();

        // UNSPECIFIED sets no bound. MAX_VALUE stands for unlimited, and an unlimited height also
        // lets textFits skip building a layout.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            width = Integer.MAX_VALUE;
        }
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            height = Integer.MAX_VALUE;
        }

        // With no room, or a zero maximum, the current size is left as it is.
        if (width > 0 && height > 0 && _maxTextSize > 0) {
            float size = getFittingTextSize(width, height);
            // This calls TextView's setTextSize, not this class's, so _maxTextSize stays the
            // maximum. Skipping an equal size avoids setting it again on every measure.
            if (size != getTextSize()) {
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }

        // TextView measures with the size just chosen.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The largest whole pixel size up to the maximum at which the wrapped text is no taller than
     * the height and no word is wider than the width; 1 when none fits.
     */
    private float getFittingTextSize(int width, int height) {
        CharSequence text = getText();
        TransformationMethod method = getTransformationMethod();
        if (method != null) {
            // The text is fitted as it is displayed, after the transformation, not as it is
            // stored.
            text = method.getTransformation(text, this);
        }

        // The fractional maximum is only returned here. The search below uses whole pixels at or
        // under it.
        if (textFits(text, _maxTextSize, width, height)) {
            return _maxTextSize;
        }

        // Binary search for the largest fitting size in [low, high]. Size 1 is never tested and is
        // returned when nothing larger fits.
        int low = 1;
        int high = (int) _maxTextSize;
        while (low < high) {
            // Rounding up keeps the loop moving. With low 3 and high 4, mid is 4; (3 + 4) / 2 = 3
            // would set low = 3 again and loop forever.
            int mid = (low + high + 1) / 2;
            if (textFits(text, mid, width, height)) {
                low = mid;
            }
            else {
                high = mid - 1;
            }
        }
        return low;
    }

    private boolean textFits(CharSequence text, float textSize, int width, int height) {
        // A copy, so trying sizes never changes the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(textSize);

        // No single word may be wider than a line. A leading space gives an empty first word,
        // which measures 0.
        String[] words = text.toString().split("\\s+");
        for (String word : words) {
            if (paint.measureText(word) > width) {
                return false;
            }
        }

        // With no height bound, only the width test matters.
        if (height == Integer.MAX_VALUE) {
            return true;
        }

        // Same alignment, spacing and padding as TextView, so this height matches what will be
        // drawn.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();

        return layout.getHeight() <= height;
    }
}
