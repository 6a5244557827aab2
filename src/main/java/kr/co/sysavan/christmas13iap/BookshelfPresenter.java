/*
 * Builds the bookshelf screen inside rl_panel_mid and drives the downloads for it. buildBookshelf
 * sorts DataManager's items in store order into a free row and four category sections, and lays
 * each section out through addRows. Each AlbumItemView is kept in itemViews by item id, so click
 * handling and DownloadManager status callbacks can find the view again. A click opens a dialog,
 * starts playback or requests a download. The static shouldRefresh flag is set when playback
 * cancels a running download, so that onResume registers the listener again and restarts the
 * queue.
 */
package kr.co.sysavan.christmas13iap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import kr.co.sysavan.christmas13iap.WebDataModels.ProductDetail;
import kr.co.sysavan.christmas13iap.WebDataModels.FileRef;
import kr.co.sysavan.halib.ImageDrawable;
import kr.co.sysavan.halib.ImageManager;
import kr.co.sysavan.halib.SSImageView;
import kr.co.sysavan.halib.SSImgProgressBar;
import kr.co.sysavan.sspatcher.NetworkMonitor;
import kr.co.sysavan.sspatcher.ResourceUrls;

public class BookshelfPresenter implements DownloadManager.DownloadListener {

	/**
	 * Static, so it survives between presenter instances; the constructor clears it, and onResume
	 * clears it after acting on it.
	 */
	static boolean shouldRefresh = false;

	public BookshelfPresenter(MainView view) {
		mainView = view;

		buildBookshelf();

		mainView.showLoading(false);

		shouldRefresh = false;

		registerListener();
	}

