/*
 * Mixes a fixed color over every pixel by linear interpolation, color * alpha + pixel * (1 -
 * alpha), either over a packed ARGB array in place or for one pixel, with alpha forced to 255.
 */
package com.melvivik.imgprocess;

/**
 * 正常发色（颜色叠加）
 * 非常有效快速的通过单个图层的正常发色
 * Very efficient and fast method of pass through a single normal blend coloring to an image:
 *
 */

public class ColorNormalBlendFilter implements CompositeFilter {

    float mAlpha = 1f;
    int mR, mG, mB;
    private int tempR;
    private int tempG;
    private int tempB;

    public ColorNormalBlendFilter(int r, int g, int b, float alpha) {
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
                // With color 255, pixel 100 and alpha 0.25 the channel gets 63.75 + 75 = 138.75,
                // cast down to 138; alpha 0 keeps the pixel and alpha 1 gives the fixed color.
                int R = (int) (mR * mAlpha + r * (1.0f - mAlpha));
                int G = (int) (mG * mAlpha + g * (1.0f - mAlpha));
                int B = (int) (mB * mAlpha + b * (1.0f - mAlpha));
                inputs[index] = (0xFF << 24) | (R << 16) | (G << 8) | B;
            }
        }
        return inputs;
    }

    @Override
    public int FilterPixel(int srcPixel, int r, int g, int b) {
        tempR = (int) (mR * mAlpha + r * (1.0f - mAlpha));
        tempG = (int) (mG * mAlpha + g * (1.0f - mAlpha));
        tempB = (int) (mB * mAlpha + b * (1.0f - mAlpha));
        return (0xFF << 24) | ((tempR << 16) | (tempG << 8) | tempB);
    }
}
