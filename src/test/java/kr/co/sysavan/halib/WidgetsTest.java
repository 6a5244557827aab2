/*
 * Robolectric checks of the library's widgets and helpers: grids that wrap an adapter's items in
 * rows, image buttons whose colour filter follows their state, translucent images and freeing the
 * least recently used bitmap, reading a store listing's JSON, and a language code that sets an
 * activity's locale. The grid test is the only one with shared state: every adapter made by
 * items() reads the field count, so changing it and calling notifyDataSetChanged changes the item
 * count the grids see. rows() builds the row adapter a grid needs, layout() measures at a fixed
 * 330 by 400 px, and assertRows() checks the result.
 */
package kr.co.sysavan.halib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import kr.co.sysavan.christmas13iap.AppConfig;
import kr.co.sysavan.christmas13iap.AppTestBase;
import kr.co.sysavan.christmas13iap.R;
import kr.co.sysavan.christmas13iap.Utils;
import kr.co.sysavan.ssiap.security.SkuDetails;

public class WidgetsTest extends AppTestBase {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Read by getCount of every adapter from items() on each call. JUnit 4 makes a new test
	 * instance per test method, so every test starts at 7.
	 */
	private int count = 7;

	@Test
	public void gridsLayAnAdaptersViewsOutInRows() {
		// 330 px hold three 100 px columns 10 px apart.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.columnWidth, "100px").build();
		SSGridView grid = new SSGridView(context, attrs);
		grid.setAdapter(rows(grid, items()));
		layout(grid);
		// 7 items at three per row give rows of 3, 3 and 1: three rows, the last holding one item.
		assertRows(grid, 3, 1);

		SSGridViewOnScrollView inScroll = new SSGridViewOnScrollView(context, attrs);
		// Laid out once while still empty, so the adapter arrives after a first measure.
		layout(inScroll);
		BaseAdapter items = items();
		inScroll.setAdapter(rows(inScroll, items));
		layout(inScroll);
		assertRows(inScroll, 3, 1);
		// One more item: 3, 3 and 2, so the last row grows to two while the row count stays three.
		count = 8;
		items.notifyDataSetChanged();
		layout(inScroll);
		assertRows(inScroll, 3, 2);

		try {
			// A plain item adapter rather than a GridAdapter is expected to throw
			// IllegalStateException; fail() is reached only if it doesn't.
			grid.setAdapter(items);
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void imageButtonsTintByState() {
		SSImageButton button = new SSImageButton(context);
		button.setPressed(true);
		assertEquals(tint(0x66000000), button.getColorFilter());
		button.setPressed(false);
		button.setSelected(true);
		// Selected on its own gives no filter by default.
		assertNull(button.getColorFilter());
		button.setTint(3, 0xFF00FF00);
		// After setTint(3, green) the still-selected button shows green.
		assertEquals(tint(0xFF00FF00), button.getColorFilter());
		button.setEnabled(false);
		// Disabled wins over selected: grey, though selected is still set.
		assertEquals(tint(0xAAA0A0A0), button.getColorFilter());

		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(AttrIds.Styleable.SSTintState[AttrIds.Styleable.SSTintState_tintTouch], "#ff0000ff").build();
		SSImageButton themed = new SSImageButton(context, attrs);
		themed.setPressed(true);
		assertEquals(tint(0xFF0000FF), themed.getColorFilter());

		SSImageButton2 button2 = new SSImageButton2(context);
		button2.setPressed(true);
		assertEquals(tint(0x66FFFFFF), button2.getColorFilter());
		button2.setPressed(false);
		button2.setEnabled(false);
		assertNull(button2.getColorFilter());
		// This button marks disabled by image alpha instead of a filter.
		assertEquals(0x4C, button2.getImageAlpha());
	}

	@Test
	public void imagesLetWhatIsBehindShowAndTheLeastRecentlyUsedAreFreedFirst() {
		ImageManager images = new ImageManager();
		ImageDrawable empty = ImageDrawable.createFromResource(images, context.getResources(),
				R.drawable.book_icon_song_empty, false, true);
		// The drawable reports TRANSLUCENT, so views behind it are drawn.
		assertEquals(PixelFormat.TRANSLUCENT, empty.getOpacity());

		// Every load yields a new 2x2 bitmap, whatever the entry.
		ImageManager.BitmapLoader loader = (entry, task) -> Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		ImageManager.CacheEntry old = images.acquireEntry("old", loader);
		ImageManager.CacheEntry recent = images.acquireEntry("recent", loader);
		images.loadBitmap(old, null);
		images.loadBitmap(recent, null);
		// Backdating by 3,600,000 ms makes old the oldest, so recycleOldest is expected to free
		// exactly that one entry and leave recent loaded.
		old.lastAccess -= 60 * 60 * 1000; // used an hour before the other
		assertEquals(1, images.recycleOldest());
		assertNull(old.bitmap);
		assertNotNull(recent.bitmap);
	}

	@Test
	public void skuDetailsReadsAStoreListing() throws Exception {
		String json = "{\"productId\":\"christmas13iap.201\",\"type\":\"inapp\",\"price\":\"$0.99\"}";
		SkuDetails sku = new SkuDetails("inapp", json);
		assertEquals("christmas13iap.201", sku.getProductId());
		// toString is expected to be "SkuDetails:" followed by the JSON exactly as given.
		assertEquals("SkuDetails:" + json, sku.toString());
		try {
			// Text that is not JSON must throw JSONException rather than give an empty listing.
			new SkuDetails("inapp", "<html>");
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void languageCodeSwitchesTheActivitiesLanguage() {
		// Read before the language is set, so the expected locale keeps the device's country.
		Locale device = context.getResources().getConfiguration().locale;
		AppConfig.languageCode = "ko";
		Activity activity = Robolectric.buildActivity(Utils.TransitionActivity.class).setup().get();
		Locale locale = activity.getResources().getConfiguration().locale;
		assertEquals(new Locale("ko", device.getCountry()), locale);
	}

	/** The host's part: wraps items in rows of columns as wide as the host says, 10 px apart. */
	private GridAdapter rows(GridHost host, BaseAdapter items) {
		final GridAdapter rows = new GridAdapter();
		rows.context = context;
		rows.container = host;
		rows.adapter = items;
		rows.recycledViews = new LinkedList<View>();
		rows.observers = new HashSet<DataSetObserver>();
		// Forwards changes in the items to the row adapter's own observers; without it the
		// notifyDataSetChanged of the grid test would not reach the grid.
		rows.adapterObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				rows.notifyDataSetChanged();
			}
		};
		rows.columnWidth = GridView.AUTO_FIT;
		// The 10 px gap puts the second cell's left edge at 100 + 10 = 110, which assertRows
		// checks.
		rows.horizontalSpacing = 10;
		return rows;
	}

	private BaseAdapter items() {
		return new BaseAdapter() {
			public int getCount() {
				return count;
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled view when given one and only relabels it.
				TextView view = convertView != null ? (TextView) convertView : new TextView(context);
				view.setText("" + position);
				// Fixed 100 by 50 px cells: the width matches the column width, and the height
				// puts the second row's top at 50.
				view.setLayoutParams(new LinearLayout.LayoutParams(100, 50));
				return view;
			}
		};
	}

	private static void layout(View view) {
		// 330 px wide: three columns need 3 × 100 + 2 × 10 = 320 px, and a fourth would need 430,
		// so rows hold three.
		view.measure(View.MeasureSpec.makeMeasureSpec(330, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 330, 400);
	}

	/** Full rows of three, items 100 px wide 10 px apart, and a last row of last items. */
	private static void assertRows(ViewGroup grid, int rows, int last) {
		assertEquals(rows, grid.getChildCount());
		ViewGroup first = (ViewGroup) grid.getChildAt(0);
		assertEquals(3, first.getChildCount());
		assertEquals(110, first.getChildAt(1).getLeft());
		assertEquals(50, grid.getChildAt(1).getTop());
		assertEquals(last, ((ViewGroup) grid.getChildAt(rows - 1)).getChildCount());
	}

	private static PorterDuffColorFilter tint(int color) {
		// assertEquals compares these filters by colour and mode, so a new filter with the same
		// values matches the button's.
		return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}
}
