package com.ralvevia.gearpack;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds a NinePatchDrawable from a plain bitmap (one without the black border lines of a .9.png)
 * by writing the nine-patch chunk in code.
 */
public class gpNinePatchBitmapFactory {

    // Colour hint of a region that is not one solid colour; it makes the renderer draw the bitmap.
    private static final int NO_COLOR = 0x00000001;

    /**
     * The stretchable band runs from left to right horizontally and from top to bottom
     * vertically; outside it the bitmap is drawn unscaled.
     */
    public static NinePatchDrawable createNinePatchWithCapInsets(Resources res, Bitmap bitmap, int top, int left, int bottom, int right, String srcName) {
        // Divs are pixel coordinates in the bitmap, with the end not included. A 100 px wide
        // bitmap with left 10 and right 90 stretches columns 10 to 89.
        int[] xDivs = new int[] { left, right };
        int[] yDivs = new int[] { top, bottom };
        // One colour per region of the grid the divs cut: 3 x 3 here.
        int numColors = (xDivs.length + 1) * (yDivs.length + 1);

        // The serialized chunk: 4 bytes of counts, then 7 ints (two div offsets, four paddings, the
        // colour offset) that the platform fills in or that stay 0, then divs and colours.
        ByteBuffer buffer = ByteBuffer.allocate(4 + 7 * 4 + (xDivs.length + yDivs.length + numColors) * 4);
        // Native order, because the platform reads the chunk as an in-memory struct.
        buffer.order(ByteOrder.nativeOrder());

        buffer.put((byte) 1); // wasDeserialized: anything but -1 marks a valid chunk
        // Counts are single bytes, so each must stay below 128.
        buffer.put((byte) xDivs.length);
        buffer.put((byte) yDivs.length);
        buffer.put((byte) numColors);

        // xDivsOffset, yDivsOffset
        buffer.putInt(0);
        buffer.putInt(0);

        // padding left, right, top, bottom
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(0);

        // colorsOffset
        buffer.putInt(0);

        for (int x : xDivs) {
            buffer.putInt(x);
        }
        for (int y : yDivs) {
            buffer.putInt(y);
        }
        for (int i = 0; i < numColors; i++) {
            buffer.putInt(NO_COLOR);
        }

        byte[] chunk = buffer.array();

        // An empty Rect gives the drawable no padding.
        return new NinePatchDrawable(res, bitmap, chunk, new Rect(), srcName);
    }
}
