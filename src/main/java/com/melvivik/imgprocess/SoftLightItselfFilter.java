/*
 * Raises contrast by soft-light blending each channel with itself and mixing the result with the
 * original by mAlpha, writing opaque pixels back in place.
 */
package com.melvivik.imgprocess;

public class SoftLightItselfFilter implements CompositeFilter {
    float mAlpha;
    private	int tempR, tempG, tempB;

    public SoftLightItselfFilter(float alpha) {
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
                r = processChannel(r);
                g = processChannel(g);
                b = processChannel(b);

                inputs[index] = (0xFF000000 | ((r << 16) | (g << 8) | b));
            }
        }

        return inputs;
    }

    /**
     * Same soft-light formula as SoftLightBlending.processChannel with c as both layers, then
     * mixed: cnew = alpha·blend + (1 − alpha)·c. With alpha 1, c 200 becomes 206 and c 50 becomes
     * 44, so light channels rise and dark ones fall; alpha 0 returns c unchanged.
     */
    int processChannel(int c) {
        int cnew = 0;
        if (c > 127.5) {
            cnew = (int)(mAlpha * (c + (255 - c) * ((c - 127.5) / (127.5)) * (0.5 - Math.abs(c - 127.5) / 255)) + (c * (1 - mAlpha)));
        } else {
            cnew = (int)(mAlpha * (c - c * ((127.5 - c) / (127.5)) * (0.5 - Math.abs(c - 127.5) / 255)) + (c * (1 - mAlpha)));
        }
        return cnew;
    }

    @Override
    public int FilterPixel(int pos, int r, int g, int b) {
        // 滤镜处理逻辑
        tempR = processChannel(r);
        tempG = processChannel(g);
        tempB = processChannel(b);
        return (0xFF000000 | ((tempR << 16) | (tempG << 8) | tempB));
    }
}
