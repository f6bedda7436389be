/*
 * Robolectric tests for the tab host start-up and the local screens. Start-up covers the guest or
 * login choice, the silent login of a stored account, the version check and an unreachable server.
 * The local screens are the PM login and register forms, the drawer of local photos, the photo
 * viewer and the about screen. setUp lowers the server's minimum version so start-up does not ask
 * for an update, except in the test that raises it again. The static helpers Message,
 * WaitForDialog, Sessions, Type and LocalPhoto are also used by the other test classes. Session
 * counts are taken before an action and compared afterwards, so logins from earlier steps do not
 * count.
 */
package com.melvivik;

import static com.melvivik.EditPhotoTest.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvivik.host.Device;
import com.melvivik.host.PMServer;
import com.melvivik.host.Replacement;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTabTest {
	Replacement server;

	@Before
	public void setUp() throws Exception {
		server = Device.Setup();
		// With minVersion 0 any app version passes the start-up check; anOldVersionIsAskedToUpdate
		// sets it to 2.
		server.pm.minVersion = 0;
	}

	/**
	 * Returns null when there is no dialog or it has no message. Callers can then compare with
	 * equals without a null check.
	 */
	static String Message(AlertDialog dialog) {
		CharSequence m = dialog == null ? null : shadowOf(dialog).getMessage();
		return m == null ? null : m.toString();
	}

	/**
	 * Only the latest alert dialog is checked, so a dialog with the same message from an earlier
	 * step also satisfies the wait.
	 */
	static void WaitForDialog(final Activity a, final int message) throws Exception {
		WaitFor(() -> a.getString(message).equals(Message(ShadowAlertDialog.getLatestAlertDialog())));
	}

	/**
	 * Entries with a null user are skipped, and only sessions for the given email are counted.
	 */
	static int Sessions(Replacement server, String email) {
		int n = 0;
		for (PMServer.User u : server.pm.sessions.values())
			if (u != null && u.email.equals(email))
				n++;
		return n;
	}

	@Test
	public void firstStartAsGuestAndTheTabs() throws Exception {
		final int before = Sessions(server, "guest@photoapp.example");
		GalleryTabActivity a = Robolectric.buildActivity(GalleryTabActivity.class).setup().get();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.login_pm_with), shadowOf(choice).getTitle().toString());
		// Item 0 of the choice dialog continues as a guest, which opens a new guest session on the
		// server.
		shadowOf(choice).clickOnItem(0);
		WaitFor(() -> Sessions(server, "guest@photoapp.example") > before);

		// Robolectric's TabActivity keeps the tabs as specs and starts no child screen
		ShadowTabHost tabs = shadowOf(a.getTabHost());
		assertEquals(PMGalleryActivity.class.getName(),
				shadowOf(tabs.getSpecByTag("pm")).getContentAsIntent().getComponent().getClassName());
		assertEquals(FBGalleryActivity.class.getName(),
				shadowOf(tabs.getSpecByTag("fb")).getContentAsIntent().getComponent().getClassName());
		assertEquals(a.getString(R.string.pm_gallery), ((TextView) shadowOf(tabs.getSpecByTag("pm")).getIndicatorAsView()).getText().toString());

		// Item 1 of the latest dialog must start the PM login screen for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(LoginPMMICActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	static void Type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void loginChecksTheInputAndStoresTheAccount() throws Exception {
		final LoginPMMICActivity a = Robolectric.buildActivity(LoginPMMICActivity.class).setup().get();
		// An address without a dot after the @ fails the format check before any request is sent.
		Type(a, R.id.editText_email, "ann@photoapp");
		Type(a, R.id.editText_pw, "annsecret1");
		a.findViewById(R.id.button_ok).performClick();
		assertEquals(a.getString(R.string.incorrect_email_format), Message(ShadowAlertDialog.getLatestAlertDialog()));
		Type(a, R.id.editText_email, "Ann@photoapp.test");
		// A five-character password is rejected as too short, also without a request.
		Type(a, R.id.editText_pw, "short");
		a.findViewById(R.id.button_ok).performClick();
		assertEquals(a.getString(R.string.passwd_too_short), Message(ShadowAlertDialog.getLatestAlertDialog()));

		final int before = server.pm.sessions.size();
		Type(a, R.id.editText_pw, "wrongpassword");
		a.findViewById(R.id.button_ok).performClick();
		// The session count only shows that the wrong-password request reached the server. The
		// sleep and idle below let its response run before the checks.
		WaitFor(() -> server.pm.sessions.size() > before);
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertFalse(a.isFinishing());
		assertTrue(AppConfig.IsGuest(a));

		Type(a, R.id.editText_pw, "annsecret1");
		a.findViewById(R.id.button_ok).performClick();
		WaitFor(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The email is stored exactly as typed, capital letter included, and the account's user id
		// is "4".
		assertEquals("Ann@photoapp.test", AppConfig.GetEmail(a));
		assertFalse(AppConfig.IsGuest(a));
		assertEquals("4", AppConfig.GetUserId(a));
	}

	@Test
	public void registerChecksRefusesATakenEmailThenLogsIn() throws Exception {
		final PMRegisterActivity a = Robolectric.buildActivity(PMRegisterActivity.class).setup().get();
		// A nanoTime suffix keeps the address unused across runs, so only the address already on
		// file below is refused.
		String email = "new" + System.nanoTime() + "@photoapp.test";
		Type(a, R.id.EditText_Email, email);
		Type(a, R.id.EditText_ReEmail, "other@photoapp.test");
		Type(a, R.id.EditText_Passwd, "password1");
		Type(a, R.id.EditText_RePasswd, "password1");
		a.findViewById(R.id.Button_Register).performClick();
		assertEquals(a.getString(R.string.email_not_the_same), Message(ShadowAlertDialog.getLatestAlertDialog()));
		Type(a, R.id.EditText_ReEmail, email);
		Type(a, R.id.EditText_RePasswd, "password2");
		a.findViewById(R.id.Button_Register).performClick();
		assertEquals(a.getString(R.string.not_the_same), Message(ShadowAlertDialog.getLatestAlertDialog()));

		Type(a, R.id.EditText_Email, "ann@photoapp.test");
		Type(a, R.id.EditText_ReEmail, "ann@photoapp.test");
		Type(a, R.id.EditText_RePasswd, "password1");
		a.findViewById(R.id.Button_Register).performClick();
		// That refusal text comes from the server, not from a string resource.
		WaitFor(() -> "This e-mail is already registered".equals(Message(ShadowAlertDialog.getLatestAlertDialog())));

		Type(a, R.id.EditText_Email, email);
		Type(a, R.id.EditText_ReEmail, email);
		a.findViewById(R.id.Button_Register).performClick();
		WaitFor(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(email, AppConfig.GetEmail(a));
		PMServer.User created = null;
		for (PMServer.User u : server.pm.users.values())
			if (u.email.equals(email))
				created = u;
		assertEquals(email.substring(0, email.indexOf('@')), created.nickName);
		assertEquals(1, Sessions(server, email));
	}

	@Test
	public void storedAccountLogsInSilentlyAndStartsTheNotifier() throws Exception {
		// A stored account that is not a guest must log in without asking, start
		// NotificationService, and show no dialog.
		AppConfig.SetAccount(RuntimeEnvironment.getApplication(), "bob@photoapp.test", "bobsecret1");
		AppConfig.SetIsGuest(RuntimeEnvironment.getApplication(), false);
		final int before = Sessions(server, "bob@photoapp.test");
		final GalleryTabActivity a = Robolectric.buildActivity(GalleryTabActivity.class).setup().get();
		WaitFor(() -> Sessions(server, "bob@photoapp.test") > before);
		WaitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		assertEquals(NotificationService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertNull(Message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void anOldVersionIsAskedToUpdate() throws Exception {
		// A minimum of 2 is above the app's version, so start-up asks for an update. The negative
		// button closes the tab host.
		server.pm.minVersion = 2;
		GalleryTabActivity a = Robolectric.buildActivity(GalleryTabActivity.class).setup().get();
		WaitForDialog(a, R.string.plz_update);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	@Test
	public void anUnreachableServerSaysSo() throws Exception {
		// The finally block turns the server back online even if the dialog check fails.
		server.offline = true;
		try {
			GalleryTabActivity a = Robolectric.buildActivity(GalleryTabActivity.class).setup().get();
			WaitForDialog(a, R.string.server_e);
		} finally {
			server.offline = false;
		}
	}

	/**
	 * Creates a file in the camera folder on external storage and registers it in MediaStore, so
	 * the drawer's cursor lists it. With picture false the file stays empty, which gives a photo
	 * that cannot be decoded; otherwise it holds a 120x160 JPEG of a single colour.
	 */
	static File LocalPhoto(String name, boolean picture) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "MICcamera/Instax");
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		if (picture) {
			Bitmap b = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
			b.eraseColor(0xff336699);
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		out.close();
		ContentValues v = new ContentValues();
		v.put(Images.Media.DATA, f.getPath());
		v.put(Images.Media.MIME_TYPE, "image/jpeg");
		v.put(Images.Media.DATE_ADDED, System.currentTimeMillis());
		RuntimeEnvironment.getApplication().getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, v);
		return f;
	}

	@Test
	public void drawerListsViewsAndDeletesLocalPhotos() throws Exception {
		File kept = LocalPhoto("a.jpg", true);
		File broken = LocalPhoto("b.jpg", false);
		GalleryTabActivity a = Robolectric.buildActivity(GalleryTabActivity.class).setup().get();
		final GridView grid = (GridView) a.findViewById(R.id.LocalFiles);
		// Both photos are listed, even the one that cannot be decoded.
		assertEquals(2, grid.getAdapter().getCount());

		// the broken file has no thumbnail: its cell keeps the placeholder
		grid.measure(0, 0);
		// Measuring and laying out the grid creates its cells. The sleep and idle let thumbnail
		// loading finish before the drawables are checked.
		grid.layout(0, 0, 480, 800);
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < grid.getChildCount(); i++)
			assertNotNull(((ImageView) grid.getChildAt(i).findViewById(R.id.ImageView)).getDrawable());

		grid.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewImageActivity.class.getName(), view.getComponent().getClassName());
		// Position 0 is b.jpg, the later insert. Item 1 of the photo menu opens the viewer with
		// that file's path.
		assertEquals(broken.getPath(), view.getStringExtra("fileName"));

		grid.performItemClick(null, 0, 0);
		// Item 2 asks for confirmation. Accepting it deletes the file and its row, leaving one
		// entry and the other file untouched.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.delete_image), Message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, grid.getAdapter().getCount());
		assertFalse(broken.exists());
		assertTrue(kept.exists());
	}

	@Test
	public void viewerZoomsAndSharesTheMediaUriAfterRotation() throws Exception {
		File f = LocalPhoto("c.jpg", true);
		Intent intent = new Intent().putExtra("fileName", f.getPath()).putExtra("id", 42L);
		ActivityController<ViewImageActivity> c = Robolectric.buildActivity(ViewImageActivity.class, intent).setup();
		android.view.ViewGroup zoom = (android.view.ViewGroup) c.get().findViewById(R.id.ZoomControls);
		zoom.getChildAt(1).performClick();
		zoom.getChildAt(0).performClick();
		// Zooming in both directions must not put the image into the saved state. Recreation must
		// still leave the share button working.
		assertTrue(EditPhotoTest.SavedStateSize(c) < 20000);
		c.recreate();
		c.get().findViewById(R.id.ImageButton_Share).performClick();
		Intent share = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared stream is the MediaStore content URI built from the id extra (42), not the
		// file path.
		assertEquals(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, 42),
				share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aboutShowsTheVersionAndOpensThePage() {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The version line is the app_version label followed by "1.0".
		assertEquals(a.getString(R.string.app_version) + " 1.0",
				((TextView) a.findViewById(R.id.TextView_Version)).getText().toString());
		a.findViewById(R.id.Button_Facebook).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertTrue(open.getData().toString().startsWith("http://www.facebook.com/"));
	}
}
