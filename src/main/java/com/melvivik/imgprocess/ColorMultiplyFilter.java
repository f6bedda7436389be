/*
 * Multiplies each pixel channel by a fixed color and mixes the product with the original by alpha,
 * either over a packed ARGB array in place or for one pixel, with alpha forced to 255.
 */
package com.melvivik.imgprocess;

/**
 * 颜色增值
 * Color Multiply
 *
 */
public class ColorMultiplyFilter implements CompositeFilter {

    float mAlpha = 1f;
    int mR, mG, mB;
    private int tempR;
    private int tempG;
    private int tempB;

    public ColorMultiplyFilter(int r, int g, int b, float alpha) {
        mAlpha = alpha;
        mR = r;
        mG = g;
        mB = b;
    }


    @Override
    public int[] Filter(int[] inputs, int width, int height) {

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int r = (inputs[index] >> 16) & 0xff;
                int g = (inputs[index] >> 8) & 0xff;
                int b = inputs[index] & 0xff;
                // The pixel is passed as bottom, so the (1 - alpha) share keeps the pixel value.
                int R = multiply(r, mR, mAlpha);
                int G = multiply(g, mG, mAlpha);
                int B = multiply(b, mB, mAlpha);
                inputs[index] = (0xFF << 24) | (R << 16) | (G << 8) | B;
            }
        }
        return inputs;
    }

    @Override
    public int FilterPixel(int srcPixel, int r, int g, int b) {
        tempR = multiply(r, mR, mAlpha);
        tempG = multiply(g, mG, mAlpha);
        tempB = multiply(b, mB, mAlpha);
        return (0xFF << 24) | ((tempR << 16) | (tempG << 8) | tempB);
    }

    /**
     * Computes bottom * (1 - alpha) + bottom * top * alpha / 255; with bottom 200, top 128 and
     * alpha 0.5 that is 100 + 50.2 = 150.2, cast down to 150. A top of 255 with alpha 1 leaves the
     * channel unchanged.
     */
    int multiply(int bottom, int top, float alpha) {
        return (int) (bottom * (1.0f - alpha) + (((float) bottom * (float) top * alpha) / 255.0f));
    }
}
