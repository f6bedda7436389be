/*
 * Replaces each pixel's hue and saturation with fixed values by converting to HSV and back through
 * Filter's helpers, overwriting only H and S, then mixes the result with the original pixel by
 * alpha. Filter rewrites a packed ARGB array in place and FilterPixel handles one pixel; both
 * force alpha to 255.
 */
package com.melvivik.imgprocess;

/**
 * 彩色化
 * Colorize. Colorizes a layer in hue and saturation,but leaves luminosity intact.
 *
 */
public class ColorizeFilter implements CompositeFilter {

    float mAlpha = 1.0f;
    int mHue;
    float mSa;
    private int tempR;
    private int tempG;
    private int tempB;

    public ColorizeFilter(float alpha, int h, float s) {
        mAlpha = alpha;
        mHue = h;
        mSa = s;
    }


    @Override
    public int[] Filter(int[] inputs, int width, int height) {

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int r = (inputs[index] >> 16) & 0xff;
                int g = (inputs[index] >> 8) & 0xff;
                int b = inputs[index] & 0xff;
                // A fresh RGBf and HSV pair is built for each pixel; HSVtoRGB writes back into
                // rgb, whose components are then multiplied by 255, so they are treated as 0-1
                // fractions.
                Filter.RGBf rgb = new Filter.RGBf(r, g, b);
                Filter.HSV hsv = new Filter.HSV();
                Filter.RGBtoHSV(rgb, hsv);
                hsv.S = mSa;
                hsv.H = mHue;
                Filter.HSVtoRGB(rgb, hsv);
                // Alpha 1 gives the recolored pixel and alpha 0 the original.
                int R = (int) (255 * rgb.R * mAlpha + r * (1 - mAlpha));
                int G = (int) (255 * rgb.G * mAlpha + g * (1 - mAlpha));
                int B = (int) (255 * rgb.B * mAlpha + b * (1 - mAlpha));
                inputs[index] = (0xFF << 24) | (R << 16) | (G << 8) | B;
            }
        }
        return inputs;
    }

    @Override
    public int FilterPixel(int srcPixel, int r, int g, int b) {
        Filter.RGBf rgb = new Filter.RGBf(r, g, b);
        Filter.HSV hsv = new Filter.HSV();
        Filter.RGBtoHSV(rgb, hsv);
        hsv.S = mSa;
        hsv.H = mHue;
        Filter.HSVtoRGB(rgb, hsv);
        tempR = (int) (255 * rgb.R * mAlpha + r * (1 - mAlpha));
        tempG = (int) (255 * rgb.G * mAlpha + g * (1 - mAlpha));
        tempB = (int) (255 * rgb.B * mAlpha + b * (1 - mAlpha));

        return (0xFF << 24) | ((tempR << 16) | (tempG << 8) | tempB);
    }
}
