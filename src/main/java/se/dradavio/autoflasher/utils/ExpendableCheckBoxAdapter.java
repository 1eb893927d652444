/*
 * Unpacks a map of titled item lists into three parallel lists (titles, groups and checked), all
 * indexed by group position, so every method looks up a group by the same index. The tick state
 * lives in checked, not in the views. getChildView binds each recycled check box from checked and
 * writes the user's ticks back into it. setCheckedItems replaces the ticks of a whole group at
 * once. getGroupItemsAndValue and getItemsWithValue read the ticks back out, pairing each item
 * with its state.
 */
package se.dradavio.autoflasher.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Expandable list with one group per map key, in the map's own order, titled by the key, and a
 * check box for each item of the group. Every item starts ticked.
 */
public class ExpendableCheckBoxAdapter<T> extends BaseExpandableListAdapter {

	/**
	 * Called after the adapter has already stored the new tick, with the item and its positions.
	 */
	public interface OnItemCheckedChangeListener<T> {
		void onCheckedChange(T object, int groupPosition, int childPosition, CompoundButton buttonView, boolean isChecked);
	}

	private final LayoutInflater inflater;
	private final int childLayoutId;
	private final int groupLayoutId;
	private final List<String> titles = new ArrayList<String>();
	private final List<List<T>> groups = new ArrayList<List<T>>();
	/**
	 * Holds one Boolean per item of the matching entry in groups. The lists must stay the same
	 * length, because both getChildView and getGroupItemsAndValue index checked with the positions
	 * from groups.
	 */
	private final List<List<Boolean>> checked = new ArrayList<List<Boolean>>();
	/**
	 * May stay null, because getChildView checks it before calling.
	 */
	private OnItemCheckedChangeListener<T> listener;

	public ExpendableCheckBoxAdapter(Context context, ExpandableListView listView, int childLayoutId, int groupLayoutId,
									 Map<String, List<T>> items) {
		this.inflater = LayoutInflater.from(context);
		this.childLayoutId = childLayoutId;
		this.groupLayoutId = groupLayoutId;

		// The map's iteration order fixes the group order. A LinkedHashMap keeps insertion order,
		// while a HashMap gives no set order.
		for (Map.Entry<String, List<T>> entry : items.entrySet()) {
			titles.add(entry.getKey());
			groups.add(entry.getValue());
			// Each group gets its own ArrayList because Collections.nCopies returns an immutable
			// list, and ticks are later set in place. A group of 3 items starts as [true, true,
			// true].
			checked.add(new ArrayList<Boolean>(Collections.nCopies(entry.getValue().size(), true)));
		}
	}

	public void setCheckedItems(int groupPosition, List<Boolean> values) {
		// The values are copied, so later changes to the caller's list do not reach the adapter.
		// The list needs one value per item of the group, or binding and reading run past its end.
		checked.set(groupPosition, new ArrayList<Boolean>(values));
		notifyDataSetChanged();
	}

	public void setItemCheckedChangeListener(OnItemCheckedChangeListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * Because the result is a map, equal items collapse into one key that holds the tick of the
	 * later one. LinkedHashMap keeps the items in list order.
	 */
	public Map<T, Boolean> getGroupItemsAndValue(int groupPosition) {
		Map<T, Boolean> map = new LinkedHashMap<T, Boolean>();

		for (int i = 0; i < groups.get(groupPosition).size(); i++) {
			map.put(groups.get(groupPosition).get(i), checked.get(groupPosition).get(i));
		}

		return map;
	}

	/**
	 * Walks every group in order through getGroupItemsAndValue. For groups [a, b] ticked [true,
	 * false] and [c] ticked [true], a value of true gives [a, c].
	 */
	public List<T> getItemsWithValue(boolean value) {
		List<T> lst = new ArrayList<T>();

		for (int i = 0; i < groups.size(); i++) {
			for (Map.Entry<T, Boolean> e : getGroupItemsAndValue(i).entrySet()) {
				if (e.getValue() == value) {
					lst.add(e.getKey());
				}
			}
		}

		return lst;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).size();
	}

	@Override
	public List<T> getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public T getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are only positions, so they repeat across groups, which is why hasStableIds
		// answers false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A view is only inflated when none is recycled. The group layout must contain
			// android.R.id.text1.
			convertView = inflater.inflate(groupLayoutId, parent, false);
		}

		((TextView) convertView.findViewById(android.R.id.text1)).setText(titles.get(groupPosition));

		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
							 ViewGroup parent) {
		if (convertView == null) {
			// The child layout must contain android.R.id.checkbox.
			convertView = inflater.inflate(childLayoutId, parent, false);
		}

		final T item = getChild(groupPosition, childPosition);
		CheckBox checkBox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
		// Detach the listener while binding, so only the user's ticks reach it
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setText(item.toString());
		checkBox.setChecked(checked.get(groupPosition).get(childPosition));
		// A new listener is attached at each binding and captures this row's positions and item,
		// so a recycled box writes to the row it now shows.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The stored tick is updated before the listener runs, so the listener already
				// sees the new value through getItemsWithValue.
				checked.get(groupPosition).set(childPosition, isChecked);

				if (listener != null) {
					listener.onCheckedChange(item, groupPosition, childPosition, buttonView, isChecked);
				}
			}
		});

		return convertView;
	}
}
