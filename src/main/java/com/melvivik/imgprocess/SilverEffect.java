/*
 * Adds two steps to the inherited filter list: an exclusion filter at 0.6, then a curve that lifts
 * input 0.416 to 0.6.
 */
package com.melvivik.imgprocess;

public class SilverEffect extends InstaxMini {

    public SilverEffect() {
        // 1. 添加了反相滤镜
        AddFilter(new ExclusionFilter(0.6f));
        // 2. 加了曲线滤镜,提亮了暗部
        Curve defCurve = new Curve();
        defCurve.addKnot(0.41568628f, 0.6f);
        AddFilter(new CurveFilter(defCurve));
    }
}
