/*
 * Sets up a look by queuing a chain of level, contrast and brightness filters, followed by a final
 * colour multiply, on the inherited filter list; unlike VintageFilter it adds no draw step.
 * ApplyFrame frames a picture the same way VintageFilter does: it picks a portrait or landscape
 * film frame, optionally tints it, and draws it over the stretched picture.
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

public class WaldenFilter extends InstaxMini {
    public WaldenFilter() {
        super();
        AddFilters();

    }

    void AddFilters() {
        AddFilter(new AdjustLevelFilter(new int[] {0, 0, 0}, new int[] {255, 255, 255},
                new int[] {0, 37, 133}, new int[] {255, 255, 255},
                new float[] {1, 1, 1}));
        // RGB
        AddFilter(new AdjustLevelFilter(0, 236, 0, 255, 1.3f));
        // 对比度
        AddFilter(new ContrastFilter(0.2f));
        // 提高亮度
        AddFilter(new BrightnessFilter(6));

        // Sits between the +6 and −6 brightness steps, so the two brightness changes need not
        // cancel out.
        AddFilter(new AdjustLevelFilter(new int[] {0, 13, 88}, new int[] {255, 255, 255},
                new int[] {0, 0, 0}, new int[] {255, 255, 255},
                new float[] {1, 1, 1}));
        // 对比度
        AddFilter(new ContrastFilter(0.1f));
        // 降低亮度
        AddFilter(new BrightnessFilter(-6));
        // The last levels step comes just before the colour multiply, which takes colour (247,
        // 218, 173) at strength 1.0.
        AddFilter(new AdjustLevelFilter(new int[] {0, 0, 0}, new int[] {255, 255, 255},
                new int[] {4, 0, 14}, new int[] {255, 255, 255},
                new float[] {1, 1, 1}));

        // Combine color
        AddFilter(new ColorMultiplyFilter(247, 218, 173, 1.0f));
    }


    /**
     * Same framing as VintageFilter.ApplyFrame: same frame resources, density settings,
     * destination windows and draw order.
     */
    @Override
    public Bitmap ApplyFrame(Context context, Bitmap original, FilmFrameConfig config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = DisplayMetrics.DENSITY_HIGH;
        options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;

        Bitmap filmBitmap = null;

        Canvas canvas = new Canvas();
        canvas.setDensity(DisplayMetrics.DENSITY_HIGH);

        Bitmap result = null;
        // Width below height picks the portrait frame and window (39, 74)–(499, 694); square or
        // wider pictures use the landscape frame and window (74, 39)–(694, 502).
        if(original.getWidth() < original.getHeight())
        {
            filmBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.flim_flate, options);
            Paint paint = new Paint();
            // A null config skips tinting; with IsColor set, the frame's colours are multiplied by
            // config.GetColor().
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

            // Picture first, frame second: the frame covers the stretched picture except where it
            // is see-through.
            canvas.drawBitmap(original, new Rect(0, 0, original.getWidth(), original.getHeight()), new Rect(39, 74, 499, 694), sPaint);
            canvas.drawBitmap(filmBitmap, 0, 0, paint);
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

            canvas.drawBitmap(original, new Rect(0, 0, original.getWidth(), original.getHeight()), new Rect(74, 39, 694, 502), sPaint);
            canvas.drawBitmap(filmBitmap, 0, 0, paint);
            // The frame bitmap is released after drawing; result is returned to the caller.
            filmBitmap.recycle();
        }


        System.gc();
        return result;
    }
}
