/*
 * Builds a selectable SectionAdapter row with two stacked texts and an optional Serializable
 * payload returned by getItem. Both constructors go through init, which creates one vertical
 * LinearLayout and its two full-width TextViews. getLayout returns that same layout each time, and
 * the strings are kept in fields so each bind can refill it. The view fields are transient, so
 * only the texts, the scale and the payload belong to the serialized form.
 */
package se.dradavio.sodatools.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

import se.dradavio.sodatools.widget.SectionAdapter.SectionListItem;

/**
 * Two-line row with padding of 5dp at top and bottom; setProps shows both texts.
 */
public class TwoLineSectionListItem extends SectionListItem implements Serializable {
	
	private Serializable item;
	private String textOne;
	private String textTwo;
	private float scale;
	private transient LinearLayout layout;
	private transient TextView txtOne;
	private transient TextView txtTwo;
	
	public TwoLineSectionListItem(String textOne, String textTwo, Context ctx) {
		init(textOne, textTwo, ctx);
	}
	
	public TwoLineSectionListItem(Serializable item, String textOne, String textTwo, Context ctx) {
		this.item = item;
		init(textOne, textTwo, ctx);
	}
	
	private void init(String textOne, String textTwo, Context ctx) {
		scale = ctx.getResources().getDisplayMetrics().density;
		this.textOne = textOne;
		this.textTwo = textTwo;
		
		layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The cast truncates: 5dp is 10px at density 2.0 and 7px at density 1.5.
		layout.setPadding(0, dpToPx(5), 0, dpToPx(5));
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutParams);
		
		// One params object is shared by both TextViews, so each is full width and as tall as its
		// text.
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		txtOne = new TextView(ctx);
		txtOne.setLayoutParams(textViewParams);
		layout.addView(txtOne);
		txtTwo = new TextView(ctx);
		layout.addView(txtTwo, textViewParams);
	}
	
    private int dpToPx(float dp)
    {
        return (int) (scale * dp);
    }

	@Override
	public View getLayout(LayoutInflater inflater, ViewGroup parent) {
		return layout;
	}

	@Override
	public void setProps(View convertView, int position, int selectedItem) {
		txtOne.setText(textOne);
		txtTwo.setText(textTwo);
	}
	
	@Override
	public Serializable getItem() {
		return item;
	}

}
