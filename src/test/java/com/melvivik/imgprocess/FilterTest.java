/*
 * Runs pixels and small bitmaps through the image filters on a Robolectric host with native
 * graphics. It covers a colour multiply at zero strength, selective colour weighted per range, an
 * RGB to CMYK round trip within one unit of rounding, and the film-over frame, which must draw
 * onto a new bitmap and leave the source untouched.
 */
package com.melvivik.imgprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melvivik.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterTest {

	@Test
	public void multiplyWithAlphaZeroKeepsThePixel() {
		ColorMultiplyFilter filter = new ColorMultiplyFilter(247, 218, 173, 0f);
		// With the last argument 0f the multiply colour must have no effect, both through
		// FilterPixel and through the one-pixel array form.
		assertEquals(Color.rgb(10, 20, 30), filter.FilterPixel(0, 10, 20, 30));
		int[] pixels = { Color.rgb(10, 20, 30) };
		assertEquals(Color.rgb(10, 20, 30), filter.Filter(pixels, 1, 1)[0]);
	}

	/** One pixel through a selective colour filter that halves every channel for the given range. */
	static int Select(int type, int r, int g, int b) {
		// There are nine ranges with three amounts each. Only the range under test gets 0.5; the
		// other eight stay all zero.
		float[][] amounts = new float[9][3];
		amounts[type] = new float[] { 0.5f, 0.5f, 0.5f };
		return new SelectiveColorFilter(amounts[0], amounts[1], amounts[2], amounts[3], amounts[4], amounts[5],
				amounts[6], amounts[7], amounts[8]).FilterPixel(0, r, g, b);
	}

	@Test
	public void selectiveColourWeighsMostAtTheRangesOwnColour() {
		assertEquals(127, Color.red(Select(SelectiveColorFilter.RED, 255, 0, 0)));
		// Orange 255,191,0 is far from pure red, so its red must stay almost whole (254 or more)
		// rather than be halved to 127.
		assertTrue(Color.red(Select(SelectiveColorFilter.RED, 255, 191, 0)) >= 254);
		assertEquals(127, Color.green(Select(SelectiveColorFilter.GREEN, 0, 255, 0)));
		// Whites and blacks change by less than half (230 drops to 137 and 25 to 14), while mid
		// grey 128 under neutrals halves exactly to 64.
		assertEquals(137, Color.red(Select(SelectiveColorFilter.WHITES, 230, 230, 230)));
		assertEquals(14, Color.red(Select(SelectiveColorFilter.BLACKS, 25, 25, 25)));
		assertEquals(64, Color.red(Select(SelectiveColorFilter.NEUTRALS, 128, 128, 128)));
	}

	@Test
	public void cmykRoundTripKeepsTheColour() {
		Filter.CMYK grey = Filter.RgbToCmyk(128, 128, 128);
		Filter.RGB back = Filter.CmykToRgb(grey.C, grey.M, grey.Y, grey.K);
		assertTrue(Math.abs(back.R - 128) <= 1 && Math.abs(back.G - 128) <= 1 && Math.abs(back.B - 128) <= 1);
		Filter.CMYK orange = Filter.RgbToCmyk(200, 100, 50);
		back = Filter.CmykToRgb(orange.C, orange.M, orange.Y, orange.K);
		assertTrue(Math.abs(back.R - 200) <= 1 && Math.abs(back.G - 100) <= 1 && Math.abs(back.B - 50) <= 1);
	}

	@Test
	public void filmOverDrawsOnACopyOfAnImmutablePhoto() throws Exception {
		Device.Setup();
		// createBitmap from an int array gives an immutable bitmap, here 300x300 and fully
		// transparent, so the effect cannot draw on it in place.
		Bitmap photo = Bitmap.createBitmap(new int[300 * 300], 300, 300, Bitmap.Config.ARGB_8888);
		Bitmap result = new FilmOverEffect().ApplyFrame(RuntimeEnvironment.getApplication(), photo, null);
		assertNotSame(photo, result);
		assertEquals(300, result.getWidth());
		int drawn = 0;
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				drawn += result.getPixel(x, y) != 0 ? 1 : 0;
		// More than 1000 non-transparent pixels show that the frame was drawn. The source pixel at
		// 150,60 staying 0 shows the photo itself was not changed.
		assertTrue(drawn > 1000);
		assertEquals(0, photo.getPixel(150, 60));
	}
}
