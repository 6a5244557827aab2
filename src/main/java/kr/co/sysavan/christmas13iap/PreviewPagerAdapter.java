/*
 * Pages a copied list of drawables as full-size ImageViews in a ViewPager, creating each page view
 * on demand and sharing one click listener.
 */
package kr.co.sysavan.christmas13iap;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class PreviewPagerAdapter extends PagerAdapter {
  // Member Variables
  ArrayList<Drawable> drawables = null;
  ViewPager viewPager = null;
  Context context = null;
  View.OnClickListener clickListener = null;

  public PreviewPagerAdapter(Context context, ViewPager viewPager, ArrayList<Drawable> drawables) {
    this.context = context;
    this.viewPager = viewPager;
    // The copy means later changes to the caller's list do not change getCount or the pages.
    this.drawables = new ArrayList<Drawable>(drawables);
  }

  @Override
  public void destroyItem(View container, int position, Object object) {
    viewPager.removeView((View) object);
  }

  @Override
  public int getCount() {
    return drawables.size();
  }

  @Override
  public int getItemPosition(Object object) {
    // POSITION_NONE makes the ViewPager drop and rebuild every page after notifyDataSetChanged.
    return POSITION_NONE;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    ImageView child = new ImageView(context);
    child.setImageDrawable(drawables.get(position));
    child.setScaleType(ImageView.ScaleType.FIT_XY);
    container.addView(child);
    // The listener is read when each page is created, so a change affects only pages built
    // afterwards.
    child.setOnClickListener(clickListener);
    return child;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // Each page object is its own ImageView, so identity checks the pair.
    return view.equals(object);
  }
}
