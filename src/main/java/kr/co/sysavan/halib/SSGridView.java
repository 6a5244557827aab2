/*
 * A ListView that shows rows of grid cells. It accepts only GridAdapter or SSSectionedGridAdapter
 * adapters and reads a columnWidth attribute from XML. It reports that width and itself through
 * GridHost, and tells the adapter its data changed before every layout pass.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Special {@link android.widget.ListView} that reacts like {@link android.widget.GridView}.
 */
public class SSGridView extends ListView implements GridHost{

	int columnWidth = 0;

	@SuppressWarnings("deprecation")
	public SSGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	@SuppressWarnings("deprecation")
	public SSGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	@SuppressWarnings("deprecation")
	private void readAttributes(AttributeSet attrs) {
		setDividerHeight(0);
		// The attribute is found by name, ignoring case. When present it is read as
		// android:columnWidth with a 50 pixel fallback; when absent, columnWidth stays 0.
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
	
	@Override
	public int getColumnWidth() {
		return columnWidth;
	}
	
	@Override
	public View getGridView() {
		return this;
	}
	
	@Override
	protected void layoutChildren() {
		ListAdapter listAdapter = getAdapter();
		// The cast requires a BaseAdapter; any other adapter type throws a ClassCastException
		// here.
		if (listAdapter != null) {
			((BaseAdapter) listAdapter).notifyDataSetChanged();
		}
		super.layoutChildren();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A null adapter fails both checks as well, so it also throws.
		if (!(adapter instanceof GridAdapter) && !(adapter instanceof SSSectionedGridAdapter)) 
			throw new IllegalStateException("Only SSGridAdapter or SSSectionedGridAdapter possible");
		
		super.setAdapter(adapter);
	}
}
