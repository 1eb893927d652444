/*
 * Adds nothing to ArrayAdapter; its one constructor passes the context, resource id and list
 * straight through.
 */
package se.dradavio.sodatools.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class SuperArrayAdapter<T> extends ArrayAdapter<T> {
	
	public SuperArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
	}

}
