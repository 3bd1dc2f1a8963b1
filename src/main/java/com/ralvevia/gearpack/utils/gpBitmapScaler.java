/*
 * Static helpers that make a resized copy of a bitmap, either with a scale factor worked out from
 * pixel or dip limits, or by subsampling a file while it is decoded. Each method built on
 * createScaledBitmap or createBitmap catches OutOfMemoryError, prints it and returns null instead.
 * scaleToDip2 works from the file path held by a gpBitmap and changes that gpBitmap's shared
 * options in place.
 */
package com.ralvevia.gearpack.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.TypedValue;

public class gpBitmapScaler {


    /**
     * The width is set to the given value and the height is scaled by the same factor, then
     * truncated; e.g. a 400 by 200 source at width 100 gives factor 0.25 and 100 by 50.
     */
    public static Bitmap scaleToFitWidth(Bitmap src, int width)
    {
        float factor = width / (float) src.getWidth();

        Bitmap retVal = null;

        try
        {
            int h = (int) (src.getHeight() * factor);
            retVal = Bitmap.createScaledBitmap(src, width, h, true);
        }
        catch(OutOfMemoryError ooe)
        {
            ooe.printStackTrace();
        }

        return retVal;
    }

    /**
     * Mirrors scaleToFitWidth, with the height fixed and the width taken from the same factor.
     */
    public static Bitmap scaleToFitHeight(Bitmap src, int height)
    {
        float factor = height / (float) src.getHeight();

        Bitmap retVal = null;

        try
        {
            int w = (int) (src.getWidth() * factor);
            retVal = Bitmap.createScaledBitmap(src, w, height, true);
        }
        catch(OutOfMemoryError ooe)
        {
            ooe.printStackTrace();
        }

        return retVal;
    }

    /**
     * The smaller factor is used, so both sides stay within the limits with the aspect ratio kept,
     * and smaller images are enlarged; e.g. 400 by 200 into 100 by 100 gives factors 0.25 and 0.5,
     * so 0.25 and 100 by 50.
     */
    public static Bitmap scaleToFill(Bitmap src, int maxWidth, int maxHeight)
    {
        Bitmap retVal = null;

        if(src != null)
        {
            float widthFactor = maxWidth / (float) src.getWidth();
            float heightFactor = maxHeight / (float) src.getHeight();
            float scaleFactor = (heightFactor > widthFactor) ? widthFactor : heightFactor;

            // A zero or negative limit gives a non-positive factor, so the source size is kept
            // instead.
            if(scaleFactor <= 0)
                scaleFactor = 1;

            try
            {
                int w = (int) (src.getWidth() * scaleFactor);
                int h = (int) (src.getHeight() * scaleFactor);

                retVal = Bitmap.createScaledBitmap(src, w, h, true);
            }
            catch(OutOfMemoryError ooe)
            {
                ooe.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * Fits the same way as scaleToFill, but the limits are first turned from dip into pixels with
     * the display density, so at density 2, 50 dip becomes 100 pixels.
     */
    public static Bitmap scaleToDip(Context context, Bitmap src, int maxWDip, int maxHDip)
    {
        Bitmap retVal = null;

        if(src != null)
        {
            int maxWidth  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) maxWDip, context.getResources().getDisplayMetrics());
            int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) maxHDip, context.getResources().getDisplayMetrics());

            float widthFactor = maxWidth / (float) src.getWidth();
            float heightFactor = maxHeight / (float) src.getHeight();
            float scaleFactor = (heightFactor > widthFactor) ? widthFactor : heightFactor;

            // Non-positive limits fall back to the original size, as in scaleToFill.
            if(scaleFactor <= 0)
                scaleFactor = 1;

            try
            {
                // A side that rounds down to zero is kept at one pixel.
                int w = Math.max(1, (int) (src.getWidth() * scaleFactor));
                int h = Math.max(1, (int) (src.getHeight() * scaleFactor));

                retVal = Bitmap.createScaledBitmap(src, w, h, true);
            }
            catch(OutOfMemoryError ooe)
            {
                ooe.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * Each axis is scaled by its own factor, so the result is about maxWidth by maxHeight and the
     * aspect ratio is not kept.
     */
    public static Bitmap stretchToFill(Bitmap src, int maxWidth, int maxHeight)
    {
        Bitmap retVal = null;

        if(src != null)
        {
            float widthFactor = maxWidth / (float) src.getWidth();
            float heightFactor = maxHeight / (float) src.getHeight();

            try
            {
                int w = (int) (src.getWidth() * widthFactor);
                int h = (int) (src.getHeight() * heightFactor);

                retVal = Bitmap.createScaledBitmap(src, w, h, true);
            }
            catch(OutOfMemoryError ooe)
            {
                ooe.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * Decodes the file at the gpBitmap's path, subsampled near the dip limits, without loading it
     * at full size first.
     */
    public static Bitmap scaleToDip2(Context context, gpBitmap src, int maxWDip, int maxHDip)
    {
        int maxWidth  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) maxWDip, context.getResources().getDisplayMetrics());
        int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) maxHDip, context.getResources().getDisplayMetrics());

        // An earlier decode here left its sample size and its smaller out size in the shared
        // options, so the sample size is reset and the file's own size read again.
        src.getOptions().inSampleSize = 1;
        src.getOptions().inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src.getPath(), src.getOptions());
        src.getOptions().inJustDecodeBounds = false;

        // The ratios are rounded up; e.g. a 1000 by 600 file with limits of 300 by 300 pixels
        // gives widthRatio 4 and heightRatio 2.
        int heightRatio = (int)Math.ceil(src.getOptions().outHeight/(float)maxHeight);
        int widthRatio = (int)Math.ceil(src.getOptions().outWidth/(float)maxWidth);

        // Subsample while decoding so the result is no larger than needed
        if (heightRatio > 1 || widthRatio > 1) {

            // The larger ratio wins so both sides fit; in the example inSampleSize 4 decodes about
            // 250 by 150.
            if (heightRatio > widthRatio) {
                src.getOptions().inSampleSize = heightRatio;
            }  else {
                src.getOptions().inSampleSize = widthRatio;
            }
        }

        // The options object is changed in place, so another decode with the same gpBitmap's
        // options reuses this inSampleSize unless it is reset.
        return BitmapFactory.decodeFile(src.getPath(), src.getOptions());

    }

    /**
     * One factor, the larger, is applied to both axes, so the result covers maxWidth by maxHeight
     * and one side may exceed it, with nothing cropped.
     */
    public static Bitmap stretchToAspectFill(Bitmap src, int maxWidth, int maxHeight)
    {
        Bitmap retVal = null;

        if(src == null)
        {
            return retVal;
        }

        // Here non-positive limits give null rather than the source size as in scaleToFill.
        if (maxWidth <= 0 || maxHeight <= 0)
        {
            return retVal;
        }

        float widthFactor = maxWidth / (float) src.getWidth();
        float heightFactor = maxHeight / (float) src.getHeight();

        // Use the larger factor so the whole target area is covered
        if (heightFactor > widthFactor) {
            widthFactor = heightFactor;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(widthFactor, widthFactor);

        try {

            // e.g. 400 by 200 into 100 by 100 gives factors 0.25 and 0.5; 0.5 wins, giving 200 by
            // 100.
            retVal = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

        }
        catch(OutOfMemoryError ooe)
        {
            ooe.printStackTrace();
        }
        return retVal;
    }
}
