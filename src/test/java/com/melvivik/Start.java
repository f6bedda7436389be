/*
 * Device.Setup prepares the host before Robolectric builds and sets up MICCamActivity. The
 * activity's decor view is then drawn into a bitmap of the same size and saved as a PNG. Print
 * then walks that view tree depth first, writing one line per visible view.
 */
package com.melvivik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvivik.host.Device;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README): opens the launcher screen on the Robolectric host, writes a
 * screenshot to target/start.png and prints what the screen shows. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Device.Setup();
		MICCamActivity activity = Robolectric.buildActivity(MICCamActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// The decor view is already laid out after setup(), so its width and height give the
		// screenshot size. With the xhdpi qualifier a full-screen window would be 720x1280.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The target folder must already exist, or this constructor throws FileNotFoundException.
		FileOutputStream out = new FileOutputStream("target/start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen " + activity.getClass().getSimpleName() + " (" + root.getWidth() + "x"
				+ root.getHeight() + "), screenshot target/start.png:");
		Print(root, "  ");
	}

	static void Print(View view, String indent) {
		// A view that is not VISIBLE is skipped together with its whole subtree, so a GONE or
		// INVISIBLE parent hides all its children from the listing.
		if (view.getVisibility() != View.VISIBLE)
			return;
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (view.getContentDescription() != null)
			text += " [" + view.getContentDescription() + "]";
		// Only ids whose top byte is 0x7f, the app's own resource ids, get a name. Other ids, such
		// as framework ones or generated ones, are not named.
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f)
			text += " #" + view.getResources().getResourceEntryName(view.getId());
		// For example, a disabled Button showing OK with id ok prints its indent, then Button "OK"
		// #ok (disabled).
		System.out.println(indent + view.getClass().getSimpleName() + text + (view.isEnabled() ? "" : " (disabled)"));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				Print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
