/*
 * Applies a soft light blend with a fixed color as the top layer over each pixel channel and mixes
 * the result with the original by alpha, either across a packed ARGB array in place or for one
 * pixel, with alpha forced to 255. Unlike the other blend filters, the constructor takes alpha
 * first, then r, g and b.
 */
package com.melvivik.imgprocess;

/**
 * 颜色软光
 * Color Softlight blending mode compares the top image RGB values to the bottom image RGB values and can aide in warmer or darker results,also can be used for soft tanning.
 *
 */
public class ColorSoftLightFilter implements CompositeFilter {

    float mAlpha = 1f;
    int mR, mG, mB;
    private int tempR;
    private int tempG;
    private int tempB;

    public ColorSoftLightFilter(float alpha, int r, int g, int b) {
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
                int R = processChannel(mR, r);
                int G = processChannel(mG, g);
                int B = processChannel(mB, b);
                inputs[index] = (0xFF << 24) | (R << 16) | (G << 8) | B;
            }
        }
        return inputs;
    }

    int processChannel(int v1, int v2) {
        int v;
        // A color channel above 127.5 pushes the pixel toward 255 and one at or below it pulls the
        // pixel toward 0. The push is largest for mid-gray pixels, since 0.5 - |v2 - 127.5| / 255
        // falls toward 0 at 0 and 255. With v1 = 255, v2 = 128 and alpha 1 the result is 128 + 127
        // * 1 * 0.498 = 191.25, cast to 191.
        if (v1 > 127.5)
            v = (int) (mAlpha * (v2 + (255 - v2) * ((v1 - 127.5) / 127.5) * (0.5 - Math.abs(v2 - 127.5) / 255.00)) + (1 - mAlpha) * v2);
        else
            v = (int) (mAlpha * (v2 - v2 * ((127.5 - v1) / 127.5) * (0.5 - Math.abs(v2 - 127.5) / 255.00)) + (1 - mAlpha) * v2);
        return v;
    }

    @Override
    public int FilterPixel(int srcPixel, int r, int g, int b) {
        tempR = processChannel(mR, r);
        tempG = processChannel(mG, g);
        tempB = processChannel(mB, b);

        return (0xFF << 24) | ((tempR << 16) | (tempG << 8) | tempB);
    }
}
