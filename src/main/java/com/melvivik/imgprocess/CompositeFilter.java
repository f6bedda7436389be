/*
 * Contract for filters that process either a whole packed pixel array or a single pixel.
 */
package com.melvivik.imgprocess;

public interface CompositeFilter {
    // 合成滤镜。
    public int[] Filter(int[] inputs, int width, int height);

    public int FilterPixel(int srcPixel, int r, int g, int b);

}
