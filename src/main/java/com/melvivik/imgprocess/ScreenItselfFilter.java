/*
 * Brightens an image by screen-blending each RGB channel with itself and mixing that with the
 * original by mAlpha; the result is written back as an opaque pixel.
 */
package com.melvivik.imgprocess;

public class ScreenItselfFilter implements CompositeFilter {
    float mAlpha;
    private	int tempR, tempG, tempB;

    /**
     * 和自己Screen混合
     * @param alpha between 0 ~ 1
     */
    public ScreenItselfFilter(float alpha) {
        super();
        mAlpha = alpha;
    }

    @Override
    public int[] Filter(int[] inputs, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int index = y * w + x;

                int r = (inputs[index] >> 16) & 0xFF;
                int g = (inputs[index] >> 8) & 0xFF;
                int b = inputs[index] & 0xFF;

                // 滤镜处理逻辑
                r = screenChannel(r);
                g = screenChannel(g);
                b = screenChannel(b);

                inputs[index] = (0xFF000000 | ((r << 16) | (g << 8) | b));
            }
        }

        return inputs;
    }

    int screenChannel(int input) {
        // Screen of c with itself is 2c − c²/255, blended linearly with c by mAlpha. For c 100 and
        // alpha 1 this gives 160; with alpha 0.5 it gives 130. For alpha in 0..1 results stay in
        // 0..255.
        return (int)(input * (1 - mAlpha) + mAlpha * (input + input - input * input / 255f));
    }

    @Override
    public int FilterPixel(int pos, int r, int g, int b) {
        // 滤镜处理逻辑
        tempR = screenChannel(r);
        tempG = screenChannel(g);
        tempB = screenChannel(b);
        return (0xFF000000 | ((tempR << 16) | (tempG << 8) | tempB));
    }
}
