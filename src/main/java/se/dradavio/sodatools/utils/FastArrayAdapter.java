/*
 * Wraps the caller's list without copying it, so add, insert, remove and any outside change all
 * edit that same list, and getCount and getItem read it live. None of the mutators calls
 * notifyDataSetChanged, so the owner must call it after any edit. getView inflates a row only when
 * no recycled view is given, then sets text1 to the item's toString.
 */
package se.dradavio.sodatools.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter working directly on the list it is given; each row is the given layout, whose
 * android.R.id.text1 shows the item's text. Changes show after notifyDataSetChanged.
 */
public class FastArrayAdapter<T> extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int layoutId;
	private List<T> items;

	public FastArrayAdapter(Context context, List<T> items, int layoutId) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.layoutId = layoutId;
	}

	public List<T> getItems() {
		return items;
	}

	public void setItems(List<T> items) {
		// Swaps the backing list without notifying the list view; notify afterwards.
		this.items = items;
	}

	public void add(T item) {
		items.add(item);
	}

	public void insert(T item, int index) {
		// The index may equal the size, which appends. Outside 0 to size, the list throws
		// IndexOutOfBoundsException.
		items.add(index, item);
	}

	public void remove(T item) {
		// Removes only the first element equal to item, and does nothing when no element matches.
		items.remove(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
		}

		((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).toString());

		return convertView;
	}
}
