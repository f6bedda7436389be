/*
 * Builds a vintage look on the inherited filter and draw lists: the constructor queues contrast,
 * saturation, a three-curve step, colorize and a colour blend, plus a vignette draw step. Process
 * runs Draw first and then every queued filter in order on a pixel array, producing a new opaque
 * bitmap. ApplyFrame places a picture inside a film-frame image chosen by orientation, with an
 * optional tint on the frame.
 */
package com.melvivik.imgprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.melvivik.R;

public class VintageFilter extends InstaxMini {
    public VintageFilter() {
        super();
        AddFilters();
        AddDraw();
    }

    void AddFilters() {

        AddFilter(new ContrastFilter(0.2f));
        AddFilter(new SaturationFilter(0.2f));
        Curve[] curveRanks = new Curve[3];

        curveRanks[0] = new Curve(new float[] {0, 0.88627450980392156862745098039216f},
                new float[] {0, 1});
        curveRanks[0].addKnot(0.38039215686274509803921568627451f, 0.3019607843137255f);

        curveRanks[1] = new Curve();
        curveRanks[1].addKnot(0.33333333333333333333333333333333f, 0.32941176470588235294117647058824f);
        curveRanks[1].addKnot(0.74901960784313725490196078431373f, 0.80784313725490196078431372549020f);

        curveRanks[2] = new Curve(new float[] {0, 1, },
                new float[] {0.090196078431372549019607843137255f, 0.89803921568627450980392156862745f});
        AddFilter(new CurveFilter(curveRanks));
        AddFilter(new ColorizeFilter(0.5f, 53, 0.25f));
        // Runs last among the filters, so this low-strength colour blend is applied to the already
        // curved and colorized pixels.
        AddFilter(new ColorNormalBlendFilter(243, 1, 122, 0.05f));
    }

    @Override
    public Bitmap ApplyFrame(Context context, Bitmap original, FilmFrameConfig config) {
        // Setting inDensity and inTargetDensity to the same value keeps the frame at its stored
        // pixel size, which the fixed destination rectangles below rely on.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = DisplayMetrics.DENSITY_HIGH;
        options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;

        Bitmap filmBitmap = null;

        Canvas canvas = new Canvas();
        canvas.setDensity(DisplayMetrics.DENSITY_HIGH);

        Bitmap result = null;
        // Only a strictly taller picture uses the portrait frame; square pictures take the
        // landscape branch.
        if(original.getWidth() < original.getHeight())
        {
            filmBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.flim_flate, options);
            Paint paint = new Paint();
            // With a null config or IsColor false the frame is drawn untinted; LightingColorFilter
            // multiplies the frame's colours by the config colour and adds nothing.
            if (config != null) {
                if (config.IsColor) {
                    paint.setColorFilter(new LightingColorFilter(config.GetColor(), 0));
                }

                if (config.IsReflection) {

                } else {

                }
            }
            result = Bitmap.createBitmap(filmBitmap.getWidth(), filmBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            result.setDensity(DisplayMetrics.DENSITY_HIGH);
            canvas.setBitmap(result);
            Paint sPaint = new Paint();
            sPaint.setAntiAlias(true);

            // The picture is stretched into the 460×620 window at (39, 74) without keeping its
            // aspect ratio, and the frame is drawn over it next, so the frame's see-through area
            // must sit on that window.
            canvas.drawBitmap(original, new Rect(0, 0, original.getWidth(), original.getHeight()), new Rect(39, 74, 499, 694), sPaint);
            canvas.drawBitmap(filmBitmap, 0, 0, paint);
            // The frame bitmap is not used after drawing, so its memory is released here.
            filmBitmap.recycle();

        } else {
            filmBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.flim_flate_h, options);
            Paint paint = new Paint();
            if (config != null) {
                if (config.IsColor) {
                    paint.setColorFilter(new LightingColorFilter(config.GetColor(), 0));
                }

                if (config.IsReflection) {

                } else {

                }
            }
            result = Bitmap.createBitmap(filmBitmap.getWidth(), filmBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            result.setDensity(DisplayMetrics.DENSITY_HIGH);
            canvas.setBitmap(result);
            Paint sPaint = new Paint();
            sPaint.setAntiAlias(true);

            // The landscape window is 620×463 at (74, 39), with the same draw order.
            canvas.drawBitmap(original, new Rect(0, 0, original.getWidth(), original.getHeight()), new Rect(74, 39, 694, 502), sPaint);
            canvas.drawBitmap(filmBitmap, 0, 0, paint);
            filmBitmap.recycle();
        }


        System.gc();
        return result;
    }

    @Override
    public Bitmap Process(Bitmap input) {
        // Draw steps run before the colour filters, so whatever they paint is also recoloured.
        Bitmap newBitmap = Draw(input);
        int w = newBitmap.getWidth();
        int h = newBitmap.getHeight();
        int[] pix = new int[w * h];
        newBitmap.getPixels(pix, 0, w, 0, 0, w, h);
        for (CompositeFilter filter : mFilters) {
            pix = filter.Filter(pix, w, h);
        }
        newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);

        return newBitmap;
    }

    void AddDraw() {
        // The vignette gets two stops: transparent black at position 0 and black with alpha 128 at
        // position 1.
        AddDraw(new DrawVignettEffectCustom(new int[] {Color.argb(0, 0, 0, 0), Color.argb(128, 0, 0, 0)}, new float[] {0.0f, 1.0f}));
    }
}
