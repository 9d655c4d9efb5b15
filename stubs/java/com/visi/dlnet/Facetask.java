// Stand-in for the native face detector (a model, not rebuilt): it finds the "face" as the
// bounding box of the bright pixels of the frame's luma plane and derives pose and eyes from it.
package com.visi.dlnet;

import android.content.Context;

public class Facetask {

    public static void init(Context context) {
    }

    public static void release() {
    }

    /**
     * Fills result[0], [1], [4], [5] (left, top, right, bottom), [10] pitch, [11] yaw, [12] roll,
     * [13], [14] the eyes' closedness, and returns 200; -1 when there is no face.
     */
    public static int detect(byte[] nv21, int width, int height, boolean front, float[] result) {
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((nv21[y * width + x] & 0xff) >= 128) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return -1;
        }
        result[0] = left;
        result[1] = top;
        result[4] = right;
        result[5] = bottom;
        float half = height / 2f;
        result[10] = ((top + bottom) / 2f - half) / half * 30;
        result[11] = ((left + right) / 2f - width / 2f) / (width / 2f) * 30;
        result[12] = 0;
        int middle = (left + right) / 2;
        result[13] = darkShare(nv21, width, left, middle, top, bottom);
        result[14] = darkShare(nv21, width, middle + 1, right, top, bottom);
        return 200;
    }

    private static float darkShare(byte[] nv21, int width, int left, int right, int top, int bottom) {
        int dark = 0, all = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                all++;
                if ((nv21[y * width + x] & 0xff) < 64) {
                    dark++;
                }
            }
        }
        return all == 0 ? 0 : dark / (float) all;
    }
}
