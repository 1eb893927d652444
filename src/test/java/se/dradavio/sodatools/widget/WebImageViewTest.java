/*
 * Writes a 4 by 3 red PNG to a temporary file and loads it into a WebImageView through the file's
 * URI. It then deletes the file and checks that a second view still gets the image. Native
 * graphics mode gives real bitmap pixels and PNG encoding, so a decoded pixel can be compared.
 */
package se.dradavio.sodatools.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebImageViewTest {

	@Test
	public void loadsAnImageFromAUrlThenFromItsCache() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File file = File.createTempFile("image", ".png");
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		String url = file.toURI().toString();

		WebImageView view = new WebImageView(activity);
		view.setImageFromUrl(activity, url);
		// The load completes asynchronously. The loop polls up to 500 times at 10 ms, about 5
		// seconds, and idles the main looper each time so the posted result reaches the view.
		for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		Bitmap loaded = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// (3, 2) is the bottom-right pixel of the 4 by 3 bitmap.
		assertEquals(Color.RED, loaded.getPixel(3, 2));

		// From the cache: at once, with the file gone
		assertTrue(file.delete());
		WebImageView background = new WebImageView(activity);
		background.setBackgroundFromUrl(activity, url, null);
		// A width of 4 matches the bitmap written earlier; no wait or looper idle comes before
		// this check.
		assertEquals(4, ((BitmapDrawable) background.getBackground()).getBitmap().getWidth());
	}
}
