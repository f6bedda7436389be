/*
 * Registers contrast, brightness, saturation, single-curve and color-balance steps in the
 * constructor, and keeps InstaxMini's framing with its random overlay unchanged.
 */
package com.melvivik.imgprocess;

public class Mini7sFilter extends InstaxMini {

    public Mini7sFilter() {
        AddFilters();
    }

    void AddFilters() {
        AddFilter(new ContrastFilter(0.1f));
        AddFilter(new BrightnessFilter(-30));
        AddFilter(new SaturationFilter(-0.5f));
        Curve curve = new Curve();
        curve.addKnot(63f / 255f, 43f / 255f);
        curve.addKnot(177f / 255f, 195f / 255f);
        AddFilter(new CurveFilter(curve));
        AddFilter(new ColorBalanceFilter(new int[]{15, 15, 0}));
    }
}
