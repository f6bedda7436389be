/*
 * Robolectric tests that drive the Facebook wall tab, the single-post viewer and the uploads. They
 * run against the server returned by Device.Setup, whose graph holds the posts, likes, comments
 * and liked pages that the tests read and change. setUp clears the static session so each test
 * starts signed out. Wall then starts the wall as a child of a real tab host, and SignIn waits for
 * the signed-in view. Tests that remove a post, clear the liked pages or take the server offline
 * put things back in finally blocks, so the shared graph is whole for the next test. ThisMonth
 * works out from the server which posts the wall's current-month request should return.
 */
package com.melvivik;

import static com.melvivik.EditPhotoTest.WaitFor;
import static com.melvivik.GalleryTabTest.Message;
import static com.melvivik.GalleryTabTest.WaitForDialog;
import static com.melvivik.PMScreensTest.Child;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.android.FBUtils;
import com.facebook.android.Feed;
import com.melvivik.adapter.GalleryAdapter;
import com.melvivik.host.Device;
import com.melvivik.host.GraphServer;
import com.melvivik.host.Replacement;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookTest {
	/**
	 * Owner id of the page whose posts the wall lists. Posts are matched against it, and it is put
	 * back into likedPages after a test empties that set.
	 */
	static final String PAGE = "176502485728310";
	/**
	 * Server from Device.Setup. Tests read its graph and flip its offline flag.
	 */
	Replacement server;
	Context app;

	@Before
	public void setUp() throws Exception {
		server = Device.Setup();
		app = RuntimeEnvironment.getApplication();
		// the app keeps one session per process; each test starts signed out
		java.lang.reflect.Field session = FBUtils.class.getDeclaredField("mFacebook");
		// setAccessible lets the test write the field even if the class hides it from outside
		// code.
		session.setAccessible(true);
		// The first null is the receiver, which reflection ignores for a static field. The second
		// null drops the stored session.
		session.set(null, null);
	}

	/**
	 * The tab activity is fully set up first, so Child can start the wall with that tab as its
	 * parent, as the tab host does on a device.
	 */
	static FBGalleryActivity Wall() {
		GalleryTabActivity tab = Robolectric.buildActivity(GalleryTabActivity.class).setup().get();
		return Child(tab, FBGalleryActivity.class);
	}

	/**
	 * Before sign-in the flipper shows child 1 (checked in the first test). Waiting for child 0
	 * therefore means the auth flow has finished.
	 */
	static void SignIn(FBGalleryActivity wall) throws Exception {
		wall.findViewById(R.id.Button_Auth).performClick();
		WaitFor(() -> ((ViewFlipper) wall.findViewById(R.id.Auth_Flipper)).getDisplayedChild() == 0);
	}

	/** The page's posts from the last day of the month before to the end of this month, as the wall asks. */
	List<String> ThisMonth() {
		// Calendar.MONTH is zero-based, hence the + 1. When MONTH returns 3, m is "4".
		java.util.Calendar now = java.util.Calendar.getInstance();
		String y = String.valueOf(now.get(java.util.Calendar.YEAR)), m = String.valueOf(now.get(java.util.Calendar.MONTH) + 1);
		// since is inclusive and until is exclusive. Adding 24 * 3600 seconds to the start of day
		// 31 moves the end past that whole day. Post times are in seconds, as the
		// currentTimeMillis() / 1000 in the tests shows.
		long since = GraphServer.Day(y + "-" + m + "-0"), until = GraphServer.Day(y + "-" + m + "-31") + 24 * 3600;
		List<String> ids = new ArrayList<String>();
		for (GraphServer.Post p : server.graph.posts.values())
			if (p.owner.equals(PAGE) && p.created >= since && p.created < until)
				ids.add(p.id);
		return ids;
	}

	/**
	 * For the row that loads more posts the item is null, which the tests use to find that row.
	 */
	static Feed Item(ListView list, int pos) {
		return (Feed) list.getAdapter().getItem(pos);
	}

	@Test
	public void signInShowsTheMonthsWallTopAndMore() throws Exception {
		final FBGalleryActivity wall = Wall();
		// Signed out, the flipper shows child 1.
		assertEquals(1, ((ViewFlipper) wall.findViewById(R.id.Auth_Flipper)).getDisplayedChild());
		SignIn(wall);
		// Sign-in must store a token that has not yet expired, the server's own user id, and
		// whether the page is liked. The liked flag is true here because the server lists PAGE in
		// likedPages.
		assertNotNull(MICPreference.Config().getFacebookAccessToken(app));
		assertTrue(MICPreference.Config().getFacebookExpireTime(app) > System.currentTimeMillis());
		assertEquals(server.graph.meId, MICPreference.Config().getFacebookUserId(app));
		assertTrue(MICPreference.Config().getFacebookLikePage(app));

		final ListView list = (ListView) wall.findViewById(R.id.Gallery);
		final int month = ThisMonth().size();
		// The wait also needs month > 0, so the seeded graph must hold at least one page post
		// dated this month. Otherwise the test waits until it fails.
		WaitFor(() -> list.getAdapter().getCount() >= month && month > 0);
		GraphServer.Post newest = null;
		for (String id : ThisMonth())
			if (newest == null || server.graph.posts.get(id).created > newest.created)
				newest = server.graph.posts.get(id);
		// The wall lists newest first, so row 0 must be the latest post in ThisMonth.
		assertEquals(newest.id, Item(list, 0).getId());

		// 31 posts dated a minute ago are more than the wall loads at once. After refresh the list
		// holds 30 posts plus the null load-more row at index 30, a count of 31.
		for (int i = 0; i < 31; i++) {
			GraphServer.Post p = server.graph.NewPost(PAGE, "100000000000002", "Carol", System.currentTimeMillis() / 1000 - 60);
			p.fields.put("message", "Busy day " + i);
		}
		shadowOf(wall).clickMenuItem(R.id.refresh);
		WaitFor(() -> list.getAdapter().getCount() == 31 && Item(list, 30) == null);
		// Clicking row 30 with a real view fetches the rest. That gives month + 31 rows: the 31
		// new posts plus the month's earlier ones, with no load-more row left.
		list.performItemClick(list.getAdapter().getView(30, null, list), 30, 0);
		WaitFor(() -> list.getAdapter().getCount() == month + 31);

		AdapterView<?> timeline = (AdapterView<?>) wall.findViewById(R.id.Timeline);
		// Row 0 comes before the month rows, which start at row 1 (see the next test). Picking it
		// reloads the list, and the wait looks for a first post with exactly two likes.
		timeline.performItemClick(null, 0, 0);
		WaitFor(() -> list.getAdapter().getCount() > 0 && Item(list, 0) != null && Item(list, 0).getLikes() == 2);
		assertEquals("My first instant photo", Item(list, 0).getMessage());
	}

	@Test
	public void timelineGivesLastDecemberItsOwnYear() throws Exception {
		AdapterView<?> timeline = (AdapterView<?>) Wall().findViewById(R.id.Timeline);
		java.util.Calendar now = java.util.Calendar.getInstance();
		// Example: with MONTH at 2, month is 3. Row 1 is March, row 2 February, row 3 January, so
		// row 4 (month + 1) is last December.
		int month = now.get(java.util.Calendar.MONTH) + 1, last = now.get(java.util.Calendar.YEAR) - 1;
		// rows count back from this month at row 1, so row month + 1 is last December
		assertEquals(last + "-12-0", ((String[]) timeline.getAdapter().getItem(month + 1))[0]);
		TextView year = (TextView) timeline.getAdapter().getView(month + 1, null, timeline).findViewById(R.id.textView_year);
		assertEquals(String.valueOf(last), year.getText().toString());
	}

	@Test
	public void aPhotoPostOpensWithItsPictureLikesAndComments() throws Exception {
		final FBGalleryActivity wall = Wall();
		SignIn(wall);
		AdapterView<?> timeline = (AdapterView<?>) wall.findViewById(R.id.Timeline);
		final ListView list = (ListView) wall.findViewById(R.id.Gallery);
		timeline.performItemClick(null, 0, 0);
		// The post with two likes is the photo post, so clicking row 0 opens the image viewer.
		WaitFor(() -> list.getAdapter().getCount() > 0 && Item(list, 0) != null && Item(list, 0).getLikes() == 2);
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(wall).getNextStartedActivity();
		assertEquals(ViewFBImageActivity.class.getName(), open.getComponent().getClassName());
		// The viewer gets the full-size image URL through the source extra.
		assertTrue(open.getStringExtra("source").endsWith("/uploads/fb-2-full.png"));

		// The post is held here so the finally block below can put it back after it is removed
		// from the graph.
		final GraphServer.Post post = server.graph.posts.get(Item(list, 0).getId());
		ActivityController<ViewFBImageActivity> c = Robolectric.buildActivity(ViewFBImageActivity.class, open).setup();
		final ViewFBImageActivity first = c.get();
		WaitFor(() -> ((ViewGroup) first.findViewById(R.id.comments)).getChildCount() == 2 && first.mImage != null);
		// A saved state under 20000 bytes, together with the assertSame after recreate, shows the
		// bitmap is carried across recreation outside the bundle.
		assertTrue(EditPhotoTest.SavedStateSize(c) < 20000);
		c.recreate();
		final ViewFBImageActivity a = c.get();
		assertSame(first.mImage, a.mImage);
		final ViewGroup comments = (ViewGroup) a.findViewById(R.id.comments);
		WaitFor(() -> comments.getChildCount() == 2);
		assertEquals("Carol", ((TextView) a.findViewById(R.id.Profile).findViewById(R.id.TextView_Name)).getText().toString());
		assertEquals("Dave", ((TextView) comments.getChildAt(0).findViewById(R.id.TextView_Name)).getText().toString());

		final Button like = (Button) a.findViewById(R.id.button_like);
		like.performClick();
		// The post starts with 2 likes. A like makes it 3 and switches the label to unlike; the
		// second click brings both back.
		WaitFor(() -> post.likes.size() == 3 && a.getString(R.string.unlike).equals(like.getText().toString()));
		like.performClick();
		WaitFor(() -> post.likes.size() == 2 && a.getString(R.string.like).equals(like.getText().toString()));

		a.findViewById(R.id.button_comment).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Love it");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitFor(() -> comments.getChildCount() == 3);
		// The new comment is the third (index 2). Its array holds the text at index 3 and the
		// author id at index 1.
		assertEquals("Love it", post.comments.get(2)[3]);
		assertEquals(server.graph.meId, post.comments.get(2)[1]);

		// a like the server refuses
		server.graph.posts.remove(post.id);
		try {
			like.performClick();
			WaitForDialog(a, R.string.server_e);
		} finally {
			server.graph.posts.put(post.id, post);
		}
	}

	@Test
	public void thePageNotLikedGatesLikesAndUploads() throws Exception {
		final FBGalleryActivity wall = Wall();
		// With no liked pages, sign-in records that the page is not liked. Both upload and like
		// must then stop at the must_like message.
		server.graph.likedPages.clear();
		try {
			SignIn(wall);
			assertFalse(MICPreference.Config().getFacebookLikePage(app));
			wall.Upload(GalleryTabTest.LocalPhoto("n.jpg", true).getPath());
			assertEquals(wall.getString(R.string.must_like), Message(ShadowAlertDialog.getLatestAlertDialog()));

			// An empty feed bundle is enough here, because the like is refused before any request
			// is made.
			Intent open = new Intent().putExtra("feed", new android.os.Bundle()).putExtra("source", "x");
			ViewFBImageActivity a = Robolectric.buildActivity(ViewFBImageActivity.class, open).setup().get();
			a.findViewById(R.id.button_like).performClick();
			assertEquals(a.getString(R.string.must_like), Message(ShadowAlertDialog.getLatestAlertDialog()));
		} finally {
			server.graph.likedPages.add(PAGE);
		}
	}

	@Test
	public void uploadFromTheDrawerPastesAndPostsToBothWalls() throws Exception {
		// A logged-in account is needed for the drawer upload, which posts to the user's own wall
		// and to the page.
		PMScreensTest.LogIn(app, "ann@photoapp.test", "annsecret1");
		final FBGalleryActivity wall = Wall();
		SignIn(wall);
		final int before = server.graph.posts.size();
		wall.Upload(GalleryTabTest.LocalPhoto("w.jpg", true).getPath());
		AlertDialog say = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(say).getView()).setText("Shared from the app");
		say.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One upload adds exactly two posts: first the user's own, then the page's.
		WaitFor(() -> server.graph.posts.size() == before + 2);
		List<GraphServer.Post> posts = new ArrayList<GraphServer.Post>(server.graph.posts.values());
		// These indexes assume posts.values() keeps insertion order.
		GraphServer.Post mine = posts.get(before), page = posts.get(before + 1);
		assertEquals(server.graph.meId, mine.owner);
		assertEquals(PAGE, page.owner);
		assertEquals("Shared from the app", page.fields.get("message"));
		assertEquals("Mini Instax Cam Galbetia Gallery", page.fields.get("name"));
		String full = (String) page.fields.get("description");
		// The page post's description holds the full URL of the uploaded image. The wall must
		// report that same URL as the exact picture source.
		assertTrue(full.startsWith(server.base + "/uploads/"));

		final ListView list = (ListView) wall.findViewById(R.id.Gallery);
		WaitFor(() -> list.getAdapter().getCount() > 0 && Item(list, 0) != null && page.id.equals(Item(list, 0).getId()));
		assertEquals(full, Item(list, 0).getExactPictureSource(FBUtils.Facebook(app)));
	}

	@Test
	public void pmUploadSharesOnFacebookAfterSigningIn() throws Exception {
		PMScreensTest.LogIn(app, "ann@photoapp.test", "annsecret1");
		// The liked-page flag is set by hand so the gate passes. Because setUp cleared the
		// session, sharing must first ask to sign in (need_auth).
		MICPreference.Config().setFacebookLikePage(app, true);
		GalleryTabActivity tab = Robolectric.buildActivity(GalleryTabActivity.class).setup().get();
		PMGalleryActivity pm = Child(tab, PMGalleryActivity.class);
		final int before = server.graph.posts.size();
		pm.ShareOnFacebook("1", "Look");
		WaitForDialog(pm, R.string.share_on_fb);
		ChainTest.Click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pm.getString(R.string.need_auth), Message(auth));
		// Accepting need_auth signs in and then finishes the share, which again adds a post on the
		// user's wall and one on the page.
		auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitFor(() -> server.graph.posts.size() == before + 2);
		List<GraphServer.Post> posts = new ArrayList<GraphServer.Post>(server.graph.posts.values());
		assertEquals(server.graph.meId, posts.get(before).owner);
		assertEquals("Look", posts.get(before).fields.get("message"));
		final String shared = posts.get(before + 1).id;
		// A newly started wall must show the shared page post at the top.
		final ListView list = (ListView) Wall().findViewById(R.id.Gallery);
		WaitFor(() -> list.getAdapter().getCount() > 0 && Item(list, 0) != null && shared.equals(Item(list, 0).getId()));
		assertEquals(shared, Item(list, 0).getId());
	}

	@Test
	public void aFailedFeedRequestEndsTheLoadingAndSaysSo() throws Exception {
		final FBGalleryActivity wall = Wall();
		SignIn(wall);
		final ListView list = (ListView) wall.findViewById(R.id.Gallery);
		List<String> added = new ArrayList<String>();
		// 31 posts make sure a load-more row exists for the offline click below.
		for (int i = 0; i < 31; i++) {
			GraphServer.Post p = server.graph.NewPost(PAGE, "100000000000002", "Carol", System.currentTimeMillis() / 1000 - 60);
			p.fields.put("message", "Quiet day " + i);
			added.add(p.id);
		}
		try {
			shadowOf(wall).clickMenuItem(R.id.refresh);
			WaitFor(() -> list.getAdapter().getCount() == 31 && Item(list, 30) == null);
			final View progress = wall.findViewById(R.id.progressBar);
			server.offline = true;
			// Toasts are reset so the wait only sees a toast raised by this step.
			ShadowToast.reset();
			list.performItemClick(list.getAdapter().getView(30, null, list), 30, 0);
			WaitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(wall.getString(R.string.network_not_ready), ShadowToast.getTextOfLatestToast());
			assertEquals(View.INVISIBLE, progress.getVisibility());
			// A failed request must also clear the adapter's loading flag and hide the progress
			// bar; otherwise further loads would stay blocked.
			assertFalse(((GalleryAdapter) list.getAdapter()).ismIsLoading());

			ShadowToast.reset();
			shadowOf(wall).clickMenuItem(R.id.refresh);
			// Only some toast is awaited here, not its text. The checks that follow are about the
			// loading state ending.
			WaitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(View.INVISIBLE, progress.getVisibility());
			assertFalse(((GalleryAdapter) list.getAdapter()).ismIsLoading());
		} finally {
			server.offline = false;
			// Removing the added ids returns the page feed to its seeded size for the next test.
			server.graph.posts.keySet().removeAll(added);
		}
	}

	@Test
	public void withoutNetworkThePostScreenCloses() {
		// With no active network the viewer finishes during setup, so an empty feed bundle is
		// enough.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ViewFBImageActivity a = Robolectric.buildActivity(ViewFBImageActivity.class,
				new Intent().putExtra("feed", new android.os.Bundle())).setup().get();
		assertTrue(a.isFinishing());
	}
}