	/**
	 * Lays items out in a grid starting at startY and returns the y just below the last row. The
	 * rows needed are (size + cols - 1) / cols, rounded up: 6 tales in 4 columns give (6 + 3) / 4
	 * = 2 rows. Tales then sit at x = col * 236 + 121, y = row * 284 + startY + 30, and the result
	 * is 249 + 2 * 284 = 817.
	 */
	private int addRows(RelativeLayout layout, int startY, ArrayList<ProductDetail> items, Boolean isPicArea) {
		int itemWidth = 0;
		int rowHeight = 0;
		int numCols = 0;
		int numRows = 0;
		int leftIndent = 0;
		int topIndent = 30;
		boolean hasEmptyBox = false;
		// The tale layout (isPicArea) uses 4 wide columns and bookshelf_row backgrounds. The song
		// layout uses 5 narrower columns and bookshelf_row_song, and pads its last row with empty
		// boxes.
		if (isPicArea) {
			itemWidth = 195 + 41;
			numCols = 4;
			rowHeight = 243 + 41;
			leftIndent = 149 - 28;
			
			numRows = (items.size() + numCols - 1) / numCols;
			for (int i = 0; i < numRows; i++) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.topMargin = startY + i * rowHeight;
				View row = View.inflate(mainView, R.layout.bookshelf_row, null);
				layout.addView(row, params);
			}
		} else {
			itemWidth = 112 + 70;
			numCols = 5;
			rowHeight = 195 + 28;
			leftIndent = 146 - 24;
			topIndent = 28;
			hasEmptyBox = true;

			numRows = (items.size() + numCols - 1) / numCols;
			for (int i = 0; i < numRows; i++) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.topMargin = startY + i * rowHeight;
				View row = View.inflate(mainView, R.layout.bookshelf_row_song, null);
				layout.addView(row, params);
			}
		}

		// Items sit topIndent below their row background: 30 for tales, 28 for songs.
		int yIndent = startY + topIndent;
		int itemIndex = 0;

		for (int row = 0; row < numRows; row++) {
			int y = row * rowHeight + yIndent;
			for (int col = 0; col < numCols; col++) {
				int x = col * itemWidth + leftIndent;
				if (itemIndex < items.size()) {
					final AlbumItemView albumView = new AlbumItemView(mainView);
					ProductDetail item = items.get(itemIndex);
					albumView.setAlbumItem(item);
					// Registers the view by id so that download callbacks and startPlayback can
					// find it; a later build replaces the entry for the same id.
					itemViews.put(item.id, albumView);
					itemIndex++;

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.leftMargin = x;
					params.topMargin = y;
					layout.addView(albumView, params);

					albumView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onItemClicked(albumView);
						}
					});

				} else {
					// Reached only on the last row when size % numCols is not 0. For 7 songs,
					// columns 2 to 4 of the second row get empty boxes.
					if(hasEmptyBox==true) {
						// fills the last row with empty boxes; reuses the column counter, which ends this row
						for (col=(items.size() % numCols); col<numCols; col++){
							x = col * itemWidth + leftIndent;

							SSImageView emptyImage = new SSImageView(mainView);
							emptyImage.setImageDrawable(ImageDrawable.createFromResource(
									ImageManager.getInstance(), mainView.getResources(), R.drawable.book_icon_song_empty, false, true));
							
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(160, 160);
							params.leftMargin = x;
							params.topMargin = y;
							layout.addView(emptyImage, params);
							
						}	
					}
				}
			}
		}
		// The caller passes this back in as startY, so the sections stack vertically with no gaps.
		startY += numRows * rowHeight;
		return startY;
	}

	/**
	 * Rebuilds the whole panel from scratch. It removes all views first, so it can be called again
	 * through refresh.
	 */
	public void buildBookshelf() {
		ArrayList<ProductDetail> freeItems = new ArrayList<ProductDetail>();
		ArrayList<ProductDetail> kr_tales = new ArrayList<ProductDetail>();
		ArrayList<ProductDetail> kr_songs = new ArrayList<ProductDetail>();
		ArrayList<ProductDetail> en_songs = new ArrayList<ProductDetail>();
		ArrayList<ProductDetail> en_tales = new ArrayList<ProductDetail>();
		boolean onLoad_enSong = false;
		boolean onLoad_enTale = false;
		boolean onLoad_krSong = false;
		boolean onLoad_krTale = false;

		for (Integer tale_id : DataManager.getInstance().storeOrder) {
			ProductDetail item = DataManager.getInstance().tales.get(tale_id);
			// Items whose category ends with "free" go only to the free row at the top, since that
			// suffix matches none of the four category names below.
			if (item.category.endsWith("free")) {
				freeItems.add(item);
			} 
			if ("kr_tale".equalsIgnoreCase(item.category)) {
				kr_tales.add(item);
				// Each flag ends up holding the purchased state of the last item of its category
				// in store order.
				onLoad_krTale = DataManager.getInstance().getStoreItem(item.storeId).purchased;
			} 
			if ("kr_song".equalsIgnoreCase(item.category)) {
				kr_songs.add(item);
				onLoad_krSong = DataManager.getInstance().getStoreItem(item.storeId).purchased;
			} 
			if ("en_tale".equalsIgnoreCase(item.category)) {
				en_tales.add(item);
				onLoad_enTale = DataManager.getInstance().getStoreItem(item.storeId).purchased;
			} 
			if ("en_song".equalsIgnoreCase(item.category)) {
				en_songs.add(item);
				onLoad_enSong = DataManager.getInstance().getStoreItem(item.storeId).purchased;
			}
		}
		
		RelativeLayout layout = (RelativeLayout) mainView.findViewById(R.id.rl_panel_mid);
		layout.removeAllViews();
		RelativeLayout.LayoutParams freeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		freeParams.topMargin = 0;
		View freeRow = View.inflate(mainView, R.layout.bookshelf_row_free, null);
		layout.addView(freeRow, freeParams);

		SSImageView jumpButton = new SSImageView(mainView);
		FileRef jumpButtonRef = DataManager.getInstance().findImageById("fong_item");
		// Uses the downloaded "fong_item" image when DataManager has one, and the bundled btn_jump
		// drawable otherwise.
		jumpButton.setImageDrawable(jumpButtonRef!=null ? 
				ImageDrawable.createFromFile(ImageManager.getInstance(), ResourceUrls.getInstance().getLocalPath(jumpButtonRef.file.localName), true, true, 1, true) : 
					ImageDrawable.createFromResource(ImageManager.getInstance(), mainView.getResources(), R.drawable.btn_jump, false, true));
		mainView.setupFongButtonView(jumpButton);
		RelativeLayout.LayoutParams jumpParams = new RelativeLayout.LayoutParams(191, 215);
		jumpParams.leftMargin = 644 - 530;
		jumpParams.topMargin = 7;
		layout.addView(jumpButton, jumpParams);

		for (int i = 0; i < freeItems.size(); i++) {
			final AlbumItemView albumView = new AlbumItemView(mainView);
			ProductDetail item = freeItems.get(i);
			albumView.setAlbumItem(item);
			itemViews.put(item.id, albumView);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Free items run left to right from x = 357 with a 237-pixel step, so the second one
			// sits at 594.
			int xIndent = i * (195 + 42) + (538 - 181);
			params.leftMargin = xIndent;
			params.topMargin = 19;
			layout.addView(albumView, params);

			albumView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClicked(albumView);
				}
			});
		}

		// Category sections start below the free row, which is 249 pixels high in layout units.
		int startY = 249;    
		// Purchased categories go first, in the order Korean tales, Korean songs, English tales,
		// English songs. The unpurchased ones follow in the same order. Each non-empty category is
		// added exactly once, because its two conditions exclude each other.
		if (onLoad_krTale == true && kr_tales.size() != 0) {
			startY = addRows(layout, startY, kr_tales, true);
		}
		if (onLoad_krSong == true && kr_songs.size() != 0) {
			startY = addRows(layout, startY, kr_songs, false);
		}
		if (onLoad_enTale == true && en_tales.size() != 0) {
			startY = addRows(layout, startY, en_tales, true);
		}
		if (onLoad_enSong == true && en_songs.size() != 0) {
			startY = addRows(layout, startY, en_songs, false);
		}

		if (onLoad_krTale == false && kr_tales.size() != 0) {
			startY = addRows(layout, startY, kr_tales, true);
		}
		if (onLoad_krSong == false && kr_songs.size() != 0) {
			startY = addRows(layout, startY, kr_songs, false);
		}
		if (onLoad_enTale == false && en_tales.size() != 0) {
			startY = addRows(layout, startY, en_tales, true);
		}
		if (onLoad_enSong == false && en_songs.size() != 0) {
			startY = addRows(layout, startY, en_songs, false);

		}

		DisplayMetrics metrics = mainView.getResources().getDisplayMetrics();
		// All coordinates above assume a 1136-pixel long side. A 1280x720 screen gives 1280 / 1136
		// ≈ 1.127, which is passed to ViewScaler.
		float scale = (float) Math.max(metrics.widthPixels, metrics.heightPixels) / 1136f;
		ViewScaler.scaleView(scale, layout, false);

	}

	/**
	 * Any running download is cancelled before playback. shouldRefresh is set so that onResume
	 * restarts the download queue when the user comes back.
	 */
	public void startPlayback(int itemID) {

		ProductDetail dlItem = DownloadManager.getInstance().getCurrent();	
		if (dlItem != null) {
			DownloadManager.getInstance().cancel(dlItem);
			AlbumItemView dlAlbumView = itemViews.get(dlItem.id);
			if (dlAlbumView != null) {
				dlAlbumView.hideSpinner();
			}
			shouldRefresh = true;
		}

		// MovieView is started only if selectItem built a non-empty playlist; otherwise the click
		// does nothing further.
		if (PlaybackQueue.getInstance().selectItem(itemID, null)) {
			Intent intent = new Intent(mainView, MovieView.class);

			// MovieView 위의 Activity들을 모두 제거(clear)
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mainView.startActivity(intent);	
		}	
	}

	void onItemClicked(final AlbumItemView albumView) {

		// If not purchased, shows the free-item or purchase dialog. If the store entry is purchased
		// and the album item downloaded, plays it. Otherwise the content is downloaded.
		if (!albumView.productInfo.purchased) {
			if(albumView.productInfo.free) {
				mainView.showFreeItemDialog(null, albumView.productInfo);

			} else {
				mainView.showPurchaseDialog(albumView.productInfo, albumView.albumItem);
			}
		} else if (albumView.productInfo.purchased == true && albumView.albumItem.downloaded == true) {
			mainView.setPlayCount(mainView.getPlayCount() + 1);
			mainView.bookshelfPresenter.startPlayback(albumView.albumItem.id);
		} else {
			// Airplane or no network blocks the download. On 3G the user is asked once; every
			// other state proceeds at once.
			Boolean proceed = true;
			NetworkMonitor.NetworkState networkState = NetworkMonitor.getInstance().getNetworkState();
			switch (networkState) {
				case Airplane:
				case None:
					proceed = false;
					Utils.showMessage( mainView.getString(R.string.network_not_connected));
					break;
				case ThreeG:
					// 3G에서는 다운로드 전에 확인
					if(GameFlags.askBeforeThreeGDownload == true) {
						// Downloads stay disabled until the user taps yes. Tapping no leaves
						// downloadEnabled false and keeps askBeforeThreeGDownload set, so the next
						// 3G click asks again.
						GameFlags.downloadEnabled = false;
						proceed = false;
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								GameFlags.askBeforeThreeGDownload = false;
								GameFlags.downloadEnabled=true;
								requestDownload(albumView.albumItem);		
							}
						};
						new AlertDialog.Builder(mainView)
						.setMessage( mainView.getString(R.string.threeg_download_alert) )
						.setPositiveButton( mainView.getString(R.string.yes), listener)
						.setNegativeButton( mainView.getString(R.string.no),  null)
						.show()
						;
					}
					break;
				default:
					break;
			}
			if (proceed) {
				requestDownload(albumView.albumItem);		
			}
		}
	}
	/**
	 * Unhides the item and drops it from hiddenIds, which resets its one retry after an invalid
	 * download. Whatever download is running is cancelled. If that was this same item, it is not
	 * restarted and the hold toast is shown, so clicking a downloading item pauses it.
	 */
	void requestDownload(ProductDetail item) {

		item.hidden = false;
		hiddenIds.remove(item.id);

		Boolean proceed = false;

		ProductDetail dlItem = DownloadManager.getInstance().getCurrent();
		if (dlItem != null) {
			DownloadManager.getInstance().cancel(dlItem);

			AlbumItemView dlAlbumView = itemViews.get(dlItem.id);
			if (dlAlbumView != null) {
				dlAlbumView.hideSpinner();
			}
			if (dlItem.id != item.id) {
				proceed = true;
			} else {
				Utils.showToast(R.string.download_data_hold);
			}
		} else {
			proceed = true;
		}
		if (proceed) {
			final ProductDetail i = item;
			// The new download starts 500 ms after the cancel, on the thread that created this
			// Handler.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (DownloadManager.getInstance().startDownload(i)) {
						Utils.showToast(R.string.download_data);
					} 
				};
			}, 500);

		}
	}

	@Override
	public void onStatusChanged(ProductDetail item, DownloadManager.DownloadListener.DownloadStatus status, int progress) {

		try {
			if (item != null) {

				if (itemViews != null && itemViews.containsKey(item.id)) {
					AlbumItemView albumView = itemViews.get(item.id);

					if (albumView != null) {
						// 다운로드 스피너를 새 albumView로 옮김
						if (downloadingId != item.id) {

							AlbumItemView oldView = itemViews.get(downloadingId);
							if (oldView != null) {
								oldView.hideSpinner();
							}

							downloadingId = item.id;
						}
						RelativeLayout layout = (RelativeLayout) albumView.findViewById(R.id.rl_download);
						SSImgProgressBar pbDownload = (SSImgProgressBar) layout.findViewById(R.id.pb_download);
						ProgressBar pbSpin = (ProgressBar) layout.findViewById(R.id.pb_spin);

						switch (status) {
						case Downloading:
							layout.setVisibility(View.VISIBLE);
							pbDownload.setProgress(progress);
							pbSpin.setVisibility(View.INVISIBLE);
							break;
						case DownloadButInvalid:
							layout.setVisibility(View.VISIBLE);
							pbDownload.setProgress(0);
							pbSpin.setVisibility(View.GONE);
							// An item with a package size is retried once after an invalid download.
							// One without, or one that fails a second time, is hidden and the queue moves
							// on.
							boolean hasTried = hiddenIds.contains(item.id);
							hiddenIds.add(item.id);		
							if (item.packageFile.size > 0 && !hasTried) {
								DownloadManager.getInstance().startDownload(item);	
							} else {
								item.hidden = true;
								DownloadManager.getInstance().startNextDownload();	
							}
							break;
						case DownloadOk:
							// On success the overlay is hidden and the view refreshes itself
							// through update().
							layout.setVisibility(View.GONE);
							AlbumItemView newAlbumView = itemViews.get(item.id);
							if (newAlbumView != null) {
								newAlbumView.update();										
							}    		
							break;
						case DownloadFailed:
							// Cancels whatever DownloadManager reports as current, not necessarily
							// this item.
							DownloadManager.getInstance().cancel(DownloadManager.getInstance().getCurrent());
							AlbumItemView dlAlbumView = itemViews.get(item.id);
							if (dlAlbumView != null) {
								dlAlbumView.hideSpinner();
							}
							break;
						default:
							break;
						}
					}
				}
			}
		} catch(java.lang.NullPointerException npe) {
		} catch(Exception e) {	
		}
	}

	MainView mainView = null;

	/**
	 * AlbumItemView for each item id shown on the shelf, free row included.
	 */
	Hashtable<Integer, AlbumItemView> itemViews = new Hashtable<Integer, AlbumItemView>();

	/**
	 * Id whose view currently shows the download spinner; -1 until the first status callback.
	 */
	int downloadingId = -1;

	/**
	 * Ids that have already had their one retry after an invalid download.
	 */
	HashSet<Integer> hiddenIds = new HashSet<Integer>();

	public void refresh() {
		buildBookshelf();
	}

	/**
	 * Makes this presenter the download listener. When downloads are enabled, it cancels the
	 * current download and after 500 ms resumes the queue from its next item, showing a toast only
	 * if one actually started.
	 */
	void registerListener() {
		DownloadManager dlManager = DownloadManager.getInstance();
		dlManager.setListener(this);

		mainView.showLoading(false);

		if (GameFlags.downloadEnabled) {
			ProductDetail dlItem = DownloadManager.getInstance().getCurrent();
			if (dlItem != null) {
				DownloadManager.getInstance().cancel(dlItem);
			} 

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					DownloadManager.getInstance().setRunning(true);
					if (DownloadManager.getInstance().getCurrent() == null &&
							DownloadManager.getInstance().startNextDownload()) {
						Utils.showToast(R.string.download_data);
					}
				};
			}, 500);

		}
	}

	/**
	 * Does nothing unless startPlayback cancelled a download since the last registration.
	 */
	public void onResume() {
		if (shouldRefresh) {
			registerListener();
			shouldRefresh = false;
		}
	}

}
