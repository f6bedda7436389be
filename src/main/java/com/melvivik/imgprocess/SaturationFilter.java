/*
 * Scales each pixel's HSV saturation by mValue + 1, clamps it to 0..1 and converts back to an
 * opaque RGB colour; Filter rewrites a whole w×h array in place and FilterPixel does the same for
 * one pixel.
 */
package com.melvivik.imgprocess;

// For h, s, v space, rgb only for temporary
public class SaturationFilter implements CompositeFilter {

    float mValue;
    private	int tempR, tempG, tempB;

    /**
     * Saturation change filter
     * @param value between -1.0 ~ 1.0
     */
    public  SaturationFilter (float value) {
        super();
        mValue = value;
    }

    @Override
    public int[] Filter(int[] inputs, int w, int h) {

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int index = y * w + x;

                int r = (inputs[index] >> 16) & 0xFF;
                int g = (inputs[index] >> 8) & 0xFF;
                int b = inputs[index] & 0xFF;

                Filter.RGBf rgb = new Filter.RGBf(r, g, b);
                Filter.HSV hsv = new Filter.HSV();
                Filter.RGBtoHSV(rgb, hsv);

                // With mValue 0.2 a saturation of 0.5 becomes 0.6; mValue -1 drives it to 0,
                // giving grey, and results above 1 are cut by the clamp below.
                hsv.S *= mValue + 1f;

                // 边界范围
                if (hsv.S > 1f) {
                    hsv.S = 1f;
                } else if (hsv.S < 0f) {
                    hsv.S = 0f;
                }

                Filter.HSVtoRGB(rgb, hsv);

                // The cast truncates, so a channel of 0.999 gives 254, not 255.
                r = (int)(rgb.R * 255);
                g = (int)(rgb.G * 255);
                b = (int)(rgb.B * 255);

                // Alpha is always set to 0xFF, so source transparency is lost; the input array
                // itself is changed and returned.
                inputs[index] = (0xFF000000 | ((r << 16) | (g << 8) | b));

            }
        }

        return inputs;
    }

    @Override
    public int FilterPixel(int pos, int r, int g, int b) {
        Filter.RGBf rgb = new Filter.RGBf(r, g, b);
        Filter.HSV hsv = new Filter.HSV();
        Filter.RGBtoHSV(rgb, hsv);

        hsv.S *= mValue + 1f;

        // 边界范围
        if (hsv.S > 1f) {
            hsv.S = 1f;
        } else if (hsv.S < 0f) {
            hsv.S = 0f;
        }

        Filter.HSVtoRGB(rgb, hsv);

        tempR = (int)(rgb.R * 255);
        tempG = (int)(rgb.G * 255);
        tempB = (int)(rgb.B * 255);

        return (0xFF000000 | ((tempR << 16) | (tempG << 8) | tempB));
    }
}
