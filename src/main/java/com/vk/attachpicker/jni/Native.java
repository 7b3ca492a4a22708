package com.vk.attachpicker.jni;

import android.graphics.Bitmap;

/**
 * Image helpers of the picker's native library, written in Java: blurBitmap (the call screen blurs
 * its video snapshot with it), enhance and applyLut (the photo editor's auto-enhance and filters).
 */
public final class Native {

    private Native() {
    }

    /**
     * Blurs a mutable bitmap in place: one horizontal and one vertical box pass of the given radius.
     */
    public static void blurBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null || radius < 1) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxPass(pixels, tmp, w, h, radius, 1, w);
        boxPass(tmp, pixels, h, w, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Auto-enhance of a mutable bitmap in place: each colour channel is stretched so that its darkest
     * and brightest 0.5% reach black and white; strength (0..1) mixes the result with the original.
     */
    public static void enhance(Bitmap bitmap, float strength) {
        if (bitmap == null || strength <= 0f) {
            return;
        }
        strength = Math.min(1f, strength);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[][] hist = new int[3][256];
        for (int c : pixels) {
            hist[0][(c >> 16) & 0xff]++;
            hist[1][(c >> 8) & 0xff]++;
            hist[2][c & 0xff]++;
        }
        int[][] map = new int[3][256];
        int clip = pixels.length / 200;
        for (int ch = 0; ch < 3; ch++) {
            int lo = 0, hi = 255, sum = 0;
            while (lo < 255 && (sum += hist[ch][lo]) <= clip) lo++;
            sum = 0;
            while (hi > 0 && (sum += hist[ch][hi]) <= clip) hi--;
            for (int v = 0; v < 256; v++) {
                int stretched = hi > lo ? Math.max(0, Math.min(255, (v - lo) * 255 / (hi - lo))) : v;
                map[ch][v] = Math.round(v + (stretched - v) * strength);
            }
        }
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = (c & 0xff000000) | map[0][(c >> 16) & 0xff] << 16 | map[1][(c >> 8) & 0xff] << 8 | map[2][c & 0xff];
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Maps every colour of a mutable bitmap through a colour lookup image: a square one of 8 x 8
     * tiles (blue picks the tile, red and green the cell in it) or a strip of square tiles side by
     * side.
     */
    public static void applyLut(Bitmap bitmap, Bitmap lut) {
        if (bitmap == null || lut == null) {
            return;
        }
        int lw = lut.getWidth();
        int lh = lut.getHeight();
        boolean grid = lw == lh;
        int cell = grid ? lw / 8 : lh;
        int size = grid ? 64 : lw / lh;
        if (cell <= 0 || size <= 1) {
            return;
        }
        int[] table = new int[lw * lh];
        lut.getPixels(table, 0, lw, 0, 0, lw, lh);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = ((c >> 16) & 0xff) * (cell - 1) / 255;
            int g = ((c >> 8) & 0xff) * (cell - 1) / 255;
            int b = (c & 0xff) * (size - 1) / 255;
            int x = grid ? (b % 8) * cell + r : b * cell + r;
            int y = grid ? (b / 8) * cell + g : g;
            pixels[i] = (c & 0xff000000) | (table[y * lw + x] & 0x00ffffff);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    // Averages each line of `len` pixels (step apart) over [i - r, i + r]; lines are `stride` apart.
    private static void boxPass(int[] in, int[] out, int len, int lines, int r, int step, int stride) {
        for (int line = 0; line < lines; line++) {
            int base = line * stride;
            for (int i = 0; i < len; i++) {
                int from = Math.max(0, i - r);
                int to = Math.min(len - 1, i + r);
                int a = 0, red = 0, g = 0, b = 0;
                for (int j = from; j <= to; j++) {
                    int c = in[base + j * step];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                int n = to - from + 1;
                out[base + i * step] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
