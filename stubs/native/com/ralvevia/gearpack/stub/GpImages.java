// Stand-in for the image utilities of the native gearpack library (not in the repository): its
// embedded splash and logo, nine-patch stretching and bilinear resizing.
package com.ralvevia.gearpack.stub;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

@DoNotInstrument
final class GpImages {
    private GpImages() {
    }

    /** A w x h PNG of one colour (0xAARRGGBB). */
    static byte[] png(int w, int h, int argb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(argb >> 16);
                    raw.write(argb >> 8);
                    raw.write(argb);
                    raw.write(argb >>> 24);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                raw.writeTo(d);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(out);
            s.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream hs = new DataOutputStream(header);
            hs.writeInt(w);
            hs.writeInt(h);
            hs.write(new byte[] {8, 6, 0, 0, 0});
            chunk(s, "IHDR", header.toByteArray());
            chunk(s, "IDAT", z.toByteArray());
            chunk(s, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream s, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        s.writeInt(data.length);
        s.writeBytes(type);
        s.write(data);
        s.writeInt((int) crc.getValue());
    }

    /**
     * Stretches 4-byte pixels from w x h to nw x nh, keeping the corners: a third of the source on
     * each side (at most half the target) is copied as it is, the middle is stretched.
     */
    static byte[] ninePatch(byte[] src, int w, int h, int nw, int nh) {
        if (src == null || w <= 0 || h <= 0 || nw <= 0 || nh <= 0 || src.length < w * h * 4) {
            return null;
        }
        byte[] out = new byte[nw * nh * 4];
        for (int y = 0; y < nh; y++) {
            int sy = source(y, h, nh);
            for (int x = 0; x < nw; x++) {
                System.arraycopy(src, (sy * w + source(x, w, nw)) * 4, out, (y * nw + x) * 4, 4);
            }
        }
        return out;
    }

    private static int source(int t, int size, int target) {
        int cap = Math.min(size / 3, target / 2);
        if (t < cap) {
            return t;
        }
        if (t >= target - cap) {
            return size - (target - t);
        }
        int middle = target - 2 * cap;
        return Math.min(size - cap - 1, cap + (int) ((long) (t - cap) * (size - 2 * cap) / Math.max(1, middle)));
    }

    /** Bilinear resize of RGBA pixels from w x h to nw x nh, written as ARGB_4444 (2 bytes a pixel, little-endian). */
    static byte[] resizeTo4444(byte[] src, int w, int h, int nw, int nh) {
        if (src == null || w <= 0 || h <= 0 || nw <= 0 || nh <= 0 || src.length < w * h * 4) {
            return null;
        }
        byte[] out = new byte[nw * nh * 2];
        for (int y = 0; y < nh; y++) {
            float fy = Math.max(0, (y + 0.5f) * h / nh - 0.5f);
            int y0 = Math.min((int) fy, h - 1);
            int y1 = Math.min(y0 + 1, h - 1);
            float dy = fy - y0;
            for (int x = 0; x < nw; x++) {
                float fx = Math.max(0, (x + 0.5f) * w / nw - 0.5f);
                int x0 = Math.min((int) fx, w - 1);
                int x1 = Math.min(x0 + 1, w - 1);
                float dx = fx - x0;
                int[] c = new int[4];
                for (int k = 0; k < 4; k++) {
                    float top = (src[(y0 * w + x0) * 4 + k] & 0xff) * (1 - dx) + (src[(y0 * w + x1) * 4 + k] & 0xff) * dx;
                    float bottom = (src[(y1 * w + x0) * 4 + k] & 0xff) * (1 - dx) + (src[(y1 * w + x1) * 4 + k] & 0xff) * dx;
                    c[k] = Math.round(top * (1 - dy) + bottom * dy) >> 4;
                }
                // R in the top nibble, then G, B and A
                out[(y * nw + x) * 2] = (byte) ((c[2] << 4) | c[3]);
                out[(y * nw + x) * 2 + 1] = (byte) ((c[0] << 4) | c[1]);
            }
        }
        return out;
    }
}
