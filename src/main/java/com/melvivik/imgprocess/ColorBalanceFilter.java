/*
 * Shifts red, green and blue by separate amounts through Filter.ShiftChannel, rewriting a packed
 * ARGB array in place or filtering one pixel, with alpha forced to 255.
 */
package com.melvivik.imgprocess;

/**
 * 颜色平衡
 *
 */
public class ColorBalanceFilter implements CompositeFilter {

    /**
     * Holds the red, green and blue shifts at indices 0, 1 and 2, so it needs at least three
     * elements; the constructor stores the caller's array reference, so later changes to that
     * array change the filter.
     */
    int[] mValues;

    private int tempR;
    private int tempG;
    private int tempB;

    public ColorBalanceFilter(int[] values) {
        this.mValues = values;
    }

    @Override
    public int[] Filter(int[] inputs, int width, int height) {


        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int r = (inputs[index] >> 16) & 0xff;
                int g = (inputs[index] >> 8) & 0xff;
                int b = inputs[index] & 0xff;
                int R = Filter.ShiftChannel(r, mValues[0]);
                int G = Filter.ShiftChannel(g, mValues[1]);
                int B = Filter.ShiftChannel(b, mValues[2]);
                inputs[index] = (0xFF << 24) | (R << 16) | (G << 8) | B;
            }
        }
        return inputs;
    }

    @Override
    public int FilterPixel(int srcPixel, int r, int g, int b) {
        tempR = Filter.ShiftChannel(r, mValues[0]);
        tempG = Filter.ShiftChannel(g, mValues[1]);
        tempB = Filter.ShiftChannel(b, mValues[2]);
        return (0xFF << 24) | ((tempR << 16) | (tempG << 8) | tempB);
    }
}
