/*
 * Builds a placeholder row for SectionAdapter: a full-width LinearLayout holding one centered
 * TextView with 16dp padding in the given color. The row view is created once in the constructor
 * and returned by every getLayout call, while the text reaches the TextView only in setProps, so
 * setText takes effect on the next getView. The row reports itself as disabled, so the list cannot
 * select it.
 */
package se.dradavio.sodatools.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.dradavio.sodatools.widget.SectionAdapter.SectionListItem;

public class EmptySectionListItem extends SectionListItem {
	
	final float scale;
	
	private final TextView txtEmpty;
	private final LinearLayout ll;
	private String text;
	
	@SuppressWarnings("deprecation")
	public EmptySectionListItem(String text, int textColor, Context ctx) {
		scale = ctx.getResources().getDisplayMetrics().density;
		
		this.text = text;
		
		txtEmpty = new TextView(ctx);
		txtEmpty.setGravity(Gravity.CENTER);
		txtEmpty.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
		txtEmpty.setTextColor(textColor);
		
		ll = new LinearLayout(ctx);
		ll.addView(txtEmpty, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
    /**
     * Screen density turns dp into pixels, and the cast truncates: at density 1.5 the 16dp padding
     * becomes 24px.
     */
    private int dpToPx(float dp)
    {
        return (int) (scale * dp);
    }

	@Override
	public View getLayout(LayoutInflater inflater, ViewGroup parent) {
		return ll;
	}

	@Override
	public void setProps(View convertView, int position, int selectedItem) {
		txtEmpty.setText(text);
		
	}
	
	@Override
	public boolean isEnabled() {
		return false;
	}
	

}
