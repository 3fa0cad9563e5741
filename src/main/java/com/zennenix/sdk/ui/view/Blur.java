package com.zennenix.sdk.ui.view;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Box blur of a bitmap, one horizontal and one vertical pass over the pixels.
 */
public class Blur {
    private Blur() {
    }

    /**
     * Returns a blurred ARGB_8888 copy of the bitmap; each pixel becomes the mean of the
     * (2 * radius + 1) pixels around it in its row, then in its column, edges repeated. Returns null
     * for a radius below 1.
     */
    public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
        if (radius < 1) {
            return null;
        }
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] pass = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurPass(pixels, pass, w, h, radius, true);
        blurPass(pass, pixels, w, h, radius, false);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void blurPass(int[] in, int[] out, int w, int h, int radius, boolean rows) {
        int lines = rows ? h : w;
        int length = rows ? w : h;
        int div = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = in[index(line, clamp(k, length), w, rows)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, w, rows)] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                // Slide the window one pixel: drop the leftmost, add the next.
                int pOut = in[index(line, clamp(i - radius, length), w, rows)];
                int pIn = in[index(line, clamp(i + radius + 1, length), w, rows)];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int w, boolean rows) {
        return rows ? line * w + i : i * w + line;
    }
}
