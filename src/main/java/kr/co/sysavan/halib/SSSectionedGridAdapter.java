package kr.co.sysavan.halib;

import android.widget.BaseAdapter;

/** The other adapter kind SSGridView accepts besides GridAdapter. */
public abstract class SSSectionedGridAdapter extends BaseAdapter {
}
