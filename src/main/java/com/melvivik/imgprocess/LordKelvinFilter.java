/*
 * Registers a curve filter and then a level adjustment in the constructor, and replaces the
 * inherited framing. Instead of one rotated frame plus a random overlay, it uses separate portrait
 * and landscape frame resources drawn unrotated and adds no overlay. The output takes the chosen
 * frame's pixel size, the photo is stretched into a window beneath it, and the frame is drawn on
 * top with an optional tint.
 */
package com.melvivik.imgprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.melvivik.R;

public class LordKelvinFilter extends InstaxMini {

    public LordKelvinFilter() {
        this.AddFilters();
    }

    void AddFilters() {
        // Knot values are 0 to 255 levels divided by 255, for example 52/255 ≈ 0.204. The first
        // two curves are built from array pairs whose second arrays start at 43/255 and 27/255;
        // the third comes from the default constructor.
        Curve[] curves = new Curve[]{new Curve(new float[]{0f, 1f}, new float[]{43f / 255f, 1f}), new Curve(new float[]{0f, 1f}, new float[]{27f / 255f, 1f}), new Curve()};
        curves[0].addKnot(52f / 255f, 136f / 255f);
        curves[0].addKnot(107f / 255f, 201f / 255f);

        curves[1].addKnot(54f / 255f, 86f / 255f);
        curves[1].addKnot(214f / 255f, 219f / 255f);

        curves[2].addKnot(49f / 255f, 86f / 255f);
        curves[2].addKnot(122f / 255f, 100f / 255f);
        curves[2].addKnot(201f / 255f, 167f / 255f);
        AddFilter(new CurveFilter(curves));
        AddFilter(new AdjustLevelFilter(0, 255, 0, 250, 0.94f));
    }

    @Override
    public Bitmap ApplyFrame(Context context, Bitmap bmp, FilmFrameConfig filmFrameConfig) {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDensity = DisplayMetrics.DENSITY_HIGH;
        opt.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
        Bitmap new_bmp;
        Canvas canvas = new Canvas();
        // Canvas and bitmaps share the HIGH density, so frames drawn at an offset stay 1:1.
        canvas.setDensity(DisplayMetrics.DENSITY_HIGH);
        Paint bmp_paint = new Paint();

        // Only a photo strictly taller than wide uses flim_flate; square and landscape photos use
        // flim_flate_h.
        if (bmp.getWidth() < bmp.getHeight()) {
            Bitmap flim_flate_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.flim_flate, opt);
            Paint flim_flate_paint = new Paint();
            if (filmFrameConfig != null) {
                if (filmFrameConfig.IsColor) {
                    flim_flate_paint.setColorFilter(new LightingColorFilter(filmFrameConfig.GetColor(), 0));
                }
                if (filmFrameConfig.IsReflection) {
                }
            }

            new_bmp = Bitmap.createBitmap(flim_flate_bmp.getWidth(), flim_flate_bmp.getHeight(), Bitmap.Config.ARGB_8888);
            new_bmp.setDensity(DisplayMetrics.DENSITY_HIGH);
            canvas.setBitmap(new_bmp);

            bmp_paint.setAntiAlias(true);
            // The portrait window is 460 by 620 at (39, 74); the landscape window is 620 by 463 at
            // (74, 39).
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(39, 74, 499, 694), bmp_paint);
            canvas.drawBitmap(flim_flate_bmp, 0, 0, flim_flate_paint);
            // Each branch recycles its own frame once it is drawn, since new_bmp already holds the
            // composite.
            flim_flate_bmp.recycle();
        } else {

            Bitmap flim_flate_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.flim_flate_h, opt);
            Paint flim_flate_paint = new Paint();
            if (filmFrameConfig != null) {
                if (filmFrameConfig.IsColor) {
                    flim_flate_paint.setColorFilter(new LightingColorFilter(filmFrameConfig.GetColor(), 0));
                }
                if (filmFrameConfig.IsReflection) {
                }
            }

            new_bmp = Bitmap.createBitmap(flim_flate_bmp.getWidth(), flim_flate_bmp.getHeight(), Bitmap.Config.ARGB_8888);
            new_bmp.setDensity(DisplayMetrics.DENSITY_HIGH);
            canvas.setBitmap(new_bmp);

            bmp_paint.setAntiAlias(true);
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(74, 39, 694, 502), bmp_paint);
            canvas.drawBitmap(flim_flate_bmp, 0, 0, flim_flate_paint);
            flim_flate_bmp.recycle();
        }
        System.gc();
        return new_bmp;
    }
}
