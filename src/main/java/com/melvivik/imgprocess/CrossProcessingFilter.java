package com.melvivik.imgprocess;

/**
 * Cross processing effect built from per-channel curves followed by an overall RGB curve.
 */
public class CrossProcessingFilter extends InstaxMini {

    public CrossProcessingFilter() {
        AddFilters();
    }

    /**
     * Knots are given in 0..1 by dividing by 255. Red and green darken shadows (65→51) and lift
     * highlights (190→205). The later overall curve (65→75, 190→178) pulls contrast back, so the
     * order of the two AddFilter calls matters.
     */
    void AddFilters() {

        Curve[] curveRGB = new Curve[3];
        //Red curve
        curveRGB[0] = new Curve();
        curveRGB[0].addKnot(65f / 255f, 51f / 255f);
        curveRGB[0].addKnot(190f / 255f, 205f / 255f);

        //Green curve
        curveRGB[1] = new Curve();
        curveRGB[1].addKnot(65f / 255f, 51f / 255f);
        curveRGB[1].addKnot(190f / 255f, 205f / 255f);


        //Blue curve
        curveRGB[2] = new Curve();
        curveRGB[2].addKnot(69f / 255f, 49f / 255f);
        curveRGB[2].addKnot(176f / 255f, 188f / 255f);

        AddFilter(new CurveFilter(curveRGB));

        //RGB all
        Curve curveAll = new Curve();
        curveAll.addKnot(65f / 255f, 75f / 255f);
        curveAll.addKnot(190f / 255f, 178f / 255f);
        AddFilter(new CurveFilter(curveAll));
    }
}
