/*
 * Scales every RGB channel by one factor through Filter.ScaleChannel, rewriting a packed ARGB
 * array in place or filtering one pixel, with alpha forced to 255.
 */
package com.melvivik.imgprocess;

/**
 *  对比度调整 contrast adjustment
 */
public class ContrastFilter implements CompositeFilter {


    /**
     * Factor passed unchanged to Filter.ScaleChannel for all three channels; the only constructor
     * always replaces the 0 default.
     */
    float mValue = 0.0f;
    private int tempR;
    private int tempG;
    private int tempB;
    /*
        @param contrast >0
    */
    public ContrastFilter(float value) {
        this.mValue = value;
    }

    @Override
    public int[] Filter(int[] inputs, int width, int height) {

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index into an array that must hold at least width * height pixels.
                int index = y * width + x;
                int r = (inputs[index] >> 16) & 0xff;
                int g = (inputs[index] >> 8) & 0xff;
                int b = inputs[index] & 0xff;
                int R = Filter.ScaleChannel(r, mValue);
                int G = Filter.ScaleChannel(g, mValue);
                int B = Filter.ScaleChannel(b, mValue);
                inputs[index] = (0xFF << 24) | (R << 16) | (G << 8) | B;
            }
        }
        return inputs;
    }

    @Override
    public int FilterPixel(int srcPixel, int r, int g, int b) {
        tempR = Filter.ScaleChannel(r, mValue);
        tempG = Filter.ScaleChannel(g, mValue);
        tempB = Filter.ScaleChannel(b, mValue);
        return (0xFF << 24) | ((tempR << 16) | (tempG << 8) | tempB);
    }
}
