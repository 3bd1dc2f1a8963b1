/*
 * Shows text in an auto-resizing outline text view configured from a JSON property string. The
 * constructor pads the text view from the _padding fields, adds it as the native view and runs
 * setupView. setupView applies alignment, bold, font, size, text, text color, outline color and
 * outline width in that order, then the base setup. Text, colors and outline width are expressions
 * evaluated against the data source context when one is set; the bold and font name values are
 * always evaluated globally. updateContent reapplies every text property, then refreshes
 * visibility, disabled state and the base content before redrawing.
 */
package com.ralvevia.gearpack.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import com.ralvevia.gearpack.gearDataSourceContext;
import com.ralvevia.gearpack.gearViewController;
import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpJNIInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class gpLabel extends gpView {
    public static final String TAG = "gpLabel";

    public static gpLabel create(Context context, String prop, ViewGroup parentView, gearViewController controller, gearDataSourceContext dscontext) {
        return new gpLabel(context, prop, parentView, controller, dscontext);
    }

    public gpLabel(Context context) {
        super(context);
    }

    public gpLabel(Context context, String prop, ViewGroup parentView, gearViewController controller, gearDataSourceContext dscontext) {
        super(context, prop, parentView, controller, dscontext);
        super.setupViewPrepare();
        gpAutoResizeOutlineTextView outlineText = new gpAutoResizeOutlineTextView(context);
        // Padding goes on the inner text view; the cast to int drops any fraction, so 7.9 becomes
        // 7 pixels.
        outlineText.setPadding((int)_paddingLeft, (int)_paddingTop, (int)_paddingRight, (int)_paddingBottom);
        outlineText.setLayoutParams(gpGetLayoutParams());
        addView(outlineText);
        // The text view must be the native view before setupView, because every setup method reads
        // it back through getNativeView and skips its work on null.
        setNativeView(outlineText);
        setupView();
        invalidate();
    }

    @Override
    public void invalidate() {
        // Only the text view is redrawn; View.invalidate on this container is not called.
        gpAutoResizeOutlineTextView textView = (gpAutoResizeOutlineTextView)getNativeView();
        if (textView != null)
            textView.invalidate();
    }

    public void setupView() {
        setupTextProperties();
        super.setupView();
    }

    private void setupTextProperties() {
        try {
            // Each setup method catches its own JSONException, so a missing key skips only that
            // one property; this catch handles only a property string that is not valid JSON.
            JSONObject json = new JSONObject(getProperties());

            // Bold is applied before the font name, which keeps the bold style on its typeface.
            setupAlign(json);
            setupFontBold(json);
            setupFontName(json);
            setupFontSize(json);
            setupText(json);
            setupTextColor(json);
            setupTextStrokeColor(json);
            setupTextStroke(json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupAlign(JSONObject json) {
        try {
            String hAlign = json.getString("halign");
            String vAlign = json.getString("valign");
            // Gravity is kept in a byte, so END/START narrow to RIGHT/LEFT
            byte gravity = 0;
            // Example: "right" with "middle" gives (byte) END = 5, then 5 | CENTER_VERTICAL (16) =
            // 21, which is right-aligned and vertically centered. An unrecognized value adds no
            // bits for its axis.
            if (TextUtils.equals(hAlign, "center")) gravity = Gravity.CENTER_HORIZONTAL;
            else if (TextUtils.equals(hAlign, "right")) gravity = (byte) Gravity.END;
            else if (TextUtils.equals(hAlign, "left")) gravity = (byte) Gravity.START;
            if (TextUtils.equals(vAlign, "middle")) gravity = (byte)(gravity | Gravity.CENTER_VERTICAL);
            else if (TextUtils.equals(vAlign, "top")) gravity = (byte)(gravity | Gravity.TOP);
            else if (TextUtils.equals(vAlign, "bottom")) gravity = (byte)(gravity | Gravity.BOTTOM);

            gpAutoResizeOutlineTextView textview = (gpAutoResizeOutlineTextView)getNativeView();
            if (textview != null)
                textview.setGravity(gravity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupFontBold(JSONObject json) {
        try {
            String fontBold = json.getString("fontbold");
            // Bold is set only when the evaluated value is exactly "true". Any other value leaves
            // the typeface as it is, so bold set by an earlier call is not cleared.
            if (!TextUtils.isEmpty(fontBold)) {
                // The bold value is evaluated without the data source context, unlike the text and
                // colors.
                fontBold = gpJNIInterface.ConfigEvalExpression(fontBold);
                try {

                    gpAutoResizeOutlineTextView textview = (gpAutoResizeOutlineTextView) getNativeView();
                    if (textview != null && !TextUtils.isEmpty(fontBold) && fontBold.equals("true"))
                        textview.setTypeface(null, Typeface.BOLD);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupFontName(JSONObject json) {
        try {
            String fontNameProp = json.getString("fontname");
            if (!TextUtils.isEmpty(fontNameProp)) {
                String fontName = gpJNIInterface.ConfigEvalExpression(fontNameProp);
                try {
                    // A missing "fontstyle" key throws here, and the catch below then leaves the
                    // font unchanged.
                    json.getString("fontstyle");

                    // The engine's typeface for the evaluated name is applied with the view's
                    // current style, or with NORMAL when the view has no typeface yet.
                    Typeface typeface = gearpackEngine.getInstance().getFontTypeface(fontName);
                    gpAutoResizeOutlineTextView textview = (gpAutoResizeOutlineTextView) getNativeView();
                    if (textview != null)
                        textview.setTypeface(typeface, textview.getTypeface() == null ? Typeface.NORMAL : textview.getTypeface().getStyle());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupFontSize(JSONObject json) {
        // The size is a constant 50 in density-independent pixels, the same for every label.
        float fontSize = 50.0f;

        gpAutoResizeOutlineTextView textview = (gpAutoResizeOutlineTextView)getNativeView();
        if (textview != null)
            textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }

    /**
     * A text type of "integer" parses the evaluated text and formats it with textformat. For
     * example, "7" with "%03d" gives "007". A text that is not an integer is shown as it is.
     */
    public void setupText(JSONObject json) {
        try {

            // A missing "text", "textformat" or "texttype" key throws before anything is set,
            // leaving the previous text in place.
            String srcStr = json.getString("text");
            String formatStr = json.getString("textformat");
            String typeStr = json.getString("texttype");

            String dstStr;
            if (getDataSourceContext() != null) {
                dstStr = gpJNIInterface.ConfigEvalExpression2(srcStr, getDataSourceContext().src, getDataSourceContext().row, getDataSourceContext().pageIndex, getDataSourceContext().pageSize);
            } else {
                dstStr = gpJNIInterface.ConfigEvalExpression(srcStr);
            }

            // An empty evaluated result keeps the text already shown rather than clearing it.
            if (!TextUtils.isEmpty(dstStr)) {
                if (typeStr.equals("integer") && isIntNumber(dstStr)) {
                    int num = Integer.parseInt(dstStr);
                    dstStr = String.format(formatStr, num);
                }

                gpAutoResizeOutlineTextView textview = (gpAutoResizeOutlineTextView)getNativeView();
                if (textview != null) {
                    // Turns the two characters backslash and n into the system line separator, so
                    // a text of a\nb shows as two lines.
                    dstStr = dstStr.replace("\\n", System.getProperty("line.separator"));
                    textview.setText(dstStr);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupTextColor(JSONObject json) {
        try {
            String textColorStr = json.getString("textcolor");

            String dstStr;
            if (getDataSourceContext() != null) {
                dstStr = gpJNIInterface.ConfigEvalExpression2(textColorStr, getDataSourceContext().src, getDataSourceContext().row, getDataSourceContext().pageIndex, getDataSourceContext().pageSize);
            } else {
                dstStr = gpJNIInterface.ConfigEvalExpression(textColorStr);
            }

            // An empty result keeps the current color; a value that isParseColor rejects falls
            // back to white (#ffffff).
            if (!TextUtils.isEmpty(dstStr)) {
                gpAutoResizeOutlineTextView textview = (gpAutoResizeOutlineTextView)getNativeView();
                if (textview != null) {
                    textview.setTextColor(isParseColor(dstStr) ? Color.parseColor(dstStr) : Color.parseColor("#ffffff"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupTextStrokeColor(JSONObject json) {
        try {
            String strokeColorStr = json.getString("textstrokecolor");

            String dstStr;
            if (getDataSourceContext() != null) {
                dstStr = gpJNIInterface.ConfigEvalExpression2(strokeColorStr, getDataSourceContext().src, getDataSourceContext().row, getDataSourceContext().pageIndex, getDataSourceContext().pageSize);
            } else {
                dstStr = gpJNIInterface.ConfigEvalExpression(strokeColorStr);
            }

            // The same rules as the text color apply: an empty result keeps the current outline
            // color, and an unparseable value gives white.
            if (!TextUtils.isEmpty(dstStr)) {
                gpAutoResizeOutlineTextView textview = (gpAutoResizeOutlineTextView) getNativeView();
                if (textview != null) {
                    textview.setOutlineColor(isParseColor(dstStr) ? Color.parseColor(dstStr) : Color.parseColor("#ffffff"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupTextStroke(JSONObject json) {
        try {
            String textStrokeStr = json.getString("textstroke");

            String dstStr;
            if (getDataSourceContext() != null) {
                dstStr = gpJNIInterface.ConfigEvalExpression2(textStrokeStr, getDataSourceContext().src, getDataSourceContext().row, getDataSourceContext().pageIndex, getDataSourceContext().pageSize);
            } else {
                dstStr = gpJNIInterface.ConfigEvalExpression(textStrokeStr);
            }

            if (!TextUtils.isEmpty(dstStr)) {
                gpAutoResizeOutlineTextView textview = (gpAutoResizeOutlineTextView) getNativeView();
                if (textview != null) {
                    // A value that isFloatNumber rejects sets the width to 0, so "2.5" gives 2.5
                    // and "wide" gives 0.
                    textview.setOutlineWidth(isFloatNumber(dstStr) ? Float.parseFloat(dstStr) : 0.0f);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order: base prepare, all text properties, visibility and disabled state, base update, then a
     * redraw of the text view. Re-running the properties lets changed expression results show.
     */
    public void updateContent() {
        super.updateContentPrepare();

        setupTextProperties();
        updateVisible();
        updateDisabled();

        super.updateContent();
        invalidate();
    }
}
