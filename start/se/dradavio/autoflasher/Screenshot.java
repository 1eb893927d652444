/*
 * Start calls save after setting up the activity and idling the looper, because the decor view
 * must already be laid out: a width or height of 0 makes createBitmap throw.
 */
package se.dradavio.autoflasher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes a PNG of an activity's window under target/ and prints the texts it shows.
 */
public class Screenshot {

	public static void save(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// FileOutputStream does not create the target directory, so it must already exist.
		OutputStream out = new FileOutputStream("target/" + name + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("wrote target/" + name + ".png, showing:");
		printTexts(decor);
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped together with its whole subtree. Empty TextViews
		// are left out too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}

		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
