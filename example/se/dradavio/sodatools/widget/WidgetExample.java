/*
 * Builds a bare activity under Robolectric, stacks three widget demos in one vertical layout,
 * waits for the image to load and then saves a screenshot. The sectioned list and the plain list
 * share the free height, while the image keeps a fixed box between them. Main-looper work is only
 * run when the test idles the looper, so the wait loop both polls for the drawable and drives any
 * loading that the image view posts back to the main thread.
 */
package se.dradavio.sodatools.widget;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import se.dradavio.autoflasher.R;
import se.dradavio.autoflasher.Screenshot;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widget library's example, under Robolectric: a SectionListView with a SectionAdapter of two
 * sections, a WebImageView loading an image from a file: URL and a SuperArrayAdapter on a ListView.
 * Writes target/widgets.png. Run: mvn -q test -Dtest=WidgetExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetExample {

	@Test
	public void show() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		SectionListView sections = new SectionListView(activity);
		sections.setSidePadding(16);
		sections.setAdapter(new SectionAdapter(activity, R.layout.list_item_section, new ArrayList<Object>(Arrays.asList(
				"Roms",
				new OneLineSectionListItem("lineage-21.zip", activity),
				new TwoLineSectionListItem("gapps-arm64.zip", "2026-12-01, 160 MB", activity),
				"Kernels",
				new EmptySectionListItem("No kernels", Color.GRAY, activity)))));
		// A height of 0 with weight 1 here and on the plain list below splits the height that is
		// left after the image's fixed 96 by 96 box evenly between the two lists.
		layout.addView(sections, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		WebImageView image = new WebImageView(activity);
		// The file: URL comes from a path relative to the working directory, so the example must
		// run from the project root, where src/main/res exists.
		image.setImageFromUrl(activity, new File("src/main/res/drawable/ic_zip.png").toURI().toString());
		layout.addView(image, new LinearLayout.LayoutParams(96, 96));

		ListView plain = new ListView(activity);
		plain.setAdapter(new SuperArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("SuperArrayAdapter row 1", "SuperArrayAdapter row 2")));
		layout.addView(plain, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		activity.setContentView(layout);
		// This loop runs at most 500 rounds of 10 ms, about five seconds. It stops early once the
		// image view has a drawable, so the screenshot waits only as long as loading needs.
		for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		Screenshot.save(activity, "widgets");
	}
}
