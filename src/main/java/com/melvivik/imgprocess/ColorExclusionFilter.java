/*
 * Blends a fixed color into every pixel through Filter.Exclusion, passing the fixed channel first,
 * the pixel channel second and the strength third, either over a packed ARGB array in place or one
 * pixel at a time, with alpha forced to 255.
 */
package com.melvivik.imgprocess;

/**
 * 颜色排除
 * Color Exclusion filter.
 *
 */
public class ColorExclusionFilter implements CompositeFilter {

    /**
     * Strength handed to Filter.Exclusion for every channel; the constructor always replaces the
     * default of 1.
     */
    float mAlpha = 1f;
    int mR, mG, mB;
    private int tempR;
    private int tempG;
    private int tempB;

    public ColorExclusionFilter(int r, int g, int b, float alpha) {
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
                int R = Filter.Exclusion(mR, r, mAlpha);
                int G = Filter.Exclusion(mG, g, mAlpha);
                int B = Filter.Exclusion(mB, b, mAlpha);
                inputs[index] = (0xFF << 24) | (R << 16) | (G << 8) | B;
            }
        }
        return inputs;
    }

    @Override
    public int FilterPixel(int srcPixel, int r, int g, int b) {
        tempR = Filter.Exclusion(mR, r, mAlpha);
        tempG = Filter.Exclusion(mG, g, mAlpha);
        tempB = Filter.Exclusion(mB, b, mAlpha);
        return (0xFF << 24) | ((tempR << 16) | (tempG << 8) | tempB);
    }
}
