/*
 * Produces a blurred, translucent Drawable from a Bitmap. blur copies the pixels into an int array
 * and passes them back and forth between two buffers. Every boxBlur and gaussBlur call filters
 * along rows and writes its result transposed, so the next call, with width and height swapped,
 * filters the original columns and restores the orientation.
 */
package com.selbefen.go_play.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BlurUtils {

    private static float blurRadiusX = 5;
    private static float blurRadiusY = 5;
    private static int blurPasses = 5;

    public static Drawable blur(Bitmap bitmap, Context context) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[] inPixels = new int[width * height];
        int[] outPixels = new int[width * height];

        Bitmap destBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.getPixels(inPixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < blurPasses; i++) {
            boxBlur(inPixels, outPixels, width, height, blurRadiusX);
            boxBlur(outPixels, inPixels, height, width, blurRadiusY);
        }

        // smooth the fractional part of the radius
        gaussBlur(inPixels, outPixels, width, height, blurRadiusX);
        // With both radii at 5 the fractional weight is 0, so this pair only transposes twice and
        // leaves the pixel values unchanged.
        gaussBlur(outPixels, inPixels, height, width, blurRadiusY);

        destBitmap.setPixels(inPixels, 0, width, 0, 0, width, height);
        Drawable drawable = new BitmapDrawable(context.getResources(), destBitmap);
        drawable.setAlpha(70);
        return drawable;
    }

    /**
     * Averages each row over 2*r+1 pixels, with the fraction of radius dropped. It keeps a running
     * sum per channel, so each output pixel costs one add and one subtract.
     */
    public static void boxBlur(int[] inPixels, int[] outPixels, int width, int height, float radius) {

        int widthMinus1 = width - 1;
        int r = (int) radius;
        // With r = 5 the window is 11 and divide holds 2816 entries, enough for any channel sum up
        // to 255*11 = 2805; divide[sum] is the integer average.
        int tableSize = 2 * r + 1;
        int[] divide = new int[256 * tableSize];

        for (int i = 0; i < (256 * tableSize); i++) {
            divide[i] = i / tableSize;
        }

        int inIndex = 0;

        for (int y = 0; y < height; y++) {

            // Row y is written as column y: outIndex starts at y and steps by height, which is the
            // row length of the transposed image.
            int outIndex = y;
            int ta = 0, tr = 0, tg = 0, tb = 0;

            for (int i = -r; i <= r; i++) {

                int rgb = inPixels[inIndex + clamp(i, 0, width - 1)];
                ta += (rgb >> 24) & 0xff;
                tr += (rgb >> 16) & 0xff;
                tg += (rgb >> 8) & 0xff;
                tb += rgb & 0xff;
            }

            for (int x = 0; x < width; x++) {
                outPixels[outIndex] = (divide[ta] << 24) | (divide[tr] << 16) | (divide[tg] << 8) | divide[tb];

                // Slides the window to x+1: the pixel at x+r+1 enters and the one at x-r leaves.
                // Both are clamped to the row ends, so edge pixels repeat rather than reading into
                // the next row.
                int i1 = x + r + 1;

                if (i1 > widthMinus1) {
                    i1 = widthMinus1;
                }

                int i2 = x - r;

                if (i2 < 0) {
                    i2 = 0;
                }

                int rgb1 = inPixels[inIndex + i1];
                int rgb2 = inPixels[inIndex + i2];
                ta += ((rgb1 >> 24) & 0xff) - ((rgb2 >> 24) & 0xff);
                tr += ((rgb1 & 0xff0000) - (rgb2 & 0xff0000)) >> 16;
                tg += ((rgb1 & 0xff00) - (rgb2 & 0xff00)) >> 8;
                tb += (rgb1 & 0xff) - (rgb2 & 0xff);

                outIndex += height;
            }

            inIndex += width;
        }
    }

    public static void gaussBlur(int[] inPixels, int[] outPixels, int width, int height, float radius) {

        float weight = radius - (int) radius;
        // Interior pixels become w1*(centre + weight*(left+right)), and the first and last pixel
        // of each row are copied. w1 makes the weights sum to one: weight 0.5 gives w1 0.5, so
        // neighbours 100 and 200 around a centre of 50 yield 0.5*(50+150) = 100.
        float w1 = (1.0f / (1.0f + (2.0f * weight)));

        int inIndex = 0;

        for (int y = 0; y < height; y++) {

            int outIndex = y;
            outPixels[outIndex] = inPixels[inIndex];
            outIndex += height;

            for (int x = 1; x < width - 1; x++) {

                int[] rgb = new int[3];

                int i = inIndex + x;
                rgb[0] = inPixels[i - 1];
                rgb[1] = inPixels[i];
                rgb[2] = inPixels[i + 1];

                int ta = (int) (w1 * ((int) ((((rgb[0] >> 24) & 0xff) + ((rgb[2] >> 24) & 0xff)) * weight) + ((rgb[1] >> 24) & 0xff)));
                int tr = (int) (w1 * ((int) ((((rgb[0] >> 16) & 0xff) + ((rgb[2] >> 16) & 0xff)) * weight) + ((rgb[1] >> 16) & 0xff)));
                int tg = (int) (w1 * ((int) ((((rgb[0] >> 8) & 0xff) + ((rgb[2] >> 8) & 0xff)) * weight) + ((rgb[1] >> 8) & 0xff)));
                int tb = (int) (w1 * ((int) ((((rgb[0]) & 0xff) + ((rgb[2]) & 0xff)) * weight) + ((rgb[1]) & 0xff)));

                outPixels[outIndex] = (ta << 24) | (tr << 16) | (tg << 8) | tb;

                outIndex += height;
            }

            outPixels[outIndex] = inPixels[inIndex + width - 1];

            inIndex += width;
        }
    }

    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        } else if (value > max) {
            return max;
        }
        return value;
    }


}
