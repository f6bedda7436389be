/*
 * Replaces the inherited Process with a fixed chain of per-pixel filters run on ARGB int arrays,
 * then wraps the result in a new bitmap and passes it to Draw. ApplyFrame frames the result like
 * LordKelvinFilter: a frame resource is chosen by the photo's shape, the photo is stretched
 * beneath it, and the frame is optionally tinted. The caller's bitmap is only read, never written
 * or recycled.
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

public class RetroPolaroidFilter extends InstaxMini {
    @Override
    public Bitmap Process(Bitmap bmp) {
        // Two full-size int arrays are held at once. A 460 by 620 photo needs 285,200 ints for
        // each, about 1.1 MB apiece.
        int width = bmp.getWidth(), height = bmp.getHeight(), size = width * height;
        int[] pixels = new int[size];
        int[] pixelsCopy = new int[size];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        // The second read keeps the original pixels for the final blend, even if an earlier step
        // writes into pixels in place.
        bmp.getPixels(pixelsCopy, 0, width, 0, 0, width, height);
        // SoftLightBlending is built from the same array it then filters.
        pixels = new SoftLightBlending(pixels).Filter(pixels, width, height);
        pixels = new SolidColorExclusionFilter(1.0F, 7, 1, 66).Filter(pixels, width, height);
        pixels = new AdjustLevelFilter(11).Filter(pixels, width, height);

        pixels = new ColorSoftLightFilter(1.0F, 222, 155, 130).Filter(pixels, width, height);
        pixels = new ColorSoftLightFilter(0.5F, 254, 209, 235).Filter(pixels, width, height);

        // This repeats the exclusion step with identical arguments, now after the two soft-light
        // steps.
        pixels = new SolidColorExclusionFilter(1.0F, 7, 1, 66).Filter(pixels, width, height);

        // The last blend is built from the untouched copy, so it receives both the original and
        // the processed pixels.
        pixels = new SoftLightBlending(pixelsCopy).Filter(pixels, width, height);
        // A fresh ARGB_8888 bitmap tagged HIGH density receives the result, matching the density
        // ApplyFrame draws at.
        bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setDensity(DisplayMetrics.DENSITY_HIGH);
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);

        // Draw is inherited, and whatever it returns becomes the result of Process.
        return this.Draw(bmp);
    }


    /**
     * Unlike InstaxMini, this draws no overlay and no rotated frame. The output takes the chosen
     * frame's size, and the frame is drawn after the photo so it covers the window edges.
     */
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
            // The photo is stretched into a 460 by 620 window at (39, 74); the landscape branch
            // uses 620 by 463 at (74, 39).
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
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(74, 39, 694, 502), bmp_paint);
            canvas.drawBitmap(flim_flate_bmp, 0, 0, flim_flate_paint);
            // Each branch recycles its own frame once drawn, since new_bmp holds the composite.
            flim_flate_bmp.recycle();
        }

        // System.gc() only requests a collection after the frame bitmap is released.
        System.gc();
        return new_bmp;
    }
}
