/*
 * Shifts pixel colours according to which of nine colour groups they belong to. For each pixel,
 * select gives a weight for each group from its HSV hue (six hue groups) or value (whites, blacks,
 * neutrals), and the matching three-element amount arrays are summed by weight. The negated sums
 * then adjust the red, green and blue channels through Filter.AdjustChannel. Filter does this in
 * place over a w×h array; FilterPixel does it for one pixel.
 */
package com.melvivik.imgprocess;

import java.util.ArrayList;

// 选择color,修改特定颜色
public class SelectiveColorFilter implements CompositeFilter {
    /**
     * These indices are both the type codes select understands and the positions in mAmounts, so
     * their order must match the constructor's argument order.
     */
    public static final int RED = 0;
    public static final int GREEN = 1;
    public static final int BLUE = 2;
    public static final int YELLOW = 3;
    public static final int CYANS = 4;
    public static final int MAGENTA = 5;
    public static final int WHITES = 6;
    public static final int BLACKS = 7;
    public static final int NEUTRALS = 8;

    public Filter.RGB[] COLOR_INDEX = {
            new Filter.RGB(255, 0, 0),
            new Filter.RGB(0, 255, 0),
            new Filter.RGB(0, 0, 255),
            new Filter.RGB(255, 255, 0),
            new Filter.RGB(0, 255, 255),
            new Filter.RGB(255, 0, 255),
            new Filter.RGB(255, 255, 255),
            new Filter.RGB(0, 0, 0),
            new Filter.RGB(128, 128, 128),
    };

    /**
     * Nine arrays in constructor order; indices 0, 1 and 2 of each are read, so every array needs
     * at least three entries, and an array is read only when its group's weight is nonzero.
     */
    ArrayList<float[]> mAmounts;
    private	int tempR, tempG, tempB;

