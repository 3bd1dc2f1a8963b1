/*
 * Builds a clickable button from a JSON properties string: a gpOutlineButton sits inside a
 * RelativeLayout container and is registered as the native view. setupView evaluates the "btnup"
 * image expression through gpJNIInterface, using the data source context when there is one. It
 * then builds a state list background with a darkened pressed state and applies text, font, color
 * and outline settings. A click, when the button is enabled, no action is running and the
 * interface is not locked, sends this view's data-source row to the native side and then starts
 * the action named by "path". updateContent reruns setupView so evaluated expressions are
 * refreshed.
 */
package com.ralvevia.gearpack.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralvevia.gearpack.gearDataSourceContext;
import com.ralvevia.gearpack.gearViewController;
import com.ralvevia.gearpack.gearViewHelper;
import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpJNIInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class gpButton extends gpView
{
    public static final String  TAG = "gpButton";
    /**
     * Holds the button; aspectFitContainerView resizes the button and shifts it inside this
     * container to center it.
     */
    private RelativeLayout _containerView = null;
    
    public gpButton(Context context, String properties, ViewGroup parentView, gearViewController parentViewController, gearDataSourceContext dataSourceContext)
    {
        super(context, properties, parentView, parentViewController, dataSourceContext);
        // Runs before the padding fields and layout params are read below.
        super.setupViewPrepare();

        final gpOutlineButton button = new gpOutlineButton(context);
        button.setPadding((int)_paddingLeft, (int)_paddingTop, (int)_paddingRight, (int)_paddingBottom);
        button.setLayoutParams(gpGetLayoutParams());
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Clicks do nothing while disabled, while another action is running, or while
                    // the engine has locked the interface.
                    if(!IsDisabled()) {
                        if(!gpJNIInterface.GearIsActionRunning()  && !gearpackEngine.getInstance().isInterfaceLocked())
                        {
                            // An index of -1 means the button is not bound to a data-source row.
                            // Otherwise source, row, page size and page index are pushed before
                            // GearStartAction, so the action is evaluated against this row.
                            if(getDataSourceIndex() != -1) {
                                int index = getDataSourceIndex();
                                String dataSrc = getDataSource();
                                String sizes = getDataSourcePageSizes();
                                String pageIndex = getDataSourcePageIndex();
                                gpJNIInterface.ConfigSetDataSource(dataSrc);
                                gpJNIInterface.ConfigSetDataSourceRow(index);
                                gpJNIInterface.ConfigSetDataSourcePageSize(sizes);
                                gpJNIInterface.ConfigSetDataSourcePageIndex(pageIndex);
                            }

                            // Properties are parsed again on every click; a missing "path" throws
                            // JSONException, which the catch below prints, and no action starts.
                            JSONObject pjo = new JSONObject(getProperties());
                            String actionPath = pjo.getString("path");
                            Log.d(TAG, "onClick path = " + actionPath);
                            gpJNIInterface.GearStartAction(actionPath, "action");
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        _containerView = new RelativeLayout(context);
        _containerView.setLayoutParams(gpGetLayoutParams());
        _containerView.addView(button);

        addView(_containerView);

        // getButton reads the native view, and setupView and every setup helper reach the button
        // through it, so this must come before setupView.
        setNativeView(button);

        setupView();
        updateDisabled();
        invalidate();
    }

    public RelativeLayout getContainerView() {
        return _containerView;
    }

    public static gpButton create(Context context, String properties, ViewGroup parentView, gearViewController parentViewController, gearDataSourceContext dataSourceContext)
    {
        return new gpButton(context, properties, parentView, parentViewController, dataSourceContext);
    }

    /**
     * Casts the native view, which the constructor sets to the gpOutlineButton it creates.
     */
    public gpOutlineButton getButton()
    {
        return (gpOutlineButton)getNativeView();
    }

    @Override
    public void invalidate()
    {
        gpOutlineButton button = getButton();
        if(button != null) {
            button.invalidate();
        }
    }

    @Override
    public void setupView() {
        try {
            Bitmap bmpUp = createBitmap("btnup");
            StateListDrawable stateListDrawable = new StateListDrawable();
            {
                JSONObject jsonobject = new JSONObject(getProperties());
                String imageScale = jsonobject.getString("imagescale");
                // For "fit", this view's layout size is clamped to the parent row before the
                // drawable is built.
                if (TextUtils.equals(imageScale, "fit"))
                    fitSizeToRow(bmpUp);
                setupStateDrawable(stateListDrawable, imageScale, bmpUp);
            }
            getButton().setBackground(stateListDrawable);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        setupTextProperties();
        super.setupView();
    }

    /**
     * Evaluates the named property as an expression, with the data source context's src, row,
     * pageIndex and pageSize when a context exists. Returns null when the path is empty, the
     * bitmap cannot be loaded, or the key is missing.
     */
    private Bitmap createBitmap(String btnup) {
        try {
            JSONObject jsonobject = new JSONObject(getProperties());
            String btnupSrc = jsonobject.getString(btnup);
            String btnupPath = "";
            if(getDataSourceContext() != null)
                btnupPath = gpJNIInterface.ConfigEvalExpression2(btnupSrc, getDataSourceContext().src, getDataSourceContext().row, getDataSourceContext().pageIndex, getDataSourceContext().pageSize);
            else btnupPath = gpJNIInterface.ConfigEvalExpression(btnupSrc);
            Bitmap bmpUp = null;
            if (!TextUtils.isEmpty(btnupPath) && ((bmpUp = gearViewHelper.getBitmap(getContext(), btnupPath)) == null))
                bmpUp = null;
            return bmpUp;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * "resizable" builds a nine-patch bitmap at _width by _height, with dithering and filtering
     * off. Any other scale uses the plain bitmap and aspect-fits the button. If the nine-patch
     * cannot be made, no states are added.
     */
    private void setupStateDrawable(StateListDrawable stateListDrawable, String imageScale, Bitmap bmpUp) {
        if(bmpUp != null) {
            BitmapDrawable bitmapDrawable = null;
            if (TextUtils.equals(imageScale, "resizable"))
            {
                Bitmap bmpUpNinePatch = gearViewHelper.getNinePatchBitmap(getContext(), bmpUp, _width, _height);
                if (bmpUpNinePatch != null) {
                    bitmapDrawable = new BitmapDrawable(getResources(), bmpUpNinePatch);
                    bitmapDrawable.setDither(false);
                    bitmapDrawable.setFilterBitmap(false);
                }
            } else   // fit and center
            {
                bitmapDrawable = new BitmapDrawable(getContext().getResources(), bmpUp);
                aspectFitContainerView(bmpUp);
            }

            if (bitmapDrawable != null) {
                // Refreshes the disabled flag before it is read, so the pressed state is added
                // only for enabled buttons.
                updateDisabled();
                try {
                    if (!IsDisabled()) {
                        // A copy is taken from the constant state and mutated, so the color filter
                        // does not also darken the unpressed drawable that shares that state.
                        // LightingColorFilter(0xff888888, 0) multiplies each channel by 136/255;
                        // white 255 becomes 136.
                        Drawable drawable = bitmapDrawable.getConstantState().newDrawable();
                        Drawable mutate = drawable.mutate();
                        mutate.setColorFilter(new LightingColorFilter(0xff888888, 0));
                        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, mutate);
                    }
                    // The pressed entry is added first because StateListDrawable uses the first
                    // state set that matches.
                    stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, bitmapDrawable);
                }
                catch (NullPointerException npe)
                {
                    npe.printStackTrace();
                }
            }
        }
    }

    /**
     * Scales the bitmap by the smaller of the width and height ratios, then centers the button by
     * translation. Example: view 200x100, bitmap 50x50 gives ratios 4 and 2, so the multiplier is
     * 2. The button becomes 100x100 with posX (200-100)/2 = 50 and posY 0.
     */
    private void aspectFitContainerView(Bitmap bmp)
    {
        float bmpWidth = bmp.getWidth();
        float bmpHeight = bmp.getHeight();

        float widthRatio = (float)_width / bmpWidth;
        float heightRatio = (float)_height / bmpHeight;

        float ratioMultiplier = widthRatio;
        if (heightRatio < widthRatio)
            ratioMultiplier = heightRatio;

        int newWidth = (int)(bmpWidth * ratioMultiplier);
        int newHeight = (int)(bmpHeight * ratioMultiplier);

        RelativeLayout.LayoutParams _relativeParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
        getButton().setLayoutParams(_relativeParams);
        float posX = (_width - newWidth) / 2.0f;
        float posY = (_height - newHeight) / 2.0f;

        getButton().setTranslationX(posX);
        getButton().setTranslationY(posY);
    }

    private LayerDrawable createLayerDrawable(Bitmap bmpBackground, Bitmap bitmapDrawable, int padding, boolean isResizable)
    {
        Drawable bg = new BitmapDrawable(getContext().getResources(), bmpBackground);

        Drawable dr;
        if(isResizable)
        {
            dr = gearViewHelper.getNinePatchDrawable(getContext(), bitmapDrawable);
            float oW = bmpBackground.getWidth();
            float oH = bmpBackground.getHeight();
            float newW = oW * (gpGetHeight() / oH);
            padding = (int) ((gpGetWidth() - newW)/2);
        }
        else
        {
            dr = gearViewHelper.getNinePatchDrawable(getContext(), bitmapDrawable);
        }
        Drawable[] layers = new Drawable[2];
        layers[0] = dr;
        layers[1] = bg;

        LayerDrawable _layerDrawable = new LayerDrawable(layers);

        _layerDrawable.setLayerInset(1, padding, 0, padding, 0);
        return _layerDrawable;
    }

    /**
     * Acts only when the parent controller is a gpRow and the image is square. Image sides are
     * clamped to the row's layout size, and when the clamped sides differ, this view's width and
     * height both become the smaller one. Example: row 120x80 and image 100x100 give clamped 100
     * and 80; factorH 0.8 gives 80, so the view is 80x80. Otherwise the size is unchanged.
     */
    private void fitSizeToRow(Bitmap bmpBackground)
    {
        if(bmpBackground != null && _parentViewController != null && _parentViewController instanceof gpRow)
        {
            int rowW = ((gpRow)_parentViewController).gpGetLayoutParams().width;
            int rowH = ((gpRow)_parentViewController).gpGetLayoutParams().height;
            int imageW = bmpBackground.getWidth();
            int imageH = bmpBackground.getHeight();

            int tempW = imageW;
            int tempH = imageH;
            if(rowW < imageW)
                tempW = rowW;
            if(rowH < imageH)
                tempH = rowH;
            if (imageW == imageH)
            {
                if(tempW != tempH)
                {
                    if (tempH < tempW)
                    {
                        float factorH = (float)tempH / (float)imageH;
                        int tempW1 = (int)(imageH * factorH);
                        gpGetLayoutParams().width = tempW1;
                        gpGetLayoutParams().height = tempW1;
                    }
                    else if (tempW < tempH)
                    {
                        float factorW = (float)tempW / (float)imageW;
                        int tempW1 = (int)(imageW * factorW);
                        gpGetLayoutParams().width = tempW1;
                        gpGetLayoutParams().height = tempW1;
                    }
                }
            }
        }
    }

    /**
     * Each helper catches its own JSONException, so a missing key skips only that property; this
     * try covers only parsing the properties string.
     */
    private void setupTextProperties() {
        try {
            JSONObject jsonobject = new JSONObject(getProperties());

            setupAlign(jsonobject);
            setupFontBold(jsonobject);
            setupFontName(jsonobject);
            setupFontSize(jsonobject);
            setupText(jsonobject);
            setupTextColor(jsonobject);
            setupTextStrokeColor(jsonobject);
            setupTextStroke(jsonobject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupAlign(JSONObject jsonobject) {
        try {
            String halign = jsonobject.getString("halign");
            String valign = jsonobject.getString("valign");

            // Unknown alignment strings leave that axis unset.
            byte gravity = 0;
            if (TextUtils.equals(halign, "center"))
                gravity |= Gravity.CENTER_HORIZONTAL;
            else if (TextUtils.equals(halign, "right"))
                gravity |= Gravity.RIGHT;
            else if (TextUtils.equals(halign, "left"))
                gravity |= Gravity.LEFT;

            if (TextUtils.equals(valign, "middle"))
                gravity |= Gravity.CENTER_VERTICAL;
            else if (TextUtils.equals(valign, "top"))
                gravity |= Gravity.TOP;
            else if (TextUtils.equals(valign, "bottom"))
                gravity |= Gravity.BOTTOM;

            gpOutlineButton btnUp = getButton();
            if (btnUp != null) {
                btnUp.setGravity(gravity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Evaluated without the data source context. Only the exact result "true" sets bold; any other
     * value leaves the typeface as it is.
     */
    private void setupFontBold(JSONObject jsonobject) {
        try {
            String fontbold = jsonobject.getString("fontbold");
            String _fontbold = "";
            if (!TextUtils.isEmpty(fontbold)) {
                _fontbold = gpJNIInterface.ConfigEvalExpression(fontbold);

                try {
                    gpOutlineButton btnUp = getButton();
                    if (btnUp != null) {
                        if (!TextUtils.isEmpty(_fontbold) && _fontbold.equals("true")) {
                            btnUp.setTypeface(null, Typeface.BOLD);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The evaluated name is passed to the engine's font lookup; an empty property leaves the
     * typeface untouched.
     */
    private void setupFontName(JSONObject jsonobject) {
        try {
            String fontname = jsonobject.getString("fontname");
            String _fontname = "";
            if (!TextUtils.isEmpty(fontname)) {
                _fontname = gpJNIInterface.ConfigEvalExpression(fontname);

                try {
                    gpOutlineButton btn = getButton();
                    if (btn != null) {
                        Typeface tf = gearpackEngine.getInstance().getFontTypeface(_fontname);
                        btn.setTypeface(tf);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The size is always 50 dip; the JSON properties are not read here.
     */
    private void setupFontSize(JSONObject jsonobject) {
        float fontSize = 50;
        gpOutlineButton btnUp = getButton();
        if (btnUp != null) {
            btnUp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        }
    }

    /**
     * Uses the data source context when present. An empty result leaves the previous text in
     * place. Each literal backslash followed by n is replaced with the system line separator, so
     * "A\nB" as typed in the properties shows on two lines.
     */
    public void setupText(JSONObject jsonobject) {
        try {
            String textSrc = jsonobject.getString("text");
            String textValue = "";

            if(getDataSourceContext() != null)
                textValue = gpJNIInterface.ConfigEvalExpression2(textSrc, getDataSourceContext().src, getDataSourceContext().row, getDataSourceContext().pageIndex, getDataSourceContext().pageSize);
            else textValue = gpJNIInterface.ConfigEvalExpression(textSrc);

            if (!TextUtils.isEmpty(textValue)) {
                gpOutlineButton btn = getButton();
                if (btn != null) {
                    textValue = textValue.replace("\\n", System.getProperty("line.separator"));
                    btn.setText(textValue);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty result leaves the color unchanged; a value that isParseColor rejects falls back to
     * white.
     */
    private void setupTextColor(JSONObject jsonobject) {
        try {
            String textcolor = jsonobject.getString("textcolor");
            String _textcolor = "";
            if(getDataSourceContext() != null)
                _textcolor = gpJNIInterface.ConfigEvalExpression2(textcolor, getDataSourceContext().src, getDataSourceContext().row, getDataSourceContext().pageIndex, getDataSourceContext().pageSize);
            else _textcolor = gpJNIInterface.ConfigEvalExpression(textcolor);

            if (!TextUtils.isEmpty(_textcolor)) {
                gpOutlineButton btnUp = getButton();
                if (btnUp != null) {
                    btnUp.setTextColor(isParseColor(_textcolor) ? Color.parseColor(_textcolor) : Color.parseColor("#ffffff"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An evaluated "0" is turned into white before parsing; other unparsable values also fall back
     * to white.
     */
    private void setupTextStrokeColor(JSONObject jsonobject) {
        try {
            String textstrokecolor = jsonobject.getString("textstrokecolor");
            String _textstrokecolor = "";
            if(getDataSourceContext() != null)
                _textstrokecolor = gpJNIInterface.ConfigEvalExpression2(textstrokecolor, getDataSourceContext().src, getDataSourceContext().row, getDataSourceContext().pageIndex, getDataSourceContext().pageSize);
            else _textstrokecolor = gpJNIInterface.ConfigEvalExpression(textstrokecolor);

            if (!TextUtils.isEmpty(_textstrokecolor)) {
                if (_textstrokecolor.equals("0"))
                {
                    _textstrokecolor = "#ffffff";
                }

                gpOutlineButton btn = getButton();
                if (btn != null) {
                    btn.setOutlineColor(isParseColor(_textstrokecolor) ? Color.parseColor(_textstrokecolor) : Color.parseColor("#ffffff"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A value that isFloatNumber rejects sets outline width 0.
     */
    private void setupTextStroke(JSONObject jsonobject) {
        try {
            String textstroke = jsonobject.getString("textstroke");
            String _textstroke = "";
            if(getDataSourceContext() != null)
                _textstroke = gpJNIInterface.ConfigEvalExpression2(textstroke, getDataSourceContext().src, getDataSourceContext().row, getDataSourceContext().pageIndex, getDataSourceContext().pageSize);
            else _textstroke = gpJNIInterface.ConfigEvalExpression(textstroke);

            if (!TextUtils.isEmpty(_textstroke)) {
                gpOutlineButton btn = getButton();
                if (btn != null) {
                    btn.setOutlineWidth(isFloatNumber(_textstroke) ? Float.parseFloat(_textstroke) : 0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateContent()
    {
        super.updateContentPrepare();
        setupView();
        updateVisible();
        updateDisabled();
        super.updateContent();

        invalidate();
    }
}
