/*
 * Robolectric tests of EditPhotoActivity, with helpers that ChainTest also uses. Open builds the
 * screen step by step, drawing the preview once between create and start. It then waits with Idle
 * until the filtered bitmap exists and the loading layout is gone, and dismisses the latest
 * dialog. Tests then act through buttons, dialogs and raw touch events on the preview, and check
 * pixels by drawing the preview view into a 538 by 860 bitmap. Near gives each channel a slack of
 * under 40, since JPEG and filters shift colours.
 */
package com.melvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore.Images;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ZoomControls;

import com.melvivik.host.Device;
import com.melvivik.imgprocess.XPro2Filter;
import com.melvivik.view.DrawableView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoTest {
	/**
	 * The fill of every test picture; Near against it tells photo pixels apart from frame or ink.
	 */
	static final int PHOTO_COLOR = 0xff2060c0;

	@Before
	public void setUp() throws Exception {
		Device.Setup();
	}

	static void WaitFor(Callable<Boolean> done) throws Exception {
		// Up to 1500 rounds of 20 ms, about 30 seconds, each draining the main looper. Unlike
		// CameraTest's WaitFor, it fails with "timed out" if done is still false.
		for (int i = 0; i < 1500 && !done.call(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", done.call());
	}

	/** A solid landscape JPEG of the given size, as a user's picture. */
	static String MakePicture(int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(PHOTO_COLOR);
		// The name carries the size, so pictures of different sizes never overwrite each other,
		// while equal sizes reuse one file.
		File f = new File(Environment.getExternalStorageDirectory(), "input" + w + "x" + h + ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		// JPEG at quality 95 shifts colours slightly, which Near allows for.
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return f.getPath();
	}

	/** The parcelled size of a screen's saved state, which one binder transaction must carry: photos stay out of it. */
	static int SavedStateSize(ActivityController<?> c) {
		Bundle state = new Bundle();
		c.saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// dataSize after writeToParcel is the byte count that the tests bound.
		int size = parcel.dataSize();
		parcel.recycle();
		return size;
	}

	static EditPhotoActivity Idle(final EditPhotoActivity a) throws Exception {
		// A non-null mFiltered alone is not enough; the loading layout must also be hidden before
		// the screen counts as idle.
		WaitFor(() -> a.mFiltered != null && a.findViewById(R.id.LinearLayout_Loading).getVisibility() == View.GONE);
		return a;
	}

	static ActivityController<EditPhotoActivity> Open(String file) throws Exception {
		ActivityController<EditPhotoActivity> c = Robolectric.buildActivity(EditPhotoActivity.class,
				new Intent().putExtra("fileName", file)).create();
		// a device may draw a frame while the default filter still runs
		Preview(c.get(), 538, 860);
		// postCreate is called by hand because the lifecycle steps run one by one rather than
		// through setup.
		c.start().postCreate(null).resume().visible();
		Idle(c.get());
		// Dismisses the dialog shown while opening, so it is not on screen when the test begins.
		ShadowDialog.getLatestDialog().dismiss();
		return c;
	}

	/** What the preview holds: DrawableView starts at the identity pose. */
	static Bitmap Preview(EditPhotoActivity a, int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Drawing the view into an offscreen canvas captures it with its current pan and zoom.
		a.findViewById(R.id.ImageView_Pre).draw(new Canvas(b));
		return b;
	}

	static void Pick(Dialog dialog, int pos) {
		AdapterView<?> list = (AdapterView<?>) dialog.findViewById(R.id.Gallery);
		// Calls the Gallery's item listener directly, with the position as id.
		list.getOnItemClickListener().onItemClick(list, null, pos, pos);
	}

	static boolean Near(int a, int b) {
		// Each of red, green and blue must differ by less than 40; alpha is not compared.
		return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 40;
	}

	@Test
	public void opensPhotoCroppedInTheFrame() throws Exception {
		EditPhotoActivity a = Open(MakePicture(600, 900)).get();
		// A 600 by 900 picture is cropped to a 460 by 620 photo. The preview shows the photo at
		// (269,384) and the frame at (10,10).
		assertEquals(460, a.mPhoto.getWidth());
		assertEquals(620, a.mPhoto.getHeight());
		Bitmap shown = Preview(a, 538, 860);
		assertTrue(Near(PHOTO_COLOR, shown.getPixel(269, 384)));
		assertFalse(Near(PHOTO_COLOR, shown.getPixel(10, 10)));

		EditPhotoActivity exact = Open(MakePicture(460, 620)).get();
		// A picture already 460 by 620 must still leave a live mPhoto, not a recycled one.
		assertFalse(exact.mPhoto.isRecycled());
		assertTrue(Near(PHOTO_COLOR, Preview(exact, 538, 860).getPixel(269, 384)));
	}

	@Test
	public void filterFromThePickerChangesThePhotoAndSurvivesRecreation() throws Exception {
		ActivityController<EditPhotoActivity> c = Open(MakePicture(600, 900));
		EditPhotoActivity a = c.get();
		int before = Preview(a, 538, 860).getPixel(269, 384);
		// Clearing mFiltered makes Idle wait for the new filter's result instead of seeing the old
		// one.
		a.mFiltered = null;
		a.findViewById(R.id.ImageButton_Filter).performClick();
		// Gallery position 9 must give an XPro2Filter.
		Pick(ShadowDialog.getLatestDialog(), 9);
		Idle(a);
		assertTrue(a.mFilter instanceof XPro2Filter);
		assertNotEquals(before, Preview(a, 538, 860).getPixel(269, 384));

		// The filter survives recreate while the saved state stays under 20000 bytes, so the
		// bitmaps are not what carries it.
		assertTrue(SavedStateSize(c) < 20000);
		c.recreate();
		EditPhotoActivity again = Idle(c.get());
		assertTrue(again.mFilter instanceof XPro2Filter);
	}

	@Test
	public void rotateTurnsThePhoto() throws Exception {
		EditPhotoActivity a = Open(MakePicture(600, 900)).get();
		a.mFiltered = null;
		a.findViewById(R.id.ImageButton_RotateClock).performClick();
		Idle(a);
		// A clockwise turn of 460 by 620 gives 620 by 460 for both the photo and the filtered
		// copy; the counter-clockwise turn brings the width back to 460.
		assertEquals(620, a.mPhoto.getWidth());
		assertEquals(460, a.mPhoto.getHeight());
		assertEquals(620, a.mFiltered.getWidth());
		a.mFiltered = null;
		a.findViewById(R.id.ImageButton_RotateCClock).performClick();
		Idle(a);
		assertEquals(460, a.mPhoto.getWidth());
	}

	@Test
	public void filmBackColourTintsOnlyTheFrame() throws Exception {
		EditPhotoActivity a = Open(MakePicture(600, 900)).get();
		Bitmap before = Preview(a, 538, 860);
		a.findViewById(R.id.ImageButton_FilmBack).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 3 of the film back menu recolours the frame. The wait polls the corner until it
		// changes, and then the photo centre must match its earlier colour.
		shadowOf(dialog).clickOnItem(3);
		WaitFor(() -> before.getPixel(10, 10) != Preview(a, 538, 860).getPixel(10, 10));
		Bitmap after = Preview(a, 538, 860);
		assertTrue(Near(before.getPixel(269, 384), after.getPixel(269, 384)));
	}

	static void Touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void zoomAndPanMoveThePhoto() throws Exception {
		EditPhotoActivity a = Open(MakePicture(600, 900)).get();
		DrawableView preview = (DrawableView) a.findViewById(R.id.ImageView_Pre);
		Touch(preview, MotionEvent.ACTION_DOWN, 100, 100);
		Touch(preview, MotionEvent.ACTION_MOVE, 130, 140);
		Touch(preview, MotionEvent.ACTION_UP, 130, 140);
		Bitmap panned = Preview(a, 538, 860);
		// A drag of 30 right and 40 down leaves (5,5) above and left of the moved frame, so
		// nothing is drawn there.
		assertEquals(0, Color.alpha(panned.getPixel(5, 5)));
		assertTrue(Near(PHOTO_COLOR, panned.getPixel(39 + 35, 74 + 45)));

		// ZoomControls: child 0 zooms out, child 1 zooms in, about the view centre. The frame's
		// corner (0,0), now at (30,40), moves toward the centre and back.
		ZoomControls zoom = (ZoomControls) a.findViewById(R.id.ZoomControls);
		float cx = preview.getWidth() / 2f, cy = preview.getHeight() / 2f;
		((android.view.ViewGroup) zoom).getChildAt(0).performClick();
		// Zooming out scales by 0.8 about the centre. The corner at (30,40) moves to cx + (30 -
		// cx) × 0.8, so the pixel 3 up-left of it must be clear and the one 3 down-right must be
		// drawn.
		int x = Math.round(cx + (30 - cx) * 0.8f), y = Math.round(cy + (40 - cy) * 0.8f);
		Bitmap zoomed = Preview(a, 538, 860);
		assertEquals(0, Color.alpha(zoomed.getPixel(x - 3, y - 3)));
		assertTrue(Color.alpha(zoomed.getPixel(x + 3, y + 3)) > 0);
		((android.view.ViewGroup) zoom).getChildAt(1).performClick();
		Bitmap back = Preview(a, 538, 860);
		// Zooming in again puts the corner back at (30,40), checked 3 pixels to either side.
		assertEquals(0, Color.alpha(back.getPixel(27, 37)));
		assertTrue(Color.alpha(back.getPixel(33, 43)) > 0);
	}

	static void Stroke(View v, float x0, float y0, float x1, float y1) {
		Touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		// Ten evenly spaced moves between down and up give a continuous stroke.
		for (int i = 1; i <= 10; i++)
			Touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		Touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	static Dialog PaintMenu(EditPhotoActivity a) {
		// The Draw radio button opens the paint menu; returning it lets tests choose a mode or
		// dismiss it.
		a.findViewById(R.id.RadioButton_Draw).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void drawEraseEraseAllAndSave() throws Exception {
		EditPhotoActivity a = Open(MakePicture(600, 900)).get();
		View preview = a.findViewById(R.id.ImageView_Pre);
		PaintMenu(a).dismiss();
		Stroke(preview, 100, 200, 400, 200);
		// The first stroke uses the mode active on entry, which must pull blue below 80 at its
		// midpoint.
		assertTrue(Color.blue(Preview(a, 538, 860).getPixel(250, 200)) < 80);
		Dialog menu = PaintMenu(a);
		menu.findViewById(R.id.RadioButton_Paint).performClick();
		menu.dismiss();
		a.findViewById(R.id.ImageButton_PenSize).performClick();
		AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
		// The pen size dialog is confirmed unchanged before the second stroke.
		size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Stroke(preview, 100, 300, 400, 300);
		Bitmap drawn = Preview(a, 538, 860);
		assertTrue(Color.blue(drawn.getPixel(250, 300)) < 80);

		menu = PaintMenu(a);
		menu.findViewById(R.id.RadioButton_Erase).performClick();
		menu.dismiss();
		// An erase stroke at y = 500 must show the photo again there in the saved file.
		Stroke(preview, 100, 500, 400, 500);
		File dir = new File(Environment.getExternalStorageDirectory(), "MICcamera/Instax");
		// The save is checked right after the click with no wait. Exactly one file must be in
		// MICcamera/Instax, 538 wide like the preview.
		a.findViewById(R.id.ImageButton_Save).performClick();
		File[] saved = dir.listFiles();
		assertEquals(1, saved.length);
		Bitmap out = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(538, out.getWidth());
		assertTrue(Color.blue(out.getPixel(250, 300)) < 80);
		assertTrue(Near(PHOTO_COLOR, out.getPixel(250, 500)));
		Cursor row = a.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { saved[0].getPath() }, null);
		assertEquals(1, row.getCount());
		row.close();

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.go_gallery), shadowOf(done).getMessage().toString());
		menu = PaintMenu(a);
		// Erase all removes the stroke at y = 300 from the preview, while the saved file keeps it.
		menu.findViewById(R.id.ImageButton_EraseAll).performClick();
		assertTrue(Near(PHOTO_COLOR, Preview(a, 538, 860).getPixel(250, 300)));

		// Confirming the done dialog afterwards still goes to GalleryTabActivity.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(GalleryTabActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void missingOrUnreadableFileCloses() throws Exception {
		EditPhotoActivity a = Robolectric.buildActivity(EditPhotoActivity.class).setup().get();
		// Without fileName the screen shows pick_img_failed and finishes on the negative button.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.pick_img_failed), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());

		File junk = new File(Environment.getExternalStorageDirectory(), "junk.jpg");
		// An empty file is not a decodable image: the screen shows the same message as a toast,
		// finishes, and leaves mFiltered null.
		new FileOutputStream(junk).close();
		EditPhotoActivity b = Robolectric.buildActivity(EditPhotoActivity.class,
				new Intent().putExtra("fileName", junk.getPath())).setup().get();
		assertEquals(a.getString(R.string.pick_img_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(b.isFinishing());
		assertNull(b.mFiltered);
	}
}
