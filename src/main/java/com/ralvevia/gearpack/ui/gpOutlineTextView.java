package com.ralvevia.gearpack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Text view that draws an outline around its glyphs: the text is first stroked in the outline
 * colour, then filled in the text colour on top, so half of the stroke shows around each glyph.
 */
public class gpOutlineTextView extends TextView {

    private int _outlineColor = Color.BLACK;
    /**
     * Stroke width in pixels; 0 draws no outline.
     */
    private float _outlineWidth = 0.0f;

    public gpOutlineTextView(Context context) {
        super(context);
    }

    public gpOutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOutlineColor(int color) {
        _outlineColor = color;
        invalidate();
    }

    public void setOutlineWidth(float width) {
        _outlineWidth = width;
        invalidate();
    }

    /**
     * The stroke pass draws the same layout TextView draws, with the same paint, at the same place:
     * TextView.onDraw then sets the paint's colour back to the text colour for the fill pass.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();

        if (_outlineWidth > 0 && layout != null) {
            TextPaint paint = getPaint();
            // A round join keeps sharp glyph corners from showing pointed spikes in the outline.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(_outlineWidth);
            // This is the view's own paint. Its style and width are put back below, and TextView
            // sets the colour again before it draws.
            paint.setColor(_outlineColor);

            int paddingTop = getExtendedPaddingTop();
            int paddingBottom = getExtendedPaddingBottom();
            int scrollX = getScrollX();
            int scrollY = getScrollY();
            // How far the text can scroll. At this scrollY the text is at its end, so the bottom
            // padding is not clipped.
            int maxScrollY = layout.getHeight() - (getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom());

            // save/restore keeps this clip and translation from affecting super.onDraw.
            canvas.save();
            // Same clip as TextView: the text box, opened to the view's top and bottom edges when
            // the text is scrolled to its start or end.
            canvas.clipRect(getCompoundPaddingLeft() + scrollX,
                    scrollY == 0 ? 0 : paddingTop + scrollY,
                    getWidth() - getCompoundPaddingRight() + scrollX,
                    getHeight() + scrollY - (scrollY == maxScrollY ? 0 : paddingBottom));
            // Moves to the spot where TextView draws the layout, so stroke and fill line up.
            canvas.translate(getCompoundPaddingLeft(), paddingTop + getTextOffsetY(layout, paddingTop + paddingBottom));
            layout.draw(canvas);
            canvas.restore();

            // Without this reset, TextView's own pass would stroke the text instead of filling it.
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0.0f);
        }

        // The fill is drawn last, covering the inner half of the stroke.
        super.onDraw(canvas);
    }

    /**
     * Where the vertical gravity puts the text inside the box; the horizontal gravity is already in
     * the layout's alignment.
     */
    private int getTextOffsetY(Layout layout, int verticalPadding) {
        int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        // Uses the measured height, the same one TextView uses for gravity.
        int boxHeight = getMeasuredHeight() - verticalPadding;
        int textHeight = layout.getHeight();

        // Text as tall as the box, or taller, starts at the top.
        if (gravity == Gravity.TOP || textHeight >= boxHeight) {
            return 0;
        }
        if (gravity == Gravity.BOTTOM) {
            return boxHeight - textHeight;
        }
        // Centred. For example, a box of 100 and text of 41 give (59 >> 1) = 29.
        return (boxHeight - textHeight) >> 1;
    }
}
