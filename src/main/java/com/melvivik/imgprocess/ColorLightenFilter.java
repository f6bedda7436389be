package com.melvivik.imgprocess;

/**
 * 颜色亮色
 * The Color Lighten method aids in lightening images.The Color Lighten algorithm compares the top image RGB values to the bottom image RGB values,and selects the top value unless the top value is darker than the bottom.
 * An example of use of this filter would be to lighten an image that is predominantly darker,or more generally use the Color Lighten formula to aid in getting a lighter overall tone.
 *
 */
public class ColorLightenFilter implements CompositeFilter {

    float mAlpha = 1f;
    int mR, mG, mB;
    private int tempR;
    private int tempG;
    private int tempB;

    public ColorLightenFilter(int r, int g, int b, float alpha) {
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
                // The pixel channel is the bottom layer and the constant colour is the top.
                int R = lightenChannel(r, mR);
                int G = lightenChannel(g, mG);
                int B = lightenChannel(b, mB);
                inputs[index] = (0xFF << 24) | (R << 16) | (G << 8) | B;
            }
        }
        return inputs;
    }


    /**
     * This is the lighter of the two values mixed back with the bottom. Bottom 100, top 180 and
     * alpha 0.5 give 180*0.5 + 100*0.5 = 140. Alpha 0 returns the bottom unchanged. With alpha in
     * 0..1 the result stays between bottom and the maximum.
     */
    int lightenChannel(int bottom, int top) {
        int v;
        v = Math.max(bottom, top);
        v = (int) (v * mAlpha + bottom * (1.0f - mAlpha));
        return v;
    }

    @Override
    public int FilterPixel(int srcPixel, int r, int g, int b) {
        tempR = lightenChannel(r, mR);
        tempG = lightenChannel(g, mG);
        tempB = lightenChannel(b, mB);
        return (0xFF << 24) | ((tempR << 16) | (tempG << 8) | tempB);
    }
}
