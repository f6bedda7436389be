/*
 * Builds a retro instant-photo look by reading the input's pixels into an array and running them
 * through a fixed chain of filters, each taking the previous array: soft-light blending of the
 * image with itself, exclusion, levels and colour soft-light. It then writes the result into a new
 * opaque ARGB_8888 bitmap and passes that bitmap to the inherited Draw step.
 */
package com.melvivik.imgprocess;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class RetroPolaroidOldFilter extends RetroPolaroidFilter {

    @Override
    public Bitmap Process(Bitmap input) {
        int w = input.getWidth();
        int h = input.getHeight();
        int[] pix = new int[w * h];
        int[] oldPix = new int[w * h];
        input.getPixels(pix, 0, w, 0, 0, w, h);
        input.getPixels(oldPix, 0, w, 0, 0, w, h);
        //过softlighting
        pix = new SoftLightBlending(pix).Filter(pix, w, h);
        // 酒红滤镜
        pix = new SolidColorExclusionFilter(1.0f, 7, 1, 66).Filter(pix, w, h);
        // 调亮级
        pix = new AdjustLevelFilter(11).Filter(pix, w, h);
        //色彩填充较淡
        pix = new ColorSoftLightFilter(1f, 222, 155, 130).Filter(pix, w, h);
        pix = new ColorSoftLightFilter(0.5f, 254, 209, 235).Filter(pix, w, h);
        pix = new SolidColorExclusionFilter(1.0f, 7, 1, 66).Filter(pix, w, h);
        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        newBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
        newBitmap.setPixels(pix, 0, w, 0, 0, w, h);
        // Draw runs after all the pixel filters, so it works on the recoloured image.
        return Draw(newBitmap);
    }

}
