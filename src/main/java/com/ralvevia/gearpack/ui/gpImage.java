/*
 * Displays one image described by a JSON property string. The constructor puts a new ImageView
 * inside this view as its native view, then setupView evaluates the "imagefile" expression, loads
 * that bitmap and picks a scale type from "imagescale". updateContent runs the same setup again
 * after the base prepare step, then refreshes visibility, disabled state and the base content
 * before redrawing. The setters forward to the wrapped ImageView and do nothing while it is null.
 */
package com.ralvevia.gearpack.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvevia.gearpack.gearDataSourceContext;
import com.ralvevia.gearpack.gearViewController;
import com.ralvevia.gearpack.gearViewHelper;
import com.ralvevia.gearpack.gpJNIInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class gpImage extends gpView {
    public static final String TAG = "gpImage";

    public static gpImage create(Context context, String prop, ViewGroup parentView, gearViewController controller, gearDataSourceContext dscontext) {
        return new gpImage(context, prop, parentView, controller, dscontext);
    }

    public gpImage(Context context) {
        super(context);
    }

    public gpImage(Context context, String prop, ViewGroup parentView, gearViewController controller, gearDataSourceContext dscontext) {
        super(context, prop, parentView, controller, dscontext);

        super.setupViewPrepare();

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(gpGetLayoutParams());
        addView(imageView);
        // The ImageView must be the native view before setupView runs, because setupView reaches
        // it only through getImageView; if it were registered later, every setter would find null
        // and skip its work.
        setNativeView(imageView);
        setupView();
        invalidate();
    }

    public ImageView getImageView() {
        return (ImageView) getNativeView();
    }

    public Drawable getImageDrawable() { return getImageView() != null ? getImageView().getDrawable() : null; }

    public void setBackground(Drawable background) {
        if (getImageView() != null) getImageView().setBackground(background);
    }

    public void setImageDrawable(Drawable drawable) {
        if (getImageView() != null) getImageView().setImageDrawable(drawable);
    }

    public void setAdjustViewBounds(boolean adjustViewBounds) {
        if (getImageView() != null) getImageView().setAdjustViewBounds(adjustViewBounds);
    }

    public void setImageBitmap(Bitmap b) {
        if (getImageView() != null) getImageView().setImageBitmap(b);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        if (getImageView() != null) getImageView().setScaleType(scaleType);
    }

    /**
     * Only the wrapped ImageView is redrawn; View.invalidate on this container itself is not
     * called.
     */
    public void invalidate() {
        if (getImageView() != null) getImageView().invalidate();
    }

    public void setupView() {
        try {
            JSONObject json = new JSONObject(getProperties());

            // A missing "imagefile" or "imagescale" key throws JSONException, which is caught
            // below, and super.setupView still runs afterwards.
            String srcStr = json.getString("imagefile");
            String imageFile;
            // With a data source context the expression is evaluated against its src, row, page
            // index and page size; without one it is evaluated globally.
            if (getDataSourceContext() != null) {
                imageFile = gpJNIInterface.ConfigEvalExpression2(srcStr, getDataSourceContext().src, getDataSourceContext().row, getDataSourceContext().pageIndex, getDataSourceContext().pageSize);
            }else {
                imageFile =  gpJNIInterface.ConfigEvalExpression(srcStr);
            }
            if (!TextUtils.isEmpty(imageFile)) {

                Bitmap image = gearViewHelper.getBitmap(getContext(), imageFile);
                // A bitmap that cannot be loaded returns here, which also skips super.setupView at
                // the end for this call.
                if (image == null) return ;

                String scale = json.getString("imagescale");
                if (TextUtils.equals(scale, "resizable")) {

                    // "resizable" builds a nine-patch bitmap sized to the _width and _height
                    // fields; if that returns null, the view keeps its previous image.
                    Bitmap background = gearViewHelper.getNinePatchBitmap(getContext(), image, _width, _height);
                    if (background != null) {
                        setImageBitmap(background);
                    }

                }else if (TextUtils.equals(scale, "stretch")) {

                    setScaleType(ImageView.ScaleType.FIT_XY);
                    setImageBitmap(image);

                }else if (TextUtils.equals(scale, "fit")) {

                    setScaleType(ImageView.ScaleType.FIT_CENTER);
                    setImageBitmap(image);

                }else if (TextUtils.equals(scale, "aspectfill")) {

                    setScaleType(ImageView.ScaleType.CENTER_CROP);
                    setImageBitmap(image);

                }else if (TextUtils.equals(scale, "center")) {

                    // "center" uses FIT_CENTER, the same as "fit".
                    setScaleType(ImageView.ScaleType.FIT_CENTER);
                    setImageBitmap(image);

                }else if (TextUtils.equals(scale, "top")) {

                    // "top" and "bottom" set no scale type, so the view keeps the one from an
                    // earlier call, or the ImageView default FIT_CENTER on the first call.
                    setImageBitmap(image);

                }else if (TextUtils.equals(scale, "left")) {

                    setScaleType(ImageView.ScaleType.FIT_START);
                    setImageBitmap(image);

                }else if (TextUtils.equals(scale, "bottom")) {

                    setImageBitmap(image);

                }else if (TextUtils.equals(scale, "right")) {

                    setScaleType(ImageView.ScaleType.FIT_END);
                    setImageBitmap(image);
                }
                else {

                    // Any other value, including an empty one, aligns the image to the start, as
                    // "left" does.
                    setScaleType(ImageView.ScaleType.FIT_START);
                    setImageBitmap(image);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.setupView();
    }

    /**
     * The properties are re-read on each call, so a changed expression result, such as a new file
     * name, shows a new image. Order: base prepare, image setup, visibility and disabled state,
     * base update, then a redraw.
     */
    public void updateContent() {
        super.updateContentPrepare();

        setupView();
        updateVisible();
        updateDisabled();

        super.updateContent();
        invalidate();
    }

}
