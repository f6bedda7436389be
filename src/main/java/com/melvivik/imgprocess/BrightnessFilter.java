/*
 * Shifts every RGB channel by one fixed amount through Filter.ShiftChannel, either across a packed
 * ARGB array in place or for a single pixel, and forces alpha to 255.
 */
package com.melvivik.imgprocess;

/**
 * 亮度调整 brightness adjustment
 *
 */
public class BrightnessFilter implements CompositeFilter {


    /*
        @param brightness如果<0，图片最终将变得比原来暗。 if brightness<0 the final image will be darker than the original image.
    */
    int mValue = 0;
    /**
     * Channel results of the last FilterPixel call.
     */
    private int tempR;
    private int tempG;
    private int tempB;

    public BrightnessFilter(int value) {
        this.mValue = value;
    }

    @Override
    public int[] Filter(int[] inputs, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index; inputs must hold at least width * height pixels and is
                // rewritten in place and returned.
                int index = y * width + x;
                int r = (inputs[index] >> 16) & 0xff;
                int g = (inputs[index] >> 8) & 0xff;
                int b = inputs[index] & 0xff;
                int R = Filter.ShiftChannel(r, mValue);
                int G = Filter.ShiftChannel(g, mValue);
                int B = Filter.ShiftChannel(b, mValue);
                inputs[index] = (0xFF << 24) | (R << 16) | (G << 8) | B;
            }
        }
        return inputs;
    }

    @Override
    public int FilterPixel(int srcPixel, int r, int g, int b) {
        tempR = Filter.ShiftChannel(r, mValue);
        tempG = Filter.ShiftChannel(g, mValue);
        tempB = Filter.ShiftChannel(b, mValue);
        return (0xFF << 24) | ((tempR << 16) | (tempG << 8) | tempB);
    }
}
