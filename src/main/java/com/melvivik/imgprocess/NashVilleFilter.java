/*
 * Registers a chain of level, contrast, brightness and color-multiply steps in the constructor. It
 * frames the result like LordKelvinFilter: a portrait or landscape frame resource is chosen by the
 * photo's shape, the photo is stretched into a window beneath it, and the frame is optionally
 * tinted, with no random overlay.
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

public class NashVilleFilter extends InstaxMini {

    public NashVilleFilter() {
        AddFilters();
    }

    void AddFilters() {
        // In this array form, only the third argument departs from all zeros, as {0, 37, 133}. The
        // later array-form level step with {0, 13, 88} sets the first argument instead.
        AddFilter(new AdjustLevelFilter(new int[]{0, 0, 0}, new int[]{255, 255, 255}, new int[]{0, 37, 133}, new int[]{255, 255, 255}, new float[]{1f, 1f, 1f}));
        AddFilter(new AdjustLevelFilter(0, 236, 0, 255, 1.3f));
        AddFilter(new ContrastFilter(0.2f));
        AddFilter(new BrightnessFilter(6));
        AddFilter(new AdjustLevelFilter(new int[]{0, 13, 88}, new int[]{255, 255, 255}, new int[]{0, 0, 0}, new int[]{255, 255, 255}, new float[]{1f, 1f, 1f}));
        AddFilter(new ContrastFilter(0.1f));
        // This is paired with the earlier BrightnessFilter(6), but level and contrast steps sit
        // between the two.
        AddFilter(new BrightnessFilter(-6));
        AddFilter(new AdjustLevelFilter(new int[]{0, 0, 0}, new int[]{255, 255, 255}, new int[]{4, 0, 14}, new int[]{255, 255, 255}, new float[]{1f, 1f, 1f}));
        AddFilter(new ColorMultiplyFilter(247, 218, 173, 1f));
    }

    @Override
    public Bitmap ApplyFrame(Context context, Bitmap bmp, FilmFrameConfig filmFrameConfig) {

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDensity = DisplayMetrics.DENSITY_HIGH;
        opt.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
        Bitmap new_bmp;
        Canvas canvas = new Canvas();
        // The canvas, the decode options and the output all use HIGH density, so the frame is
        // drawn at its stored pixel size.
        canvas.setDensity(DisplayMetrics.DENSITY_HIGH);
        Paint bmp_paint = new Paint();

        // Only a photo strictly taller than wide takes the portrait frame; a square photo goes to
        // the landscape branch.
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

            // The output is created at the frame's pixel size, so the frame resource fixes the
            // final dimensions.
            new_bmp = Bitmap.createBitmap(flim_flate_bmp.getWidth(), flim_flate_bmp.getHeight(), Bitmap.Config.ARGB_8888);
            new_bmp.setDensity(DisplayMetrics.DENSITY_HIGH);
            canvas.setBitmap(new_bmp);

            bmp_paint.setAntiAlias(true);
            // The photo is stretched to 460 by 620 at (39, 74) whatever its own size, then the
            // frame is drawn over it.
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(39, 74, 499, 694), bmp_paint);
            canvas.drawBitmap(flim_flate_bmp, 0, 0, flim_flate_paint);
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
            // The landscape window is 620 by 463 at (74, 39) inside the flim_flate_h frame.
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(74, 39, 694, 502), bmp_paint);
            canvas.drawBitmap(flim_flate_bmp, 0, 0, flim_flate_paint);
            // The frame is recycled after drawing because its pixels are already copied into
            // new_bmp.
            flim_flate_bmp.recycle();
        }
        System.gc();
        return new_bmp;
    }
}
