/*
 * A vertical LinearLayout that creates a child view for every adapter item at once. It rebuilds
 * all of them whenever the adapter reports a change or an invalidation. Views removed during a
 * rebuild are queued and handed back to the adapter as convertView, one per position. columnWidth
 * is read from XML as in SSGridView and exposed through GridHost.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.LinkedList;

public class SSGridViewOnScrollView extends LinearLayout implements GridHost{

	int columnWidth = 0;
	ListAdapter adapter = null;
	DataSetObserver observer = null;
	LinkedList<View> recycledViews = new LinkedList<View>(); 
	
	public SSGridViewOnScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}
	
	@SuppressWarnings("deprecation")
	private void readAttributes(AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		if (attrs != null) {
			final int N = attrs.getAttributeCount();
			for (int i = 0; i < N; ++i) {
				String attr = attrs.getAttributeName(i);
				if (attr.equalsIgnoreCase("columnWidth")) {
					TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.columnWidth });
					columnWidth = a.getDimensionPixelOffset(0, 50);
					a.recycle();
					break;
				}
			}
		}
	}

	protected void rebuildChildViews() {
		removeAllViews();
		if ( null != adapter ) {
			int nCount = adapter.getCount();
			for ( int i = 0; i < nCount; ++i ) {
				// poll returns null once the queue is empty, so the adapter then makes a new view.
				// When the count shrinks, the leftover views stay queued for later rebuilds.
				View convertView = recycledViews.poll();
				addView(  adapter.getView(i, convertView, this) );
			}
		}
	}
	
	public ListAdapter getAdapter() {
		return this.adapter;
	}
	
	@Override
	public int getColumnWidth() {
		return columnWidth;
	}
	
	@Override
	public View getGridView() {
		return this;
	}
	
	@Override
	public void removeAllViews() {
		int nCount = getChildCount();
		for ( int i = 0; i < nCount; ++i ) {
			recycledViews.add(getChildAt(i));
		}
		super.removeAllViews();
	}
	
	/**
	 * adapter must be non-null, because the observer is registered on it right away. The previous
	 * adapter is unregistered first so it no longer triggers rebuilds here.
	 */
	public void setAdapter(ListAdapter adapter) {
		if ( null != this.adapter ) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		observer = new AdapterObserver();
		this.adapter.registerDataSetObserver(observer);
		
		rebuildChildViews();
	}
	
	class AdapterObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			super.onChanged();
			rebuildChildViews();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			rebuildChildViews();
		}
	}
}
