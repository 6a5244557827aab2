package kr.co.sysavan.christmas13iap;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import kr.co.sysavan.halib.ImageDrawable;
import kr.co.sysavan.halib.ImageManager;
import kr.co.sysavan.halib.SSImgProgressBar;
import kr.co.sysavan.halib.SSImageButton;
import kr.co.sysavan.sspatcher.ResourceUrls;

/**
 * Cell for one product. setAlbumItem must run before update or updateProgress, because it inflates
 * the layout and finds the child views.
 */
public class AlbumItemView extends RelativeLayout {
	// UI 요소
	protected SSImageButton albumImage = null;

	protected WebDataModels.ProductDetail albumItem = null;
	protected WebDataModels.ProductInfo productInfo = null;
	protected MainView mainView;
	
	SSImgProgressBar downloadProgress = null;			 // 음악 다운로드 progress bar
	RelativeLayout downloadLayout = null;		 	 // downloadProgress컨테이너
	ProgressBar spinner = null;								 // 로딩 spinner
	
	public AlbumItemView(MainView _mainView) {
		super(_mainView);
		
		mainView = _mainView;
		
		init();
	}

	private void init() {
		
	}

	public void update() {
		if (albumItem != null) {
			final ImageDrawable img = ImageDrawable.createFromFile(
					ImageManager.getInstance(), ResourceUrls.getInstance()
							.getLocalPath(albumItem.thumbnail.localName), true, true, 1,
					true);
			albumImage.setImageDrawable(img);

			// 무료냐 유료냐 구분에 대해서는 productInfo에 기록된 값을 참조한다.
			boolean isBought = true, isLocked;
			if (productInfo.free) {
				if (DataManager.getInstance().isBought(albumItem.storeId)) { // 구매 목록에 해당 아이템이 있는지
					isLocked = false;
				} else {
					isBought = false;
					isLocked = false;
				}
			} else if (DataManager.getInstance().isBought(albumItem.storeId)) { // 구매 목록에 해당 아이템이 있는지
				isLocked = false;
			} else {
				isLocked = true;
				isBought = false;
			}

			// 1. 다운로드할게 있으면 프로그레스바를 보인다.
			if (!albumItem.downloaded && isBought) {
				downloadLayout.setVisibility(View.VISIBLE);
				this.updateProgress();
			} else
				downloadLayout.setVisibility(View.GONE);

			// 2. 구매하지 않은 유료 아이템은 흐리게 표시한다.
			if (isLocked) {
				// Locked items get a white tint with alpha 160 of 255, about 63%.
				albumImage.setTint(0,
						Color.argb(160, 255, 255, 255));
			} else {
				albumImage.setTint(0, 0);
			}
		}
	}

	public void updateProgress() {
		// 프로그레스바 width 갱신
		int maxWidth = downloadProgress.getMax();
		// packageFile.size is used as the total size. For example, 2,000,000 of 4,000,000 downloaded
		// with a max of 100 gives 50. Division is in float, so the ratio is not truncated before
		// the multiply.
		float totalSize = albumItem.packageFile.size;
		int barWidth = (int) (maxWidth * (ResourceUrls.getInstance().getFileSize(
				AppConfig.bookId, albumItem.packageFile.localName) / totalSize));
		downloadProgress.setProgress(barWidth);
	}

	void hideSpinner() {
		spinner.setVisibility(View.GONE);
	}

	public void setAlbumItem(WebDataModels.ProductDetail item) {
		albumItem = item;
		productInfo = DataManager.getInstance().getStoreItem(
				albumItem.storeId);

		
		LayoutInflater ltInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The layout is chosen by name suffix: "free", "tale", otherwise the song layout. Each
		// call inflates into this view again.
		if (albumItem.category.endsWith("free"))
			ltInflater.inflate(R.layout.album_item_free, this, true);
		else if (albumItem.category.endsWith("tale")) {
			ltInflater.inflate(R.layout.album_item_tale, this, true);
		} else
			ltInflater.inflate(R.layout.album_item_song, this, true);
		albumImage = (SSImageButton) findViewById(R.id.iv_albumitem);

		downloadProgress = (SSImgProgressBar) AlbumItemView.this
				.findViewById(R.id.pb_download);
		downloadLayout = (RelativeLayout) AlbumItemView.this
				.findViewById(R.id.rl_download);
		spinner = (ProgressBar) AlbumItemView.this.findViewById(R.id.pb_spin);

		update();
	}
}
