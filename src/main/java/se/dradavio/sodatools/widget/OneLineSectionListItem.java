/*
 * Builds a single-line, selectable SectionAdapter row: a 48dp-high TextView with 20sp text,
 * vertically centered and left-aligned, with 8dp left padding. Each constructor goes through init,
 * which creates the one view that getLayout returns each time; setProps copies the stored text
 * into it on each bind. The optional Serializable payload from the third constructor is handed
 * back by getItem.
 */
package se.dradavio.sodatools.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.Serializable;

import se.dradavio.sodatools.widget.SectionAdapter.SectionListItem;

public class OneLineSectionListItem extends SectionListItem implements Serializable {
	
	private static final long serialVersionUID = -5636029862618535811L;
	private Serializable item;
	/**
	 * Transient, so the view is left out of the serialized form; text, scale and item are kept.
	 */
	private transient TextView textView;
	private String text;
	private float scale;
	
	public OneLineSectionListItem(String text, Context ctx) {
		init(text, ctx, null);
	}

	public OneLineSectionListItem(String text, int fontColor, Context ctx) {
		init(text, ctx, fontColor);
	}

	public OneLineSectionListItem(Serializable item, String text, Context ctx) {
		this.item = item;
		init(text, ctx, null);
	}

	private void init(String text, Context ctx, Integer fontColor) {
		scale = ctx.getResources().getDisplayMetrics().density;

		textView = new TextView(ctx);
		textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		
		textView.setHeight(dpToPx(48));
		// A null color leaves the TextView's default text color in place.
		if(fontColor != null) {
			textView.setTextColor(fontColor);
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		textView.setPadding(dpToPx(8), 0, 0, 0);
		
		this.text = text;
	}

    private int dpToPx(float dp)
    {
        return (int) (scale * dp);
    }

	@Override
	public View getLayout(LayoutInflater inflater, ViewGroup parent) {
		return textView;
	}

	@Override
	public void setProps(View convertView, int position, int selectedItem) {
		textView.setText(text);
	}
	
	@Override
	public Serializable getItem() {
		return item;
	}
}
