/*
 * Combines every pixel with one fixed colour (mR, mG, mB) through Filter.Exclusion at strength
 * mAlpha, channel by channel, and stores opaque results back into the input array.
 */
package com.melvivik.imgprocess;

public class SolidColorExclusionFilter implements CompositeFilter {
    /**
     * The fixed colour goes in as the first Exclusion argument and the pixel channel as the
     * second; Filter and FilterPixel use the same order.
     */
    int mR, mG, mB;
    float mAlpha;
    private	int tempR, tempG, tempB;

    public SolidColorExclusionFilter(float alpha, int r, int g, int b) {
        super();
        mAlpha = alpha;
        mR = r;
        mG = g;
        mB = b;
    }

    @Override
    public int[] Filter(int[] inputs, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int index = y * w + x;

                int r = (inputs[index] >> 16) & 0xFF;
                int g = (inputs[index] >> 8) & 0xFF;
                int b = inputs[index] & 0xFF;

                r = Filter.Exclusion(mR, r, mAlpha);
                g = Filter.Exclusion(mG, g, mAlpha);
                b = Filter.Exclusion(mB, b, mAlpha);

                inputs[index] = (0xFF000000 | ((r << 16) | (g << 8) | b));
            }
        }

        return inputs;
    }

    @Override
    public int FilterPixel(int pos, int r, int g, int b) {
        // 滤镜处理逻辑
        tempR = Filter.Exclusion(mR, r, mAlpha);
        tempG = Filter.Exclusion(mG, g, mAlpha);
        tempB = Filter.Exclusion(mB, b, mAlpha);
        return (0xFF000000 | ((tempR << 16) | (tempG << 8) | tempB));
    }
}
