/*
 * Feeds a SectionListView from one flat list in which String entries are section headers and every
 * other entry must be a SectionListItem that supplies its own row view. initList walks the list
 * and records, for each position, where the header above it sits. getHeaderState reads that map
 * while the list scrolls to decide whether the pinned header is hidden, shown or being pushed up
 * by the next header. Once setSidePadding has stored nonzero padding, getView wraps each new row
 * in a padded container with a divider below it.
 */
package se.dradavio.sodatools.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SectionAdapter extends BaseAdapter implements AbsListView.OnScrollListener{
	private static final String tag = SectionAdapter.class.getSimpleName();
	
	/**
	 * Header states returned by getHeaderState and switched on in
	 * SectionListView.configureHeaderView.
	 */
	public static final int PINNED_HEADER_GONE = 0;
	public static final int PINNED_HEADER_VISIBLE = 1;
	public static final int PINNED_HEADER_PUSHED_UP = 2;
	public static final int PINNED_HEADER_UNTOUCHED = 3;
	/**
	 * Maps each position to the position of its nearest preceding String header, or to -1 when no
	 * header comes before it.
	 */
	private SparseIntArray positionSection;
	/**
	 * Set by getHeaderState and read by configurePinnedHeader, so the header text follows the most
	 * recent state query.
	 */
	private Integer currentSectionPosition = -1;
	private int paddingLeft = 0;
	private int paddingRight = 0;
	private int dividerHeight;
	private Drawable dividerDrawable;
	private int selectedItem = 0;
	/**
	 * Distinct item classes in first-seen order; only the index of String.class is used as a view
	 * type. initList adds to it but never clears it.
	 */
	private List<Class<?>> itemTypes = new ArrayList<Class<?>>(20);
	private TextView sectionTextView;
	private List<Object> items;
	private LayoutInflater inflater;
	private int sectionLayoutId;
	private int selectorResourceId;
	
	/**
	 * Contract for non-header rows: getLayout supplies the row view, setProps binds it on each
	 * getView with the current selectedItem, isEnabled controls clicks, and ignoreSidePadding opts
	 * out of horizontal padding.
	 */
	public interface ISectionListItem {
		View getLayout(LayoutInflater inflater, ViewGroup parent);
		void setProps(View convertView, int position, int selectedItem);
		boolean isEnabled();
		boolean ignoreSidePadding();
		Serializable getItem();
	}
	
	public static abstract class SectionListItem implements ISectionListItem {
		@Override
		public boolean ignoreSidePadding() {
			return false;
		}

		@Override
		public Serializable getItem() {
			return null;
		}
		
		@Override
		public boolean isEnabled() {
			return true;
		}
	}
	
	public SectionAdapter(Context ctx, int sectionLayoutId) {
	    inflater = LayoutInflater.from(ctx);
	    this.sectionLayoutId = sectionLayoutId;
	    this.items = new ArrayList<Object>();
	    initList(items);
	}

	public SectionAdapter(Context ctx, int sectionLayoutId, List<Object> items) {
	    inflater = LayoutInflater.from(ctx);
	    this.sectionLayoutId = sectionLayoutId;
	    this.items = items;
	    initList(items);
	}
	
	/**
	 * Example: ["A", x, y, "B", z] maps 0→0, 1→0, 2→0, 3→3, 4→3; items before the first String map
	 * to -1. A null element makes getClass throw a NullPointerException.
	 */
	private void initList(List<Object> items) {
		positionSection = new SparseIntArray(items.size());
		int count = 0;
		int sectionCount = -1;
		Class<?> currentClass;
		
		for(Object object : items) {
			if(object instanceof String) {
				sectionCount = count;
			}

			currentClass = object.getClass();
			if(!itemTypes.contains(currentClass)) {
				itemTypes.add(currentClass);
			}
			
			positionSection.put(count, sectionCount);
			count++;
		}
		
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}
	
	public List<Object> getItems() {
		return items;
	}
	
	/**
	 * Rebuilds the section map here and then calls the base notifyDataSetChanged directly, so the
	 * map is not built a second time by this class's override.
	 */
	public void setItems(List<Object> items) {
		this.items = items;
		initList(items);
		super.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Must stay below getViewTypeCount (20); a 21st distinct class would give an out-of-range
		// type. Each item owns its one view, so item rows are never handed to another item.
		return items.get(position) instanceof String ? itemTypes.indexOf(String.class) : AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	@Override
	public int getViewTypeCount() {
		return 20;
	}
	
	/**
	 * Headers are never clickable; any other element is cast to SectionListItem, so a different
	 * type throws a ClassCastException.
	 */
	@Override
	public boolean isEnabled(int position) {
		Object item = items.get(position);
		return item instanceof String ? false : ((SectionListItem)item).isEnabled();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    View retval = null;
	    Object curItemObject = items.get(position);
	    boolean isSection, ignoreSidePadding=false;
	    
	    isSection = curItemObject instanceof String;
	    
		// Layout and wrapping happen only for new views; only header views are recycled, and they
		// are rebound below.
		if(convertView == null) {
			View child;
        	
			if(isSection) {

	        	child = inflater.inflate(sectionLayoutId, null);
	        	
	        } else if(curItemObject instanceof SectionListItem) {
	        	
	        	child = ((SectionListItem)curItemObject).getLayout(inflater, parent);
	        	ignoreSidePadding = ((SectionListItem)curItemObject).ignoreSidePadding();

	        } else {
	        
	        	throw new IllegalArgumentException("adapter item at position '"+position+"' is not a string or an instance of SectionListItem");
	        }
			
			// Side padding is applied by wrapping the row in a vertical LinearLayout rather than
			// padding the row itself, so the selector background stays inside the padded area.
			if(paddingLeft != 0 || paddingRight != 0) {
				
				// An item returns the same view from each getLayout call; if that view still sits
				// in an earlier wrapper, it is detached first, because a view can have only one
				// parent.
				ViewGroup parentView = (ViewGroup) child.getParent();
				if(parentView != null) {
					parentView.removeAllViews();
				}

				//remove background resource (to remove listSelector)
				child.setBackgroundResource(0);
				
				LinearLayout ll = new LinearLayout(child.getContext());
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.addView(child);
				
				//add our own background so we can have some side padding
				if(!isSection)
					child.setBackgroundResource(selectorResourceId);
				
				// ignoreSidePadding drops only the horizontal padding; the row's own top and
				// bottom padding is copied to the wrapper in both cases.
				if(ignoreSidePadding)
					ll.setPadding(0, child.getPaddingTop(), 0, child.getPaddingBottom());
				else
					ll.setPadding(paddingLeft, child.getPaddingTop(), paddingRight, child.getPaddingBottom());
				
				//add a divider to section space
				View divider = new View(child.getContext());
				divider.setBackgroundDrawable(dividerDrawable);
				ll.addView(divider, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dividerHeight));
				
				retval = ll;
				
			} else {
				retval = child;
			}
        } else {
        	retval = convertView;
        }
		

	    
        //set props
        if(isSection) {
        	// The section layout must contain a TextView with the id android.R.id.title; the
        	// lookup works for wrapped and unwrapped header views alike.
        	TextView section = (TextView) retval.findViewById(android.R.id.title);
        	section.setText((String)curItemObject);
        } else {
        	((SectionListItem)curItemObject).setProps(retval, position, selectedItem);
        }
        
        return retval;		
		
	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		if(view instanceof SectionListView){
			((SectionListView)view).configureHeaderView(firstVisibleItem);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){
	}
	
	/**
	 * Example with ["A", x, y, "B", z]: position 0 is a header followed by an item, giving
	 * VISIBLE; position 1 gives UNTOUCHED; position 2 is followed by header "B", giving PUSHED_UP.
	 * A negative position, an empty list or a position before the first header gives GONE.
	 */
	public int getHeaderState(int position){
		currentSectionPosition = positionSection.get(position);
		if(position < 0 || getCount() == 0 || currentSectionPosition == null || currentSectionPosition == -1)
			return PINNED_HEADER_GONE;
		
		Object curSectionObject = items.get(position);
		Object nextSectionObject = position + 1 < getCount() ? items.get(position + 1) : null;
		
		if(curSectionObject instanceof String) {
			// Two headers in a row mean the first has no items, so no pinned header is shown for
			// it.
			if(nextSectionObject instanceof String) {
				return PINNED_HEADER_GONE;
			} else {
				return PINNED_HEADER_VISIBLE;
			}
		} else {
			if(nextSectionObject != null && currentSectionPosition != -1 && nextSectionObject instanceof String)
				return PINNED_HEADER_PUSHED_UP;
			else 
				return PINNED_HEADER_UNTOUCHED;
		}
		
		
	}
	
	/**
	 * Must run after getHeaderState, whose currentSectionPosition picks the header text; position
	 * and alpha are not used. The title TextView is looked up once and kept, so the same header
	 * view should be passed each time.
	 */
	public void configurePinnedHeader(View header, int position, int alpha) {
		if(sectionTextView == null) {
			sectionTextView = (TextView) header.findViewById(android.R.id.title);
		}
		sectionTextView.setText((String)items.get(currentSectionPosition));
	}
	
	public void setSelectedItem(int position) {
		selectedItem = position;
	}
	
	/**
	 * Rebuilds the section map before the list redraws, so header states match the new contents.
	 */
	@Override
	public void notifyDataSetChanged() {
		initList(items);
		super.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetInvalidated() {
		initList(items);
		super.notifyDataSetInvalidated();
	}
	
	/**
	 * Used to find out if the SectionListView should display a header view
	 */
	public Integer getSectionLayoutId() {
		return sectionLayoutId;
	}
	
	/**
	 * Set some padding for each item in the list. You may pass divider drawable=null and height=0 if you dont whish to display a 
	 * divider between items.<br/>
	 * Note: if left and right has been set to 0 - no side padding will occour and divider options will be ignored.
	 * @param dividerHeight Note: if divider is null - you may pass 0 (no divider)
	 */
	public void setSidePadding(int paddingLeft, int paddingRight, int selectorId, Drawable dividerDrawable, int dividerHeight) {
		this.paddingLeft = paddingLeft;
		this.paddingRight = paddingRight;
		this.dividerHeight = dividerHeight;
		this.dividerDrawable = dividerDrawable;
		this.selectorResourceId = selectorId;
	}

	/**
	 * SectionListView checks this before handing over its padding.
	 */
	public boolean hasSidePadding() {
		return paddingLeft != 0 || paddingRight != 0;
	}
}
