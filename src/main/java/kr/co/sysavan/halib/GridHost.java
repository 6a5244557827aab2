/*
 * Gives GridAdapter the view whose width it splits into columns, plus a fallback column width.
 */
package kr.co.sysavan.halib;

import android.view.View;

public interface GridHost {
	public View getGridView();
	public int getColumnWidth();
}
