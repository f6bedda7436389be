/*
 * Loads an image file as a bitmap cropped to a fixed box whose orientation follows the source: 460
 * by 620 from GetMini7sFilm and 230 by 310 from createPreview, with the sides swapped when the
 * image is wider than tall. Each method first reads only the file's bounds, then decodes at a
 * power-of-two sample size, then scales to cover the box and crops its centre. Both methods read
 * only mFileName, and a failed decode returns null.
 */
package com.melvivik.imgprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class IPImage {
    String mFileName;
    Bitmap mPreview;

    public IPImage(String filename) {
        this.mFileName = filename;
    }

    public Bitmap GetMini7sFilm() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(this.mFileName, opts);
        int scale = 1;
        if (opts.outHeight > 1240 || opts.outWidth > 1240) {
            // The sample size is 2 raised to log2(longSide/1240), rounded to the nearest whole
            // number, so the decoded side can fall below 1240. A 4000 px side gives 1.69, scale 4
            // and 1000 px; an 1800 px side gives 0.54, scale 2 and 900 px.
            scale = (int) Math.pow(2.0d, (int) Math.round(Math.log(1240.0d / Math.max(opts.outHeight, opts.outWidth)) / Math.log(0.5d)));
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        opts.inDensity = DisplayMetrics.DENSITY_HIGH;
        opts.inScaled = false;
        bmp = BitmapFactory.decodeFile(this.mFileName, opts);
        if (bmp != null) {
            int w = 460;
            int h = 620;
            if (bmp.getWidth() > bmp.getHeight()) {
                w = 620;
                h = 460;
            }
            int resizewidth = w;
            int resizeheight = h;
            int startx = 0;
            int starty = 0;
            // Cross-multiplying compares aspect ratios without dividing. A relatively wider source
            // keeps the box height and trims its width equally on both sides; otherwise the width
            // is kept and the height is trimmed. Example: 1000 by 750 gives w=620 and h=460, and
            // 460000 is not above 465000, so it scales to 620 by 465 and crops from y=2.
            if (bmp.getWidth() * h > bmp.getHeight() * w) {
                resizeheight = h;
                resizewidth = (int) (((float) bmp.getWidth() * resizeheight) / bmp.getHeight());
                startx = (int) ((resizewidth - w) * 0.5f);
            } else {
                resizewidth = w;
                resizeheight = (int) (((float) bmp.getHeight() * resizewidth) / bmp.getWidth());
                starty = (int) ((resizeheight - h) * 0.5f);
            }
            Bitmap result = null;
            try {
                return result = Bitmap.createBitmap(Bitmap.createScaledBitmap(bmp, resizewidth, resizeheight, true), startx, starty, w, h);
            } finally {
                // The decoded source is freed even if scaling or cropping throws, but not when it
                // is already the target size and so is itself the result.
                if (result != bmp) {
                    bmp.recycle();
                }
            }
        }
        return bmp;
    }

    public Bitmap createPreview() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(this.mFileName, opts);
        int scale = 1;
        if (opts.outHeight > 500 || opts.outWidth > 500) {
            // Same steps as GetMini7sFilm with a 500 px limit and a 230 by 310 box: a 1000 px side
            // gives log2 of 2 = 1, so scale 2 and 500 px.
            scale = (int) Math.pow(2.0d, (int) Math.round(Math.log(500.0d / Math.max(opts.outHeight, opts.outWidth)) / Math.log(0.5d)));
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        opts.inDensity = DisplayMetrics.DENSITY_HIGH;
        opts.inScaled = false;
        bmp = BitmapFactory.decodeFile(this.mFileName, opts);
        if (bmp != null) {
            int w = 230;
            int h = 310;
            if (bmp.getWidth() > bmp.getHeight()) {
                w = 310;
                h = 230;
            }
            int resizewidth = w;
            int resizeheight = h;
            int startx = 0;
            int starty = 0;
            if (bmp.getWidth() * h > bmp.getHeight() * w) {
                resizeheight = h;
                resizewidth = (int) (((float) bmp.getWidth() * resizeheight) / bmp.getHeight());
                startx = (int) ((resizewidth - w) * 0.5f);
            } else {
                resizewidth = w;
                resizeheight = (int) (((float) bmp.getHeight() * resizewidth) / bmp.getWidth());
                starty = (int) ((resizeheight - h) * 0.5f);
            }
            Bitmap result = null;
            try {
                return result = Bitmap.createBitmap(Bitmap.createScaledBitmap(bmp, resizewidth, resizeheight, true), startx, starty, w, h);
            } finally {
                if (result != bmp) {
                    bmp.recycle();
                }
            }
        }
        return bmp;
    }
}
