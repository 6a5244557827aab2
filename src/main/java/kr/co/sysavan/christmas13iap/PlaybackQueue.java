/*
 * Holds the single playlist used by MovieView, built from DataManager's tales in store order.
 * selectItem fills the list and chooses the repeat mode; currentItem and nextItem then walk it
 * through playIndex. A free item plays alone, while a paid item pulls in every purchased,
 * downloaded item of the same category and repeats the whole list.
 */
package kr.co.sysavan.christmas13iap;

import java.util.ArrayList;
import java.util.HashSet;

import kr.co.sysavan.christmas13iap.WebDataModels.ProductDetail;
import kr.co.sysavan.christmas13iap.WebDataModels.ProductInfo;
import kr.co.sysavan.sspatcher.Logger;

public class PlaybackQueue {

	public static enum PlayMode {
		General,
		PlayAll,
		PlayRepeatAll
	}

	private static PlaybackQueue instance = null;

	public PlaybackQueue() {
		playlist = new ArrayList<Integer>();
		playIndex = -1;
	}

	public static PlaybackQueue getInstance() {
		if (instance == null) {
			instance = new PlaybackQueue();
		}
		return instance;
	}

	/**
	 * The filter argument is not read. Returns false when no item qualifies, for example when the
	 * chosen paid item's category has nothing downloaded.
	 */
	public Boolean selectItem(int tale_id, HashSet<Integer> filter) {

		playlist.clear();
		playIndex = 0;

		ProductDetail item = DataManager.getInstance().tales.get(tale_id);
		Logger.debug("why:debug", "[SELECT] item_id = " + item.id
				+ ", title = " + item.title);
		if (item.category.endsWith("free")) {
			playlist.add(tale_id);
			repeatMode = PlayMode.General;
		} else {
			for (Integer curr_id : DataManager.getInstance().storeOrder) {
				ProductDetail curr = DataManager.getInstance().tales.get(curr_id);
				ProductInfo pInfo = curr == null ? null : DataManager.getInstance().itemsById
						.get(curr.storeId);

				if (curr != null && pInfo != null && pInfo.purchased) {
					if (curr.category.equalsIgnoreCase(item.category)) {
						if (curr.downloaded) {
							Logger.debug("why:debug", " > PLAYLIST["
									+ playlist.size() + "] item_id = "
									+ curr.id + ", title = " + curr.title
									+ ((curr_id == tale_id) ? " (*)" : ""));
							if (curr_id == tale_id) {
								// Starts playback at the chosen item. If that item itself is not
								// downloaded, playIndex stays 0 and the first downloaded item of
								// the category plays.
								playIndex = playlist.size();
							}
							playlist.add(curr_id);
						}
					}
				}
			}

			repeatMode = PlayMode.PlayRepeatAll;
		}

		return (playlist.size() > 0);
	}

	public PlayMode getRepeatMode() {
		return repeatMode;
	}

	/**
	 * Valid only after selectItem returned true; on an empty playlist, get throws
	 * IndexOutOfBoundsException.
	 */
	public ProductDetail currentItem() {
		int playId = playlist.get(playIndex);

		return DataManager.getInstance().getTales().get(playId);
	}

	/**
	 * Advances by one. Past the end it wraps to 0 in PlayRepeatAll mode and returns null
	 * otherwise, so a single free item ends after one play.
	 */
	public ProductDetail nextItem() {
		ProductDetail nextItem = null;
		if (playIndex + 1 < playlist.size()) {
			playIndex++;
			nextItem = currentItem();
		} else if (getInstance().getRepeatMode() == PlayMode.PlayRepeatAll) {
			playIndex = 0;
			nextItem = currentItem();
		} else {
			nextItem = null;
		}
		return nextItem;
	}

	private ArrayList<Integer> playlist = null;
	private int playIndex = -1;
	private PlayMode repeatMode = PlayMode.General;
}
