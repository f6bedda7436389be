/*
 * Robolectric tests of MICCamActivity that build the screen, drive it through its views and check
 * the hint text, button states, the saved file and its media-store row, alerts and the next
 * started activity. Robolectric's ShadowCamera lets a test fire the autofocus callback directly.
 * The shot is waited for with WaitFor because it finishes after the click returns. Device.Setup
 * runs before every test.
 */
package com.melvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvivik.host.Device;
import com.melvivik.view.MelviVik;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

	@Before
	public void setUp() throws Exception {
		Device.Setup();
	}

	/**
	 * Polls done up to 200 times, sleeping 20 ms and draining the main looper each round, so it
	 * gives up after about 4 seconds. It does not fail on timeout; the assertions that follow
	 * report it.
	 */
	static void WaitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void shootFocusAndOpenEditor() throws Exception {
		final MICCamActivity activity = Robolectric.buildActivity(MICCamActivity.class).setup().get();
		assertTrue(activity.mCamera != null);
		ImageView film = ((MelviVik) activity.findViewById(R.id.MiniInstax)).GetFilmView();
		final TextView hint = (TextView) activity.findViewById(R.id.TextView_Hint);

		// A long press on the film asks for focus; firing the shadow callback with success must
		// set the hint to the focused string.
		film.performLongClick();
		ShadowCamera camera = shadowOf(activity.mCamera);
		camera.invokeAutoFocusCallback(true, activity.mCamera);
		assertEquals(activity.getString(R.string.focused), hint.getText().toString());

		// A plain click takes the picture; Ok becoming enabled marks the end of the save, after
		// which Retake must be enabled too.
		film.performClick();
		WaitFor(() -> activity.findViewById(R.id.ImageButton_Ok).isEnabled());
		assertTrue(activity.findViewById(R.id.ImageButton_Retake).isEnabled());
		assertEquals(activity.getString(R.string.press_green), hint.getText().toString());
		File file = new File(activity.mFile);
		assertTrue(file.exists());
		assertTrue(file.getParent().endsWith("/MICcamera/Original"));
		// The month is Calendar.MONTH plus one because Calendar counts months from zero; no field
		// is zero-padded, and a space follows the day.
		java.util.Calendar today = java.util.Calendar.getInstance();
		assertTrue(file.getName(), file.getName().startsWith("mini_instax_cam-" + today.get(java.util.Calendar.YEAR) + "-"
				+ (today.get(java.util.Calendar.MONTH) + 1) + "-" + today.get(java.util.Calendar.DAY_OF_MONTH) + " "));
		// The saved path must appear exactly once in the media store's _data column.
		Cursor row = activity.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { activity.mFile }, null);
		assertEquals(1, row.getCount());
		row.close();

		activity.findViewById(R.id.ImageButton_Ok).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditPhotoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(activity.mFile, next.getStringExtra("fileName"));
	}

	@Test
	public void aShotThatCannotBeSavedSaysSoAndOpensNothing() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "MICcamera");
		folder.mkdirs();
		// A plain file named Original takes the place of the directory the shot is written to in
		// the test above, so the save has nowhere to go.
		new File(folder, "Original").createNewFile();
		final MICCamActivity activity = Robolectric.buildActivity(MICCamActivity.class).setup().get();
		// mFile is preset to another path, so Ok staying disabled below cannot come from mFile
		// being unset.
		activity.mFile = new File(Environment.getExternalStorageDirectory(), "earlier.jpg").getPath();
		((MelviVik) activity.findViewById(R.id.MiniInstax)).GetFilmView().performClick();
		final TextView hint = (TextView) activity.findViewById(R.id.TextView_Hint);
		// Retake is the signal that the shot has finished here, since Ok stays disabled.
		WaitFor(() -> activity.findViewById(R.id.ImageButton_Retake).isEnabled());
		assertEquals(activity.getString(R.string.failed), hint.getText().toString());
		assertFalse(activity.findViewById(R.id.ImageButton_Ok).isEnabled());
	}

	@Test
	public void closingTheScreenStopsTheOrientationSensor() {
		ActivityController<MICCamActivity> controller = Robolectric.buildActivity(MICCamActivity.class);
		SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before setup so the activity finds it while starting; exactly
		// one listener is then expected.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller.setup();
		assertEquals(1, shadowOf(sensors).getListeners().size());
		// Running pause, stop and destroy must leave no listener registered.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void openedPictureGoesToFilters() throws Exception {
		MICCamActivity activity = Robolectric.buildActivity(MICCamActivity.class).setup().get();
		File picture = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
		picture.createNewFile();
		ContentValues v = new ContentValues();
		v.put(Images.Media.DATA, picture.getPath());
		v.put(Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = activity.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, v);

		// Open must launch ACTION_PICK for a result. Answering with the inserted media-store uri
		// must start FilterSelectionActivity with the path stored in that row.
		activity.findViewById(R.id.ImageButton_Open).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(FilterSelectionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(picture.getPath(), next.getStringExtra("fileName"));
	}

	@Test
	public void noCameraSaysNotReady() {
		ActivityController<MICCamActivity> controller = Robolectric.buildActivity(MICCamActivity.class).setup();
		MICCamActivity activity = controller.get();
		// After pause and stop the camera field is null, so a film click must show the
		// camera_not_ready alert instead of shooting.
		controller.pause().stop();
		assertFalse(activity.mCamera != null);
		((MelviVik) activity.findViewById(R.id.MiniInstax)).GetFilmView().performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.camera_not_ready), shadowOf(dialog).getMessage().toString());
	}
}
