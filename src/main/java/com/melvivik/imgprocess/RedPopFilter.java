/*
 * Registers self-blend, color exclusion, lighten, curve and color-balance steps in the
 * constructor, and frames the result like LordKelvinFilter. A frame resource is chosen by the
 * photo's shape, the photo is stretched into a window beneath it, and an optional tint is applied
 * to the frame, with no random overlay.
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

public class RedPopFilter extends InstaxMini {
    public RedPopFilter() {
        this.AddFilters();
    }

    void AddFilters() {
        // The two self-blend steps come first, with float arguments 0.3 and 0.4. The exclusion and
        // lighten steps that follow each take three values in 0 to 255 plus a float from 0.1 to
        // 1.0.
        AddFilter(new ScreenItselfFilter(0.3f));
        AddFilter(new SoftLightItselfFilter(0.4f));
        AddFilter(new ColorExclusionFilter(32, 1, 1, 1.0f));
        AddFilter(new ColorLightenFilter(55, 47, 41, 0.7f));
        AddFilter(new ColorExclusionFilter(55, 6, 8, 0.8f));
        AddFilter(new ColorExclusionFilter(0, 78, 75, 0.1f));


        // Knots are 0 to 255 levels divided by 255, for example 53/255 ≈ 0.208. curves[1] gets no
        // knots beyond its default construction.
        Curve[] curves = new Curve[]{new Curve(), new Curve(), new Curve()};
        curves[0].addKnot(53f / 255f, 41f / 255f);
        curves[0].addKnot(180f / 255f, 192f / 255f);
        curves[2].addKnot(48f / 255f, 63f / 255f);
        curves[2].addKnot(120f / 255f, 115f / 255f);
        curves[2].addKnot(191f / 255f, 181f / 255f);
        AddFilter(new CurveFilter(curves));
        // Only the first of the three balance values is nonzero.
        AddFilter(new ColorBalanceFilter(new int[]{40, 0, 0}));
    }

    @Override
    public Bitmap ApplyFrame(Context context, Bitmap bmp, FilmFrameConfig filmFrameConfig) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDensity = DisplayMetrics.DENSITY_HIGH;
        opt.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
        Bitmap new_bmp;
        Canvas canvas = new Canvas();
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
            // The portrait window is 460 by 620 at (39, 74); the landscape branch uses 620 by 463
            // at (74, 39).
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(39, 74, 499, 694), bmp_paint);
            canvas.drawBitmap(flim_flate_bmp, 0, 0, flim_flate_paint);
            // The composite is already in new_bmp, so the frame bitmap can be recycled here.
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

        // System.gc() is only a request to the runtime. The input bmp is not recycled here.
        System.gc();
        return new_bmp;
    }
}
