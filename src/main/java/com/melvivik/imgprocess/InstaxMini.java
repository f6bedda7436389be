/*
 * Composites a photo into a frame image. The photo is stretched into a fixed window, one of five
 * overlays picked at random is laid over it, and the frame, tinted when configured, goes on top.
 * Landscape and square photos reuse the same frame and overlay resources, drawn through a rotation
 * matrix onto a canvas with the frame's width and height swapped.
 */
package com.melvivik.imgprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.melvivik.R;

import java.util.Random;

public class InstaxMini extends Filter {
    @Override
    public Bitmap ApplyFrame(Context context, Bitmap bmp, FilmFrameConfig filmFrameConfig) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDensity = DisplayMetrics.DENSITY_HIGH;
        opt.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
        Bitmap flim_flate_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.mini7s_film, opt);
        Paint flim_flate_paint = new Paint();
        if (filmFrameConfig != null) {
            if (filmFrameConfig.IsColor) {
                // LightingColorFilter multiplies each frame pixel's channels by the configured
                // color and adds nothing, so white areas take exactly that color and black stays
                // black.
                flim_flate_paint.setColorFilter(new LightingColorFilter(filmFrameConfig.GetColor(), 0));
            }
            if (filmFrameConfig.IsReflection) {
            }
        }
        Bitmap new_bmp;
        // Seeded from the clock, so two calls in the same millisecond pick the same overlay.
        // nextInt(5) yields 0 to 4, and the default branch takes 4.
        Random r = new Random(System.currentTimeMillis());


        Bitmap overlay_bmp;
        switch (r.nextInt(5)) {
            case 0:
                overlay_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.v1, opt);
                break;
            case 1:
                overlay_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.v2, opt);
                break;
            case 2:
                overlay_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.v3, opt);
                break;
            case 3:
                overlay_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.v4, opt);
                break;
            default:
                overlay_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.v5, opt);
                break;
        }

        Canvas canvas = new Canvas();
        // Canvas and bitmaps share the HIGH density, so drawing at an offset is 1:1 with no rescale.
        canvas.setDensity(DisplayMetrics.DENSITY_HIGH);
        if (bmp.getWidth() < bmp.getHeight()) {
            new_bmp = Bitmap.createBitmap(flim_flate_bmp.getWidth(), flim_flate_bmp.getHeight(), Bitmap.Config.ARGB_8888);
            new_bmp.setDensity(DisplayMetrics.DENSITY_HIGH);
            canvas.setBitmap(new_bmp);
            Paint bmp_paint = new Paint();
            bmp_paint.setAntiAlias(true);

            // The window is 460 by 620 at (39, 74), the size GetMini7sFilm returns for portrait
            // input. The overlay and then the frame are drawn after the photo, so both cover its
            // edges.
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(39, 74, 499, 694), bmp_paint);
            canvas.drawBitmap(overlay_bmp, 0, 0, bmp_paint);
            canvas.drawBitmap(flim_flate_bmp, 0, 0, flim_flate_paint);
        } else {
            // Landscape: the portrait vignette and frame are drawn rotated
            Matrix filmMatrix = new Matrix();
            // Together these map a frame point (x, y) to (y, W - x), where W is the frame width.
            // The frame's top-left lands at (0, W) and its bottom-right (W, H) lands at (H, 0), so
            // it fills the H by W canvas turned a quarter-turn counter-clockwise.
            filmMatrix.preTranslate(-flim_flate_bmp.getWidth(), 0);
            filmMatrix.postRotate(-90);

            new_bmp = Bitmap.createBitmap(flim_flate_bmp.getHeight(), flim_flate_bmp.getWidth(), Bitmap.Config.ARGB_8888);
            new_bmp.setDensity(DisplayMetrics.DENSITY_HIGH);
            canvas.setBitmap(new_bmp);
            Paint bmp_paint = new Paint();
            bmp_paint.setAntiAlias(true);

            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(74, 39, 694, 499), bmp_paint);
            canvas.drawBitmap(overlay_bmp, filmMatrix, bmp_paint);
            canvas.drawBitmap(flim_flate_bmp, filmMatrix, flim_flate_paint);
        }
        // The composite lives in new_bmp, so the frame and overlay can be recycled. The input bmp
        // is left untouched.
        flim_flate_bmp.recycle();
        overlay_bmp.recycle();
        System.gc();
        return new_bmp;
    }
}