    public SelectiveColorFilter(float[] amountsRed,
                                float[] amountsGreen,
                                float[] amountsBlue,
                                float[] amountsYellow,
                                float[] amountsCyans,
                                float[] amountsMagenta,
                                float[] amountsWhite,
                                float[] amountsBlack,
                                float[] amountsNeutral) {
        mAmounts = new ArrayList<float[]>();
        mAmounts.add(amountsRed);
        mAmounts.add(amountsGreen);
        mAmounts.add(amountsBlue);
        mAmounts.add(amountsYellow);
        mAmounts.add(amountsCyans);
        mAmounts.add(amountsMagenta);
        mAmounts.add(amountsWhite);
        mAmounts.add(amountsBlack);
        mAmounts.add(amountsNeutral);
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
                float[] amount = new float[3];
                for (int i = 0; i < 9; i++) {
                    float factor = select(i, r, g, b);
                    if (factor != 0) {
                        amount[0] += mAmounts.get(i)[0] * factor;
                        amount[1] += mAmounts.get(i)[1] * factor;
                        amount[2] += mAmounts.get(i)[2] * factor;
                    }
                }

                // The summed amount is negated before it reaches AdjustChannel, and the channel is
                // scaled to 0..1 and back to 0..255 around the call.
                r = (int)(255f * Filter.AdjustChannel(r / 255f, -amount[0]));
                g = (int)(255f * Filter.AdjustChannel(g / 255f, -amount[1]));
                b = (int)(255f * Filter.AdjustChannel(b / 255f, -amount[2]));

                inputs[index] = (0xFF000000 | ((r << 16) | (g << 8) | b));
            }
        }

        return inputs;
    }

    /**
     * Returns the weight in 0..1 of colour group type for this pixel, or 0 when the pixel is
     * outside the group; the HSV conversion is redone on every call, nine times per pixel.
     */
    private float select(int type, int r, int g, int b) {
        Filter.HSV hsv = new Filter.HSV();
        Filter.RGBtoHSV(new Filter.RGBf(r, g, b), hsv);

        float factor = 0f;
        switch (type) {
            case RED:// red
                // Weight falls from 1 at H 0 to 0 at H 45, and rises from 0 at H 315 towards 1 at
                // H 360. For example, H 30 gives 0.333.
                if (hsv.H <= 45) {
                    factor = 1 - hsv.H / 45f;

                } else if (hsv.H >= 315) {
                    factor = (hsv.H - 315) / 45f;
                }
                break;

            case GREEN:// green (75~165)
                if (hsv.H >= 75 && hsv.H <= 165) {
                    float ds = hsv.H - 120;
                    // Weight is 1 at the centre and falls to 0 45 degrees away. For example, H 100
                    // gives 0.556, and the green centre H 120 gives 1.
                    factor = 1 - Math.abs(ds) / 45f;
                }
                break;

            case BLUE:// blue (195~285)
                // Weight is 1 at the blue centre H 240 and falls to 0 45 degrees away; H 270 gives
                // 0.333.
                if (hsv.H >= 195 && hsv.H <= 285) {
                    float ds = hsv.H - 240;
                    factor = 1 - Math.abs(ds) / 45f;
                }
                break;

            case YELLOW:// yellow
                // Centred at H 60; H 30 gives 0.333 here and also 0.333 for RED, so both groups
                // apply.
                if (hsv.H >= 15 && hsv.H <= 105) {
                    float ds = hsv.H - 60;
                    factor = 1 - Math.abs(ds) / 45f;
                }
                break;

            case CYANS:// cyans
                // Centred at H 180; H 150 gives 0.333 here and 0.333 for GREEN.
                if (hsv.H >= 135 && hsv.H <= 225) {
                    float ds = hsv.H - 180;
                    factor = 1 - Math.abs(ds) / 45f;
                }
                break;

            case MAGENTA:// magenta
                // Centred at H 300; H 330 gives 0.333 here and 0.333 from the rising RED side.
                if (hsv.H >= 255 && hsv.H <= 345) {
                    float ds = hsv.H - 300;
                    factor = 1 - Math.abs(ds) / 45f;
                }
                break;

            case WHITES:// whites to ligther part
                // Weight is 0 at V 0.5 and 1 at V 1. For example, V 0.9 gives 0.8.
                if (hsv.V >= 0.5f) {
                    factor = (hsv.V - 0.5f) * 2;
                }
                break;
            case BLACKS:// blacks to darker part
                if (hsv.V <= 0.5f) {
                    // Weight is 1 at black and 0 at V 0.5. For example, V 0.2 gives 0.6.
                    factor = 1 - hsv.V * 2;
                }
                break;
            case NEUTRALS:// Neutrals to gray
                if (hsv.V >= 0.25f && hsv.V <= 0.75f) {
                    // Weight is 1 at V 0.5 and 0 at V 0.25 or 0.75.
                    factor = 1 - Math.abs(hsv.V - 0.5f) * 4;
                }
                break;
            // Any type outside 0..8 yields weight 0; the callers only pass 0..8.
            default:
                break;
        }

        return factor;
    }

    @Override
    public int FilterPixel(int pos, int r, int g, int b) {
        // 滤镜处理逻辑
        float[] amount = new float[3];
        // Same weighting and adjustment as in Filter, applied to one pixel and returned as an
        // opaque colour instead of being stored.
        for (int i = 0; i < 9; i++) {
            float factor = select(i, r, g, b);
            if (factor != 0) {
                amount[0] += mAmounts.get(i)[0] * factor;
                amount[1] += mAmounts.get(i)[1] * factor;
                amount[2] += mAmounts.get(i)[2] * factor;
            }
        }

        tempR = (int)(255f * Filter.AdjustChannel(r / 255f, -amount[0]));
        tempG = (int)(255f * Filter.AdjustChannel(g / 255f, -amount[1]));
        tempB = (int)(255f * Filter.AdjustChannel(b / 255f, -amount[2]));
        return (0xFF000000 | ((tempR << 16) | (tempG << 8) | tempB));
    }
}
