/*
 * Robolectric tests of the chain FilterSelectionActivity, FilmSelectionActivity and
 * DrawingActivity. The screens hand photos on through the private files filteredImage and
 * watermarkedImage; a test either writes one itself to start a screen alone, or reads one back to
 * check what the previous screen produced. Helpers pick list items by calling the item-click
 * listener directly, press dialog buttons and idle the main looper, and send raw touch events.
 * EditPhotoTest's WaitFor covers work that finishes after a click returns. Checks cover pixels and
 * sizes of written bitmaps, toasts, dialog messages and the next started activity.
 */
package com.melvivik;

import static com.melvivik.EditPhotoTest.MakePicture;
import static com.melvivik.EditPhotoTest.Stroke;
import static com.melvivik.EditPhotoTest.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore.Images;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.melvivik.host.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChainTest {

	@Before
	public void setUp() throws Exception {
		Device.Setup();
	}

	/**
	 * Returns the bitmap in the preview ImageView; tests compare it by reference to see when a new
	 * one has been swapped in.
	 */
	static Bitmap Shown(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView_preview)).getDrawable()).getBitmap();
	}

	static void PickFilter(Activity a, int pos) {
		AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.gallery_filters);
		// Calls the listener directly with a null view and the position as id, skipping layout and
		// touch.
		list.getOnItemClickListener().onItemClick(list, null, pos, pos);
	}

	static Bitmap ReadPrivate(Context context, String name) throws Exception {
		// Reads back an image that one screen wrote to app-private storage for the next screen.
		InputStream in = context.openFileInput(name);
		Bitmap b = BitmapFactory.decodeStream(in);
		in.close();
		return b;
	}

	static void Click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the looper lets the work posted by the click run before the caller checks.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void filterPreviewRotateAndNext() throws Exception {
		final FilterSelectionActivity a = Robolectric.buildActivity(FilterSelectionActivity.class,
				new Intent().putExtra("fileName", MakePicture(600, 900))).setup().get();
		final Bitmap original = Shown(a);
		// Picking position 5 must change the shown pixels; the shown bitmap becomes a new object
		// once filtering ends, which the wait detects.
		PickFilter(a, 5);
		WaitFor(() -> Shown(a) != original);
		assertNotEquals(original.getPixel(10, 10), Shown(a).getPixel(10, 10));

		final Bitmap filtered = Shown(a);
		a.findViewById(R.id.ImageButton_RotateClock).performClick();
		WaitFor(() -> Shown(a) != filtered);
		// A clockwise turn swaps the sides, so the new width equals the filtered height.
		assertEquals(filtered.getHeight(), Shown(a).getWidth());

		a.findViewById(R.id.button_next).performClick();
		WaitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FilmSelectionActivity.class.getName(), next.getComponent().getClassName());
		// The 600 by 900 picture is written as 620 by 460 after the turn, so the film screen is
		// told vertical is false.
		assertFalse(next.getBooleanExtra("vertical", true));
		Bitmap written = ReadPrivate(a, "filteredImage");
		assertEquals(620, written.getWidth());
		assertEquals(460, written.getHeight());
	}

	@Test
	public void proFilterGoesNoFurther() throws Exception {
		FilterSelectionActivity a = Robolectric.buildActivity(FilterSelectionActivity.class,
				new Intent().putExtra("fileName", MakePicture(600, 900))).setup().get();
		// Position 8 is a pro-version filter: choosing it only shows a toast, and Next shows the
		// same message in a dialog.
		PickFilter(a, 8);
		assertEquals(a.getString(R.string.filter_pro_version), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.button_next).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.filter_pro_version), shadowOf(dialog).getMessage().toString());
		Click(dialog, DialogInterface.BUTTON_NEGATIVE);
		// The sleep and looper idle after the negative button give any late work time to start an
		// activity; none must have been started.
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void noFileNameCloses() {
		// Without a fileName extra the screen finishes during setup.
		FilterSelectionActivity a = Robolectric.buildActivity(FilterSelectionActivity.class).setup().get();
		assertTrue(a.isFinishing());
	}

	static void Touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Picks pure blue in the colour dialog: hue 240 a third down the strip, full saturation and value. */
	static void PickBlue(Activity a) {
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Sizes come from the colour picker's own dimension resources, so the touches follow the
		// dialog's layout.
		float w = a.getResources().getDimension(R.dimen.ambilwarna_hsvWidth);
		float h = a.getResources().getDimension(R.dimen.ambilwarna_hsvHeight);
		Touch(picker.findViewById(R.id.ambilwarna_viewHue), 5, h / 3);
		// x at the full width and y at 0 is the corner of the square where saturation and value
		// are both highest.
		Touch(picker.findViewById(R.id.ambilwarna_viewSatBri), w, 0);
		Click(picker, DialogInterface.BUTTON_POSITIVE);
	}

	static FilmSelectionActivity StartFilm(Context context) throws Exception {
		// A solid green 460 by 620 PNG saved as filteredImage, plus vertical true, lets the film
		// screen open without the filter screen before it.
		Bitmap photo = Bitmap.createBitmap(460, 620, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GREEN);
		FileOutputStream out = context.openFileOutput("filteredImage", Context.MODE_PRIVATE);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Robolectric.buildActivity(FilmSelectionActivity.class, new Intent().putExtra("vertical", true))
				.setup().get();
	}

	static Bitmap Next(final FilmSelectionActivity a) throws Exception {
		// Clears earlier starts so the wait below sees only the one this press causes.
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(R.id.button_next).performClick();
		// When the result carries a watermark, Next first shows the watermark_pro notice, and
		// confirming it lets the save go on.
		if (a.filmView.result().hasWatermark) {
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.watermark_pro), shadowOf(notice).getMessage().toString());
			Click(notice, DialogInterface.BUTTON_POSITIVE);
		}
		WaitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(DrawingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		return ReadPrivate(a, "watermarkedImage");
	}

	@Test
	public void frameColourGradientAndClear() throws Exception {
		FilmSelectionActivity a = StartFilm(org.robolectric.RuntimeEnvironment.getApplication());
		a.findViewById(R.id.button_color).performClick();
		// Item 1 of the colour menu leads to the picker for the first gradient colour. Item 3 sets
		// plain white, and item 0 leads to the picker for a single colour.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		PickBlue(a);
		assertEquals(0xff0000ff, a.filmView.getGradientColor1());
		a.findViewById(R.id.button_color).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(0xffffffff, a.filmView.getSingleColor());
		a.findViewById(R.id.button_color).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PickBlue(a);
		assertEquals(0xff0000ff, a.filmView.getSingleColor());

		Bitmap result = Next(a);
		// The framed result is 540 by 860. (10,10) lies on the frame, now blue, and (270,384) lies
		// inside the photo window, still the green photo.
		assertEquals(540, result.getWidth());
		assertEquals(860, result.getHeight());
		assertEquals(0xff0000ff, result.getPixel(10, 10));
		assertEquals(0xff00ff00, result.getPixel(270, 384));
	}

	@Test
	public void aFailedWriteStillClosesTheDialogAndMovesOn() throws Exception {
		FilmSelectionActivity a = StartFilm(org.robolectric.RuntimeEnvironment.getApplication());
		// A directory with the output's name makes writing watermarkedImage fail.
		new File(a.getFilesDir(), "watermarkedImage").mkdirs();
		a.findViewById(R.id.button_next).performClick();
		WaitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(DrawingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The failure shows only as a toast: the progress dialog is closed and the drawing screen
		// still opens.
		assertEquals(a.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void watermarkFromAFilePlacedTiledBlendedAndFaded() throws Exception {
		FilmSelectionActivity a = StartFilm(org.robolectric.RuntimeEnvironment.getApplication());
		Bitmap mark = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		mark.eraseColor(Color.RED);
		File file = new File(Environment.getExternalStorageDirectory(), "mark.png");
		FileOutputStream out = new FileOutputStream(file);
		mark.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		a.findViewById(R.id.button_image).performClick();
		// The image button first asks a question that is answered with its negative button, then
		// offers a source list whose item 0 starts ACTION_PICK.
		Click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		View tools = a.findViewById(R.id.watermark_tools);
		assertEquals(View.VISIBLE, tools.getVisibility());

		// placed: it starts centred, over the photo window, where the frame is clear; dragged down
		// by 400 frame pixels it lies on the frame's bottom margin
		((android.widget.ToggleButton) a.findViewById(R.id.toogleButton_adjust)).setChecked(true);
		// scale maps frame pixels to view pixels for a frame fitted inside the view, so a drag of
		// 400 frame pixels is 400 * scale on screen.
		View preview = a.findViewById(R.id.imageView_preview);
		float scale = Math.min(preview.getWidth() / 540f, preview.getHeight() / 860f);
		EditPhotoTest.Touch(preview, MotionEvent.ACTION_DOWN, 50, 50);
		EditPhotoTest.Touch(preview, MotionEvent.ACTION_MOVE, 50, 50 + 400 * scale);
		EditPhotoTest.Touch(preview, MotionEvent.ACTION_UP, 50, 50 + 400 * scale);
		Bitmap placed = Next(a);
		// Finished here so the second part below starts a fresh screen from this context.
		a.finish();
		// (270,830) is on the bottom margin under the dragged mark, (200,830) beside the mark
		// stays white, and (270,430) is still photo.
		assertEquals(Color.RED, placed.getPixel(270, 830));
		assertEquals(Color.WHITE, placed.getPixel(200, 830));
		assertEquals(Color.GREEN, placed.getPixel(270, 430));

		a = StartFilm(a);
		// The watermark is set directly and the tools are shown by hand, skipping the picker used
		// above.
		a.filmView.setFilmWatermark(file.getPath(), false);
		a.findViewById(R.id.watermark_tools).setVisibility(View.VISIBLE);
		tools = a.findViewById(R.id.watermark_tools);
		// Mode item 1 and blend item 0 give the tiled, multiplied mark that the checks below
		// expect.
		tools.findViewById(R.id.button_watermarkMode).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		tools.findViewById(R.id.button_blendMode).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		tools.findViewById(R.id.imageButton_opacity).performClick();
		AlertDialog opacity = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.SeekBar) shadowOf(opacity).getView()).setProgress(128);
		// Seek bar progress 128 becomes the watermark level once the dialog is confirmed.
		Click(opacity, DialogInterface.BUTTON_POSITIVE);
		assertEquals(128, a.filmView.getWatermarkLevel());
		Bitmap tiled = Next(a);
		// tiled, half opaque and multiplied into the white frame: pink all over the frame, the
		// photo untouched
		for (int pixel : new int[] { tiled.getPixel(5, 5), tiled.getPixel(530, 850) }) {
			// Multiplying white by red gives red, and blending that at 128/255 over white leaves
			// red at 255 and green near 255 × 127/255 ≈ 127, inside the 100 to 160 window.
			assertEquals(255, Color.red(pixel));
			assertTrue(Color.green(pixel) > 100 && Color.green(pixel) < 160);
		}
		assertEquals(Color.GREEN, tiled.getPixel(270, 384));
	}

	@Test
	public void drawRegionEraseAndSave() throws Exception {
		// The drawing screen opens on whatever watermarkedImage holds, here a plain white 540 by
		// 860 frame.
		Bitmap framed = Bitmap.createBitmap(540, 860, Bitmap.Config.ARGB_8888);
		framed.eraseColor(Color.WHITE);
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		FileOutputStream out = app.openFileOutput("watermarkedImage", Context.MODE_PRIVATE);
		framed.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		final DrawingActivity a = Robolectric.buildActivity(DrawingActivity.class).setup().get();
		View canvas = a.findViewById(R.id.imageViewer);
		ViewGroup tools = (ViewGroup) a.findViewById(R.id.pan_tools);
		// The pen tools start hidden and appear with draw mode, labelled with the marker string.
		assertEquals(View.GONE, tools.getVisibility());

		a.findViewById(R.id.radioButton_draw).performClick();
		assertEquals(View.VISIBLE, tools.getVisibility());
		assertEquals(a.getString(R.string.marker), ((android.widget.TextView) tools.getChildAt(0)).getText().toString());
		Stroke(canvas, 50, 100, 300, 100);
		a.findViewById(R.id.radioButton_region).performClick();
		// Region mode hides tool child 3; the touches then run from (50,300) through (300,300) to
		// (300,500).
		assertEquals(View.GONE, tools.getChildAt(3).getVisibility());
		EditPhotoTest.Touch(canvas, MotionEvent.ACTION_DOWN, 50, 300);
		EditPhotoTest.Touch(canvas, MotionEvent.ACTION_MOVE, 300, 300);
		EditPhotoTest.Touch(canvas, MotionEvent.ACTION_MOVE, 300, 500);
		EditPhotoTest.Touch(canvas, MotionEvent.ACTION_UP, 300, 500);

		a.findViewById(R.id.radioButton_eraser).performClick();
		// In eraser mode child 3 opens a dialog whose negative button keeps the drawing; the
		// positive press on the same button at the end finishes the screen.
		tools.getChildAt(3).performClick();
		Click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// The eraser stroke at y = 600 crosses neither the marker line nor the region.
		Stroke(canvas, 50, 600, 300, 600);
		a.findViewById(R.id.imageButton_save).performClick();
		final File dir = new File(Environment.getExternalStorageDirectory(), "MICcamera/Instax");
		// Both checks are needed, because until the save finishes the latest dialog may be an
		// earlier one.
		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& a.getString(R.string.go_gallery).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		Bitmap saved = BitmapFactory.decodeFile(dir.listFiles()[0].getPath());
		assertEquals(540, saved.getWidth());
		// (175,100) is the middle of the marker stroke and must be strongly red; (260,340) lies
		// inside the traced region and must have lost green.
		int marker = saved.getPixel(175, 100);
		assertTrue(Color.red(marker) > 200 && Color.green(marker) < 120);
		assertTrue(Color.green(saved.getPixel(260, 340)) < 150);
		Cursor row = a.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { dir.listFiles()[0].getPath() }, null);
		assertEquals(1, row.getCount());
		row.close();

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.go_gallery), shadowOf(done).getMessage().toString());
		// The positive button on the done dialog must open GalleryTabActivity.
		Click(done, DialogInterface.BUTTON_POSITIVE);
		assertEquals(GalleryTabActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		tools.getChildAt(3).performClick();
		Click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void drawingSaveWithoutStorageAlertsOnTheScreen() throws Exception {
		Bitmap framed = Bitmap.createBitmap(540, 860, Bitmap.Config.ARGB_8888);
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		FileOutputStream out = app.openFileOutput("watermarkedImage", Context.MODE_PRIVATE);
		framed.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		DrawingActivity a = Robolectric.buildActivity(DrawingActivity.class).setup().get();
		// Storage is unmounted after setup, so the screen opens normally and only the save meets
		// it.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		a.findViewById(R.id.imageButton_save).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.sd_not_ready), shadowOf(alert).getMessage().toString());
		// Nothing is written, and after the alert the screen keeps working: draw mode still shows
		// its tools.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "MICcamera/Instax").exists());
		Click(alert, DialogInterface.BUTTON_POSITIVE);
		a.findViewById(R.id.radioButton_draw).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.pan_tools).getVisibility());
	}
}
