/*
 * Exercises SectionAdapter in a SectionListView, where plain strings in the item list act as
 * section headers and SectionListItem objects as rows. The first test reads each row's texts,
 * enabled state and pinned header state by position. The second scrolls a laid-out list and checks
 * that each visible child shows its own position's item. The third sends items through Java
 * serialization. texts flattens a view tree into one string, so a row can be compared as a whole.
 */
package se.dradavio.sodatools.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SectionListViewTest {

	/**
	 * Walks the tree depth first. A TextView gives its text plus ';' and stops there, a ViewGroup
	 * joins its children's texts in child order, and any other view gives "". A two-line row thus
	 * yields "first;second;".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + ";";
		}
		String texts = "";
		// The instanceof test in the loop condition ends the loop at once for a view that is not a
		// group.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}

	@Test
	public void sectionsShowTheirRowsAndPinnedHeaderStates() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Object> items = new ArrayList<Object>(Arrays.asList("A",
				new OneLineSectionListItem("one", activity),
				new TwoLineSectionListItem("first", "second", activity),
				"B", "C",
				new EmptySectionListItem("empty", Color.GRAY, activity)));
		SectionListView list = new SectionListView(activity);
		list.setSidePadding(8);
		SectionAdapter adapter = new SectionAdapter(activity, android.R.layout.preference_category, items);
		list.setAdapter(adapter);

		String shown = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			shown += texts(row);
			// Side padding wraps each row
			assertEquals(8, ((LinearLayout) row).getPaddingLeft());
		}
		assertEquals("A;one;first;second;B;C;empty;", shown);
		// Position 0 is header "A" and position 5 is the EmptySectionListItem, and neither is
		// enabled; the one-line row at position 1 is enabled.
		assertFalse(adapter.isEnabled(0) || adapter.isEnabled(5));
		assertTrue(adapter.isEnabled(1));

		// The expected states follow the layout. Position 1 is a row followed by another row,
		// position 2 is the last row before header B, position 3 is header B with header C next,
		// and position 4 is header C.
		assertEquals(SectionAdapter.PINNED_HEADER_VISIBLE, adapter.getHeaderState(0));
		assertEquals(SectionAdapter.PINNED_HEADER_UNTOUCHED, adapter.getHeaderState(1));
		assertEquals(SectionAdapter.PINNED_HEADER_PUSHED_UP, adapter.getHeaderState(2));
		assertEquals(SectionAdapter.PINNED_HEADER_GONE, adapter.getHeaderState(3));
		assertEquals(SectionAdapter.PINNED_HEADER_VISIBLE, adapter.getHeaderState(4));
		// A row placed ahead of every header changes position 0 from the visible state seen above
		// to gone.
		adapter.setItems(new ArrayList<Object>(Arrays.asList(new OneLineSectionListItem("before", activity), "A")));
		assertEquals(SectionAdapter.PINNED_HEADER_GONE, adapter.getHeaderState(0));
	}

	@Test
	public void scrolledRowsShowTheirOwnItems() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The same scroll check runs with side padding 24 and then 0.
		for (int padding : new int[] {24, 0}) {
			List<Object> items = new ArrayList<Object>();
			List<String> expected = new ArrayList<String>();
			for (String section : new String[] {"Alpha", "Beta", "Gamma"}) {
				items.add(section);
				expected.add(section + ";");
				for (int i = 1; i <= 4; i++) {
					items.add(i % 2 == 1 ? new OneLineSectionListItem(section + " item " + i, activity)
							: new TwoLineSectionListItem(section + " item " + i, "second line " + i, activity));
					expected.add(section + " item " + i + (i % 2 == 1 ? ";" : ";second line " + i + ";"));
				}
			}
			SectionListView list = new SectionListView(activity);
			list.setSidePadding(padding);
			list.setAdapter(new SectionAdapter(activity, android.R.layout.preference_category, items));
			// The fixed height of 300 bounds the list so that scrollListBy can move it. The looper
			// is idled after setting the content and after scrolling so that layout has run before
			// children are read.
			activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
			shadowOf(getMainLooper()).idle();
			list.scrollListBy(200);
			shadowOf(getMainLooper()).idle();

			assertTrue(list.getFirstVisiblePosition() > 0);
			for (int i = 0; i < list.getChildCount(); i++) {
				// A child's expected text comes from the first visible position plus its index, so
				// a reused view still showing an earlier item fails.
				assertEquals(expected.get(list.getFirstVisiblePosition() + i), texts(list.getChildAt(i)));
			}
		}
	}

	@Test
	public void itemsSerializeWithTheirPayload() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each item is written to a byte array and read back. Only getItem is compared, so nothing
		// else about the copy is checked.
		for (SectionAdapter.SectionListItem item : Arrays.asList(new OneLineSectionListItem("one", "One", activity),
				new TwoLineSectionListItem("two", "Two", "lines", activity))) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(item);
			Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			assertEquals(item.getItem(), ((SectionAdapter.SectionListItem) copy).getItem());
		}
	}
}
