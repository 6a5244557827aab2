/*
 * Regroups a wrapped adapter's items into rows so that a plain list can show them as a grid. Each
 * row is a horizontal LinearLayout holding up to one row's worth of the wrapped adapter's views.
 * The column count is recomputed from the host's current width on every getCount and getView call,
 * and row counts and item positions follow from it. Item views taken out of reused rows go into a
 * shared pool and are handed back to the wrapped adapter as convert views. The public fields have
 * no defaults here and must be set before the list asks for a count or a view.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.LinkedList;

public class GridAdapter extends BaseAdapter {
	/**
	 * Pool of item views detached from reused rows. getView polls it once per cell and gets null
	 * once it is empty.
	 */
	public LinkedList<View> recycledViews;
	public Context context;
	public GridHost container;
	public BaseAdapter adapter;
	public int paddingLeft;
	public int paddingRight;
	public int paddingTop;
	public int paddingBottom;
	public int horizontalSpacing;
	public int columnWidth;
	
	// Registered on the wrapped adapter while this adapter has observers
	public DataSetObserver adapterObserver;
	public HashSet<DataSetObserver> observers;
	
	public View getGridView() {
		return container.getGridView();
	}
	
	@Override
	public void notifyDataSetChanged()	{
		super.notifyDataSetChanged();
	}
	
	/**
	 * When columnWidth is GridView.AUTO_FIT, the host's column width is used instead, and zero
	 * there is an error.
	 */
	public int resolveColumnWidth()	{
		int result = columnWidth;
		if (columnWidth == GridView.AUTO_FIT) {
			result = container.getColumnWidth();
			if (result == 0)
				throw new IllegalStateException("Column width not defined");
		}
		return result;
	}
	
	public int availableWidth()	{
		return getGridView().getWidth() - paddingLeft - paddingRight;
	}
	
	/**
	 * With AUTO_FIT spacing, leftover width is spread later in getView, so only whole columns
	 * count here. Either branch returns at least one column.
	 */
	public int getColumnCount() {
		int result;
		if (horizontalSpacing == GridView.AUTO_FIT)
			result = Math.max(1, availableWidth() / resolveColumnWidth());
		else	{
			// One extra spacing is added because n columns need n*width + (n-1)*spacing. For
			// example, 480 available, width 100 and spacing 20 give 500/120 = 4 columns using 460.
			result = Math.max(1, (availableWidth() + horizontalSpacing) / (resolveColumnWidth() + horizontalSpacing));
		}
		return result;
	}
	
	@Override
	public int getCount() {
		int columnCount = getColumnCount();
		// Rounds up so that a partial last row is counted: 10 items in 4 columns give (10+3)/4 = 3
		// rows.
		return (adapter.getCount() + columnCount - 1) / columnCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		if (result == null) {
			result = new LinearLayout(context);
			result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			((LinearLayout)result).setOrientation(LinearLayout.HORIZONTAL);
		}
		((LinearLayout)result).setGravity(gravity);
		result.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		// Children of a reused row are pooled before removal, so the wrapped adapter can reuse
		// them for the items that now land in this row.
		for (int i = 0; i < ((LinearLayout)result).getChildCount(); i++)	{
			View view = ((LinearLayout)result).getChildAt(i);
			recycledViews.add(view);
		}
		((LinearLayout)result).removeAllViews();
		
		int columnCount = getColumnCount();
		// The last row may be short: with 10 items and 4 columns, row 2 gets min(4, 10-8) = 2
		// cells.
		int numColumns = Math.min(columnCount, adapter.getCount() - position * columnCount);
		for (int i = 0; i < numColumns; i++)	{
			View convertResult = recycledViews.poll();
			int pos = position * columnCount + i;
			View view = adapter.getView(pos, 
					convertResult,
					(LinearLayout)result);
			((LinearLayout)result).addView(view);
			// The cast requires each item view to carry LinearLayout.LayoutParams once it has been
			// added to the row.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
			if (horizontalSpacing == GridView.AUTO_FIT) {
				if (columnCount > 1) {
					// Leftover width is split evenly around each cell. For example, 480 available
					// with 4 columns of 100 leaves 80, which gives 20 per cell, 10 on each side.
					int spacing = (availableWidth() - resolveColumnWidth() * columnCount) / columnCount; 
					params.weight = 0;
					params.leftMargin = spacing / 2;
					params.rightMargin = spacing - params.leftMargin;
				}
				else	{
					params.weight = 1;
				}
			}
			else	{
				params.weight = 0;
				// Spacing goes to the right of every cell except the last, so the row ends flush
				// with its right padding.
				if (i == numColumns - 1)
					params.rightMargin = 0;
				else
					params.rightMargin = horizontalSpacing;
			}
		}
		return result;
	}
	
	public int gravity;
	
	// Never enabled.
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public void registerDataSetObserver (DataSetObserver observer) {
		// The first observer hooks this adapter to the wrapped adapter's changes; later observers
		// only join the set.
		if (observers.size() == 0) {
			adapter.registerDataSetObserver(adapterObserver);
		}
		observers.add(observer);
		super.registerDataSetObserver(observer);
	}
	
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Once the last observer leaves, the wrapped adapter is no longer watched.
		observers.remove(observer);
		if (observers.size() == 0)
			adapter.unregisterDataSetObserver(adapterObserver);
		super.unregisterDataSetObserver(observer);
	}
	
}
