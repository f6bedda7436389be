/*
 * Robolectric tests for the PM side: the gallery tab, the single-paste viewer, the watermark
 * picker, the film screen's watermark upload, and the invitation notifications. They run against
 * server.pm, whose pastes, users and sessions the tests read and change. Pastes are grouped by
 * their location value: the gallery tests count "292" and the watermark tests count "687". LogIn
 * and Child are shared with the other test classes. Tests that remove or rewrite a paste restore
 * it in a finally block.
 */
package com.melvivik;

import static com.melvivik.EditPhotoTest.WaitFor;
import static com.melvivik.GalleryTabTest.Message;
import static com.melvivik.GalleryTabTest.WaitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galbetia.network.PMManager;
import com.galbetia.network.PMObject;
import com.melvivik.adapter.PMGalleryAdapter;
import com.melvivik.host.Device;
import com.melvivik.host.PMServer;
import com.melvivik.host.Replacement;
import com.melvivik.provider.WatermarkFavorite;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PMScreensTest {
	Replacement server;
	Context app;

	@Before
	public void setUp() throws Exception {
		server = Device.Setup();
		app = RuntimeEnvironment.getApplication();
	}

	/** Logs in through PMManager and stores the account, as the login screen does. */
	static void LogIn(Context app, String email, String password) throws Exception {
		// A one-element array lets the anonymous listener set the flag from inside the callback.
		final boolean[] done = new boolean[1];
		PMManager.Login(app, email, password, true, new PMManager.OnResponseListener() {
			@Override
			public void Response(PMObject object) {
				done[0] = true;
			}
		}, new PMManager.OnFailedListener() {
			@Override
			public void Failed(String error) {
			}
		});
		WaitFor(() -> done[0]);
		// The account is stored only after the server has answered, and it is marked as not a
		// guest, so later screens treat it as logged in.
		AppConfig.SetAccount(app, email, password);
		AppConfig.SetIsGuest(app, false);
	}

	/** A tab's screen started inside GalleryTabActivity, as the tab host does on a device. */
	static <T extends Activity> T Child(GalleryTabActivity tab, Class<T> type) {
		ActivityController<T> c = Robolectric.buildActivity(type);
		// The parent must be set before setup so the screen sees the tab as its parent in
		// onCreate. Setting it as the current activity makes the tab hand it later calls.
		shadowOf(c.get()).setParent(tab);
		c.setup();
		shadowOf(tab).setCurrentActivity(c.get());
		return c.get();
	}

	static int Count(Replacement server, String location) {
		int n = 0;
		for (PMServer.Paste p : server.pm.pastes.values())
			if (p.location.equals(location))
				n++;
		return n;
	}

	@Test
	public void pmGridOpensAPhotoAndUploadsFromTheDrawer() throws Exception {
		LogIn(app, "ann@photoapp.test", "annsecret1");
		GalleryTabActivity tab = Robolectric.buildActivity(GalleryTabActivity.class).setup().get();
		final PMGalleryActivity pm = Child(tab, PMGalleryActivity.class);
		final GridView grid = (GridView) pm.findViewById(R.id.Gallery);
		final int shared = Count(server, "292");
		// The grid must show every paste at location "292".
		WaitFor(() -> grid.getAdapter().getCount() == shared);

		grid.performItemClick(null, 0, 0);
		Intent open = shadowOf(pm).getNextStartedActivity();
		assertEquals(ViewPMImageActivity.class.getName(), open.getComponent().getClassName());
		String newest = null;
		// The newest paste is the last one met in iteration order, and the grid opens it for
		// position 0.
		for (PMServer.Paste p : server.pm.pastes.values())
			if (p.location.equals("292"))
				newest = p.id;
		assertEquals(newest, open.getStringExtra("pasteId"));

		GalleryTabTest.LocalPhoto("up.jpg", true);
		tab.Refresh();
		GridView local = (GridView) tab.findViewById(R.id.LocalFiles);
		// The drawer's cursor is swapped for a fresh query, so the photo just written becomes item
		// 0.
		tab.mLocalGalleryAdapter.SetCursor(tab.GetGalleryCursor());
		local.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog say = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(say).getView()).setText("From the drawer, café");
		say.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitFor(() -> grid.getAdapter().getCount() == shared + 1);
		PMServer.Paste sent = null;
		for (PMServer.Paste p : server.pm.pastes.values())
			sent = p;
		assertEquals("From the drawer, café", sent.description);
		assertEquals("292", sent.location);
		// The upload goes to location "292" under the logged-in account, id "4".
		assertEquals("4", sent.from.id);

		// 40 more pastes reuse the upload's author, date and images, with ids "90" to "939".
		for (int i = 0; i < 40; i++) {
			PMServer.Paste p = new PMServer.Paste();
			p.id = "9" + i;
			p.location = "292";
			p.from = p.target = sent.from;
			p.description = "More " + i;
			p.created = sent.created;
			p.image = p.thumb = sent.image;
			server.pm.pastes.put(p.id, p);
		}
		tab.Refresh();
		WaitFor(() -> grid.getAdapter().getCount() == 32);
		// the reload's first page is full: scrolling to its end asks for the rest
		((PMGalleryAdapter) grid.getAdapter()).onScroll(grid, 0, 32, 32);
		WaitFor(() -> grid.getAdapter().getCount() == shared + 41);
		assertEquals(shared + 41, grid.getAdapter().getCount());
		WaitForDialog(pm, R.string.share_on_fb);
	}

	@Test
	public void guestsMayNotUploadAndLogoutAsksForAnAccount() throws Exception {
		GalleryTabActivity tab = Robolectric.buildActivity(GalleryTabActivity.class).setup().get();
		PMGalleryActivity pm = Child(tab, PMGalleryActivity.class);
		// Guests are refused a PM upload.
		pm.Upload(GalleryTabTest.LocalPhoto("g.jpg", true).getPath());
		WaitForDialog(pm, R.string.guest_fb_only);

		AppConfig.SetIsGuest(app, false);
		// Logout turns the account back into a guest and asks again how to log in.
		shadowOf(pm).clickMenuItem(R.id.logout_pm);
		assertTrue(AppConfig.IsGuest(app));
		assertEquals(pm.getString(R.string.login_pm_with),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	static ViewPMImageActivity ViewPaste(String id) {
		return Robolectric.buildActivity(ViewPMImageActivity.class, new Intent().putExtra("pasteId", id)).setup().get();
	}

	@Test
	public void onePhotoWithCommentsLikeUnlikeAndComment() throws Exception {
		LogIn(app, "ann@photoapp.test", "annsecret1");
		final PMServer.Paste paste = server.pm.pastes.get("1");
		final ViewPMImageActivity a = ViewPaste("1");
		final ViewGroup comments = (ViewGroup) a.findViewById(R.id.comments);
		WaitFor(() -> comments.getChildCount() == paste.comments.size());
		assertEquals(paste.from.nickName, ((TextView) a.findViewById(R.id.Profile).findViewById(R.id.TextView_Name)).getText().toString());
		assertEquals(paste.description, ((TextView) a.findViewById(R.id.Profile).findViewById(R.id.TextView_Msg)).getText().toString());
		// The like line is the n_like format filled with the paste's like count.
		assertEquals(String.format(a.getString(R.string.n_like), paste.likes.size()),
				((TextView) a.findViewById(R.id.textView_Like)).getText().toString());
		WaitFor(() -> a.mImage != null);

		final Button like = (Button) a.findViewById(R.id.button_like);
		// User "4" is the account LogIn used. A like adds it to the paste's likes, and an unlike
		// removes it again.
		final PMServer.User ann = server.pm.users.get("4");
		like.performClick();
		WaitFor(() -> paste.likes.contains(ann) && a.getString(R.string.unlike).equals(like.getText().toString()));
		like.performClick();
		WaitFor(() -> !paste.likes.contains(ann) && a.getString(R.string.like).equals(like.getText().toString()));

		final int before = paste.comments.size();
		a.findViewById(R.id.button_comment).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Nice light");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitFor(() -> comments.getChildCount() == before + 1);
		// The comment array holds the text at index 2.
		assertEquals("Nice light", paste.comments.get(before)[2]);
		assertEquals("Nice light", ((TextView) comments.getChildAt(before).findViewById(R.id.TextView_Msg)).getText().toString());
	}

	@Test
	public void aMarkedDescriptionShowsAndRecreationKeepsThePhotoOutOfTheState() throws Exception {
		LogIn(app, "ann@photoapp.test", "annsecret1");
		PMServer.Paste paste = server.pm.pastes.get("3");
		String was = paste.description;
		// A description starting with the marked prefix must still be shown unchanged. The finally
		// block puts back the original text.
		paste.description = "@facebook]Cat";
		try {
			final ActivityController<ViewPMImageActivity> c = Robolectric.buildActivity(ViewPMImageActivity.class,
					new Intent().putExtra("pasteId", "3")).setup();
			WaitFor(() -> c.get().mImage != null);
			assertEquals("@facebook]Cat", ((TextView) c.get().findViewById(R.id.Profile).findViewById(R.id.TextView_Msg)).getText().toString());
			Bitmap photo = c.get().mImage;
			assertTrue(EditPhotoTest.SavedStateSize(c) < 20000);
			c.recreate();
			// The same bitmap object after recreate shows the photo was kept outside the saved
			// state, which stays under 20000 bytes.
			assertSame(photo, c.get().mImage);
		} finally {
			paste.description = was;
		}
	}

	@Test
	public void withoutNetworkThePhotoScreenClosesAtOnce() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ViewPMImageActivity a = ViewPaste("1");
		// Idling runs the posted work, so the screen is already finishing and shows
		// network_not_ready.
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.network_not_ready), Message((AlertDialog) ShadowDialog.getLatestDialog()));
	}

	@Test
	public void unknownPasteAndRefusedLikeShowServerError() throws Exception {
		// Id "99999" matches no paste, so loading fails with server_e.
		ViewPMImageActivity a = ViewPaste("99999");
		WaitForDialog(a, R.string.server_e);

		LogIn(app, "ann@photoapp.test", "annsecret1");
		PMServer.Paste paste = server.pm.pastes.get("2");
		ViewPMImageActivity b = ViewPaste("2");
		// The paste is removed after the screen has loaded it, so only the like request fails.
		server.pm.pastes.remove("2");
		try {
			// The reset keeps the earlier server_e dialog from satisfying the wait below.
			ShadowAlertDialog.reset();
			b.findViewById(R.id.button_like).performClick();
			WaitForDialog(b, R.string.server_e);
		} finally {
			server.pm.pastes.put("2", paste);
		}
	}

	@Test
	public void watermarkGalleryPagesTriesAndKeepsFavourites() throws Exception {
		// Tops up location "687" to 35 pastes. The loop starts at the current count, so nothing is
		// added if there are already 35 or more.
		for (int i = Count(server, "687"); i < 35; i++) {
			PMServer.Paste p = new PMServer.Paste();
			PMServer.Paste model = server.pm.pastes.get("4");
			p.id = "w" + i;
			p.location = "687";
			p.from = p.target = model.from;
			p.description = "Mark " + i;
			p.created = model.created;
			p.image = model.image;
			p.thumb = model.thumb;
			server.pm.pastes.put(p.id, p);
		}
		final WatermarkSelectionActivity a = Robolectric.buildActivity(WatermarkSelectionActivity.class).setup().get();
		final GridView grid = (GridView) a.findViewById(R.id.gridview_watermarks);
		WaitFor(() -> grid.getAdapter().getCount() >= 30);
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		// The first page holds 30 even though more exist. The sleep and idle check that nothing
		// more loads by itself.
		assertEquals(30, grid.getAdapter().getCount());
		// Passing first 20, visible 10 and total 30 reaches the end of the page, so the rest are
		// fetched.
		a.onScroll(grid, 20, 10, 30);
		WaitFor(() -> grid.getAdapter().getCount() == Count(server, "687"));
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			// The item type is not known here, so the id is read through reflection. A set the
			// size of the paste count means no paste appears twice across pages.
			java.lang.reflect.Method id = item.getClass().getMethod("getPasteID");
			id.setAccessible(true);
			ids.add((String) id.invoke(item));
		}
		assertEquals(Count(server, "687"), ids.size());

		// add the newest as a favourite with its source, then the next one without
		int last = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, last, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The positive button saves the favourite with its source. The negative button below saves
		// the next one without, leaving exactly one row whose source is NULL.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		grid.performItemClick(null, last - 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		final AdapterView<?> strip = (AdapterView<?>) a.findViewById(R.id.gallery_favor);
		WaitFor(() -> strip.getAdapter().getCount() == 2);
		Cursor rows = a.getContentResolver().query(WatermarkFavorite.Watermark.CONTENT_URI, null, "source IS NULL", null, null);
		assertEquals(1, rows.getCount());
		rows.close();

		strip.performItemClick(null, 1, 0);
		// Item 1 of the favourite's menu removes it from the strip.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		WaitFor(() -> strip.getAdapter().getCount() == 1);

		strip.performItemClick(null, 0, 0);
		// Item 0 picks the favourite. The screen finishes with RESULT_OK after saving the image as
		// downloadedWatermark.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		WaitFor(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		InputStream in = a.openFileInput("downloadedWatermark");
		Bitmap mark = BitmapFactory.decodeStream(in);
		in.close();
		// The saved watermark must keep transparency: a clear corner and an opaque centre.
		assertEquals(0, Color.alpha(mark.getPixel(0, 0)));
		assertEquals(255, Color.alpha(mark.getPixel(mark.getWidth() / 2, mark.getHeight() / 2)));
	}

	@Test
	public void filmScreenUploadsTheWatermark() throws Exception {
		LogIn(app, "bob@photoapp.test", "bobsecret1");
		// Logged in as user "5", the film screen gets a 30x30 red PNG written to the same file the
		// watermark picker saves to.
		FilmSelectionActivity a = ChainTest.StartFilm(app);
		Bitmap mark = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		mark.eraseColor(Color.RED);
		FileOutputStream out = app.openFileOutput("downloadedWatermark", Context.MODE_PRIVATE);
		mark.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		a.findViewById(R.id.button_image).performClick();
		ChainTest.Click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The started activity is answered with RESULT_OK, as if a watermark had been chosen.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		final int before = Count(server, "687");
		a.findViewById(R.id.imageButton_upload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The null check comes first, so shadowOf is never given a null dialog while waiting for
		// the title prompt.
		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
		AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(title).getView()).setText("Red square");
		title.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The upload adds one paste at "687" with the typed title, author "5" and a .png image.
		WaitFor(() -> Count(server, "687") == before + 1);
		PMServer.Paste sent = null;
		for (PMServer.Paste p : server.pm.pastes.values())
			sent = p;
		assertEquals("Red square", sent.description);
		assertEquals("5", sent.from.id);
		assertTrue(sent.image.endsWith(".png"));

		// a watermark that does not decode ends the upload with a message
		out = app.openFileOutput("downloadedWatermark", Context.MODE_PRIVATE);
		// Three bytes are not a valid image. The upload must close its progress dialog and show
		// the failed toast.
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		a.findViewById(R.id.imageButton_upload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText
				&& ShadowAlertDialog.getLatestAlertDialog() != title);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(a.handler.mLoadingPd.isShowing());
		assertEquals(a.getString(R.string.failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void invitationsNotifyOnceAndOpenTheList() throws Exception {
		LogIn(app, "demo.account@mail.example", "YOUR_DEFAULT_PASSWORD");
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		// The first start with start id 1 finds two invitations, stores the count and posts a
		// notification that opens the invitation list.
		WaitFor(() -> AppConfig.GetInviteNum(app) == 2);
		Notification n = shadowOf(manager).getNotification(NotificationService.NOTIFICATION_ID_INVITE);
		assertNotNull(n);
		assertEquals(InviteFriendNotificationActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		manager.cancelAll();
		// A second start after cancelAll finds the same invitations and must post nothing. The
		// sleep gives its check time to run.
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 2);
		Thread.sleep(500);
		assertEquals(0, shadowOf(manager).size());

		final InviteFriendNotificationActivity list = Robolectric.buildActivity(InviteFriendNotificationActivity.class).setup().get();
		final ListView rows = (ListView) list.findViewById(R.id.listView);
		WaitFor(() -> rows.getAdapter().getCount() == 2);
		rows.performItemClick(null, 0, 0);
		assertEquals(list.getString(R.string.handle_pm), Message(ShadowAlertDialog.getLatestAlertDialog()));
		// Declining turns off friend notifications and closes the list.
		list.findViewById(R.id.button_dont).performClick();
		assertFalse(AppConfig.IsFriendNotify(list));
		assertTrue(list.isFinishing());
	}
}
