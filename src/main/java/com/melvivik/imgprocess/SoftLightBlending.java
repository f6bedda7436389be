/*
 * Soft-light blends a base pixel array with a stored top array of the same layout, channel by
 * channel, and writes opaque results back into the base array.
 */
package com.melvivik.imgprocess;

public class SoftLightBlending implements CompositeFilter {
    /**
     * Read at the same index as the base pixel, so it needs at least w×h entries; it may be the
     * base array itself, since each index's top value is read before that index is overwritten.
     */
    int[] mTop;
    private	int tempR, tempG, tempB;

    public  SoftLightBlending (int[] color) {
        super();
        mTop = color;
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
                int topR = (mTop[index] >> 16) & 0xFF;
                int topG = (mTop[index] >> 8) & 0xFF;
                int topB = mTop[index] & 0xFF;
                r = processChannel(topR, r);
                g = processChannel(topG, g);
                b = processChannel(topB, b);

                inputs[index] = (0xFF000000 | ((r << 16) | (g << 8) | b));
            }
        }

        return inputs;
    }

    /**
     * c1 is the top channel and c2 the base. A top of 255 with base 100 gives 160, a top of 0
     * gives 60, and a top near 127.5 leaves the base almost unchanged.
     */
    int processChannel(int c1, int c2) {
        int c = 0;
        if (c1 > 127.5) {
            c = (int)(c2 + (255 - c2) * ((c1 - 127.5) / (127.5)) * (0.5 - Math.abs(c2 - 127.5) / 255));
        } else {
            c = (int)(c2 - c2 * ((127.5 - c1) / (127.5)) * (0.5 - Math.abs(c2 - 127.5) / 255));
        }
        return c;
    }

    @Override
    public int FilterPixel(int pos, int r, int g, int b) {
        // 滤镜处理逻辑
        int topR = (mTop[pos] >> 16) & 0xFF;
        int topG = (mTop[pos] >> 8) & 0xFF;
        int topB = mTop[pos] & 0xFF;
        tempR = processChannel(topR, r);
        tempG = processChannel(topG, g);
        tempB = processChannel(topB, b);
        return (0xFF000000 | ((tempR << 16) | (tempG << 8) | tempB));
    }
}
