/*
 * Extends ListView to draw a pinned section header over its rows, and accepts only a
 * SectionAdapter as its data source. setAdapter inflates the header from the adapter's section
 * layout and registers the adapter as the scroll listener. Each scroll and layout pass then calls
 * configureHeaderView, which asks the adapter for the header state, has it fill in the header
 * text, and positions the header. Because the header is not a child view, onMeasure, onLayout and
 * dispatchDraw size, place and paint it by hand.
 */
package se.dradavio.sodatools.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SectionListView extends ListView {
	private static final String tag = SectionListView.class.getSimpleName();
	
	private SectionAdapter adapter;
	private View headerView;
	private boolean headerViewVisible;
	private int headerViewWidth;
	private int headerViewHeight;
	private boolean scrollingEnabled = true;
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	/**
	 * Side padding in pixels; it also indents the pinned header's left edge and pulls in its right
	 * edge.
	 */
	private int leftItemPadding = 0;
	private int rightItemPadding = 0;
	private int selectorResourceId;
	public SectionListView(Context context) {
		super(context);
		setDefaultResoureceId(context);
	}
	
	public SectionListView(Context context, AttributeSet attrs){
		super(context, attrs);
		// Takes android:listSelector as a resource id; when the attribute is absent, -1 comes back
		// and the default selector is resolved instead.
		selectorResourceId = attrs.getAttributeResourceValue(ANDROID_NS, "listSelector", -1);
		if(selectorResourceId == -1) {
			setDefaultResoureceId(context);
		}
	}
	
	public SectionListView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		selectorResourceId = attrs.getAttributeResourceValue(ANDROID_NS, "listSelector", -1);
		if(selectorResourceId == -1) {
			setDefaultResoureceId(context);
		}
		
	}
	
	@SuppressLint("InlinedApi")
	private void setDefaultResoureceId(Context context) {
		// From Honeycomb on, resolves selectableItemBackground from the device-default theme,
		// giving 0 if the theme lacks it; older releases use the platform list selector drawable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 int[] attrs = { android.R.attr.selectableItemBackground };

			selectorResourceId = context.getTheme().obtainStyledAttributes(android.R.style.Theme_DeviceDefault, attrs).getResourceId(0, 0);
		} else {
			selectorResourceId = android.R.drawable.list_selector_background;
		}
	}
	
	public void setSidePadding(int padding) {
		setSidePadding(padding, padding);
	}
	/**
	 * Arguments are in dp; at density 2.0 a padding of 8 becomes 16px. With no adapter set yet,
	 * setAdapter passes the values on later.
	 */
	public void setSidePadding(int left, int right) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		leftItemPadding = (int) (left * scale);
		rightItemPadding = (int) (right * scale);
		
		if(adapter != null) {
			sendSidePadding();
		}
	}
	
	public void sectionsScrolling(boolean value) {
		scrollingEnabled = value;
	}
	
    @Override
	public void setAdapter(ListAdapter adapter) {
    	// Header states, row padding and scroll handling all come from SectionAdapter, so any
    	// other adapter type is rejected.
    	if(!(adapter instanceof SectionAdapter)) {
    		throw new IllegalArgumentException(SectionListView.class.getSimpleName()+" must use adapter of type "+SectionAdapter.class.getSimpleName());
    	}
    	if(this.adapter != null) {
    		setOnScrollListener(null);
    	}
    	this.adapter = (SectionAdapter) adapter;
        setOnScrollListener((SectionAdapter) adapter);
        
        Integer sectionLayoutId = this.adapter.getSectionLayoutId();
        if(sectionLayoutId != null) {
	        headerView = LayoutInflater.from(getContext()).inflate(sectionLayoutId, this, false);
	        headerView.setFadingEdgeLength(0);
        }
        
        if(leftItemPadding != 0 || rightItemPadding != 0) {
        	sendSidePadding();
        }
        
        // a footer present during setAdapter makes the list wrap the adapter, so footers can be added later
        View dummy = new View(getContext());
        super.addFooterView(dummy);
        super.setAdapter(adapter);
        super.removeFooterView(dummy);
        
	}
    
    public void notifyAdapterItemsChanged() {
    	
    }
    
    private void sendSidePadding() {
    	// Runs only while the adapter has no side padding, so later calls update this view's
    	// fields and header offsets but not the adapter's rows. The list's divider is copied
    	// through its constant state before setDivider(null) removes it, and the adapter draws
    	// that copy below each padded row.
    	if(!adapter.hasSidePadding()) {
    		//set selector to transparent to avoid selection color overlapping padding
    		setSelector(new StateListDrawable());
    		Drawable divider = null;
    		if(getDivider() != null) {
    			divider = getDivider().getConstantState().newDrawable();
    		}
    		adapter.setSidePadding(leftItemPadding,rightItemPadding, selectorResourceId, divider, getDividerHeight());
    		//set divider to null to avoid divider showing over side-padding
    		setDivider(null);
    	}
    }
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	// The header width becomes its measured width plus the list's right padding minus the
    	// right item padding; layout uses it as the right edge.
    	if(headerView != null){
    		measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
    		headerViewWidth = headerView.getMeasuredWidth();
    		headerViewWidth += getPaddingRight();
    		headerViewWidth -= rightItemPadding;
    		headerViewHeight = headerView.getMeasuredHeight();
    	}
    }
    
    @Override
	protected void dispatchDraw(Canvas canvas){
    	super.dispatchDraw(canvas);
    	// Drawn after the rows so it covers them.
    	if(headerViewVisible){
    		drawChild(canvas, headerView, getDrawingTime());
    	}
    }
    
    @Override
	public SectionAdapter getAdapter(){
    	return adapter;
    }
    
    @Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	if(headerView != null){
    		// Placed at the top, indented by the list's left padding plus the left item padding,
    		// then refreshed for the first visible row.
    		headerView.layout(getPaddingLeft() + leftItemPadding, 0, headerViewWidth, headerViewHeight);
    		configureHeaderView(getFirstVisiblePosition());
    	}
    }
    
    public void configureHeaderView(int position) {
    	final SectionAdapter adapter;
    	if(headerView == null || (adapter = this.adapter)==null){
    		return;
    	}
    	// SectionAdapter reports 20 view types, so with it only sectionsScrolling(false) hides the
    	// header here.
    	if(adapter.getViewTypeCount() == 1 || scrollingEnabled == false){
    		headerView.setVisibility(View.GONE);
    		headerViewVisible = false;
    		return;
    	}
    	// UNTOUCHED has no case, so the header keeps whatever visibility and position it already
    	// had.
    	int state = adapter.getHeaderState(position);
        int alpha;
        int pHeaderHeight;
        switch(state){
            case SectionAdapter.PINNED_HEADER_GONE: {
                headerViewVisible = false;
                break;
            }
            case SectionAdapter.PINNED_HEADER_VISIBLE: {
            	adapter.configurePinnedHeader(headerView, position, 255);
            	if(headerView.getTop() != 0){
            		headerView.layout(getPaddingLeft() + leftItemPadding, 0, headerViewWidth, headerViewHeight);
                }
                headerViewVisible = true;
                break;
            }
            case SectionAdapter.PINNED_HEADER_PUSHED_UP: {
                View firstView = getChildAt(0);
                // With no child views yet, nothing changes and headerViewVisible keeps its old
                // value.
                if(firstView != null){
                	pHeaderHeight = headerView.getHeight();
                	int bottom = firstView.getBottom();
                	// Example: header height 40, first row bottom 25: the header moves to top -15
                	// and alpha is (-15+40)*255/40 = 159. When the row's bottom is at or below the
                	// header height, the header stays at 0 with full alpha.
                	if(bottom < pHeaderHeight){
                		pHeaderHeight = (bottom - pHeaderHeight);
                		alpha = ((pHeaderHeight + headerView.getHeight()) * 255) / headerView.getHeight();
                    } else {
                    	pHeaderHeight = 0;
                    	alpha = 255;
                    }
                    adapter.configurePinnedHeader(headerView, position, alpha);
                    if(headerView.getTop() != pHeaderHeight){
                    	headerView.layout(getPaddingLeft() + leftItemPadding, pHeaderHeight, headerViewWidth, pHeaderHeight+headerViewHeight);
                    }
                    headerViewVisible = true;
                }
                break;
            }
        }
    }
}
