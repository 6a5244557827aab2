/*
 * Keeps catalog data parsed from the current patch's JSON (config, tales, store items, banners,
 * images, store order and translations) in one shared instance created on first use. loadAll asks
 * the patch manager to reload, parses the patch data into the JSON object only while that object
 * is still null, and then runs the loaders in a fixed order. loadStoreItems takes each item's
 * purchase flag from boolean preferences through isBought. rebuildBoughtIds then gathers the
 * included book ids of purchased items, and getPurchasableItems and getOrderedBoughtIds read that
 * set. loadStoreOrder reads config, so it has to run after loadConfig.
 */
package kr.co.sysavan.christmas13iap;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.christmas13iap.WebDataModels.FileRef;
import kr.co.sysavan.christmas13iap.WebDataModels.KeyValue;
import kr.co.sysavan.christmas13iap.WebDataModels.PatchInfo;
import kr.co.sysavan.christmas13iap.WebDataModels.ProductDetail;
import kr.co.sysavan.christmas13iap.WebDataModels.ProductInfo;
import kr.co.sysavan.christmas13iap.WebDataModels.WebFile;
import kr.co.sysavan.ssiap.IapManager.StoreType;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.ResourceUrls;

public class DataManager {
	/**
	 * Keyed by book id. Each KeyValue holds the translated title as key and the translated text as
	 * value, and loadTranslations fills the map.
	 */
	public HashMap<Integer, KeyValue> translations = new HashMap<Integer, KeyValue>();
	public ArrayList<FileRef> images = null;
	private Application application = null;
	/**
	 * Parsed once by loadAll and then kept, so later loadAll calls reuse the first parsed patch
	 * data.
	 */
	private JSONObject json = null;
	private static DataManager instance = null;
	public ArrayList<ProductInfo> storeItems = null;
	public HashMap<Integer, ProductInfo> itemsById = null;
	/**
	 * Union of the includedBookIds of every purchased store item. These are book ids, filled by
	 * rebuildBoughtIds.
	 */
	public HashSet<Integer> boughtIds = null;
	public ArrayList<PatchInfo> banners = null;
	public ConfigMap config = new ConfigMap();
	public Hashtable<Integer, ProductDetail> tales = null;
	public Hashtable<String, Object> extras = null;
	/**
	 * Integers parsed from the config value "store_list_order" by loadStoreOrder.
	 */
	public ArrayList<Integer> storeOrder = new ArrayList<Integer>();

	public DataManager() {
		super();
		this.tales = new Hashtable<Integer, ProductDetail>();
		this.extras = new Hashtable<String, Object>();
		this.storeItems = new ArrayList<ProductInfo>();
		this.itemsById = new HashMap<Integer, ProductInfo>();
		this.boughtIds = new HashSet<Integer>();
		this.banners = new ArrayList<PatchInfo>();
		this.images = new ArrayList<FileRef>();
	}

	/**
	 * A tale counts as available only if its package file exists locally with exactly the size the
	 * patch lists.
	 */
	private Boolean isTaleAvailable(ProductDetail product) {
		String key = product.packageFile.localName;
		if (ResourceUrls.getInstance().hasFile(AppConfig.bookId, key) && ResourceUrls.getInstance().getFileSize(AppConfig.bookId, key) == product.packageFile.size) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns "" for a null item. Otherwise it joins deviceKey, a store name and the item id with
	 * underscores: deviceKey "abc", GoogleStoreV3 and id 7 give "abc_googlemarket_7". A store type
	 * outside the switch leaves the name empty, which gives "abc__7".
	 */
	public static String buildItemKey(ProductInfo item) {
		String postfix = "";
		if (item != null) {
			switch (AppConfig.iapManager) {
			case GoogleStoreV3:
				postfix = "googlemarket";
				break;

			case SKTStore:
				postfix = "tstore";
				break;

			case SamsungStore:
				postfix = "ssapps";
				break;
			}
			postfix = String.format(Locale.US, "%s_%s_%d", AppConfig.deviceKey, postfix, item.id);
		}
		return postfix;
	}

	public static DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	public static String extractBookName(String url) {
		String bookKey = AppConfig.deviceKey;
		int start = url.indexOf(bookKey);
		if (start != -1) {
			return url.substring(start + bookKey.length() + 1).replace("/", "_");
		} else {
			return url;
		}
	}

	// #region private methods
	private void loadConfig() {
		if (this.json != null) {
			try {
				// getJSONArray throws when "config" is missing. Any exception from here or from
				// ConfigMap.load is logged, and config keeps its previous contents.
				JSONArray list = this.json.getJSONArray("config");
				this.config.load(list);
			} catch (Exception e) {
				Logger.error("DataManager", "", e);
			}
		}
	}

	private void loadStoreItems() {
		// Both collections are emptied first. A JSONException on one entry ends the loop, so only
		// the items parsed before it remain.
		this.storeItems.clear();
		this.itemsById.clear();
		if (this.json != null) {
			try {
				JSONArray list = this.json.optJSONArray("tale_store_list");
				if (list != null) {
					int length = list.length();
					for (int i = 0; i < length; i++) {
						JSONObject item = list.getJSONObject(i);
						ProductInfo product = new ProductInfo();
						product.id = item.getInt("book_id");
						// Takes the product code from the key named by AppConfig.bookAppIdKey and
						// falls back to "book_app_id". If both are missing, the fallback optString
						// yields "".
						String productCode = item.optString(AppConfig.bookAppIdKey, null);
						if (productCode == null) {
							productCode = item.optString("book_app_id");
						}
						product.itemName = item.getString("item_name");
						product.productCode = productCode;
						product.price = item.getString("book_price");
						product.description = item.getString("book_price_desc");
						// An item is free only when the price string is "0", ignoring case. A
						// value such as "0.00" counts as paid.
						product.free = product.price.equalsIgnoreCase("0");
						product.packageItem = item.getInt("is_pkg_item");
						product.itemMark = item.getInt("item_mark");
						product.priceState = item.getInt("price_state");
						product.purchased = this.isBought(product.id);

						// For the Google and Samsung stores, any id listed in AppConfig.sizes is
						// marked purchased whatever the preference says.
						if (AppConfig.iapManager == StoreType.GoogleStoreV3 || AppConfig.iapManager == StoreType.SamsungStore) {
							for (int id : AppConfig.sizes) {
								if (id == product.id) {
									product.purchased = true;
									break;
								}
							}
						}

						// "include_book_ids" is required. A missing array throws and stops parsing
						// of all remaining items.
						JSONArray set = item.getJSONArray("include_book_ids");
						int setLength = set.length();
						for (int j = 0; j < setLength; j++) {
							int id = set.getInt(j);
							product.includedBookIds.add(id);
						}

						JSONArray files = item.optJSONArray("preview_elements");
						if (files != null) {
							for (int j = 0; j < files.length(); j++) {
								WebFile f = WebFile.parse(files.getJSONObject(j));
								product.previewFiles.add(f);
							}
						}
						this.storeItems.add(product);
						this.itemsById.put(product.id, product);
					}
				}
			} catch (JSONException e) {
				Logger.error("DataManager", "", e);
			}
		}
	}

	// #endregion

	// #region public methods
	public PatchInfo findBanner(boolean leftOrRight) {
		PatchInfo result = null;
		for (PatchInfo iter : this.banners) {
			// Matches "left" or "right" per the flag, case-insensitively. The action must be
			// "buy1" or "buy2", and the book id in actionValue must not be bought. A non-numeric value
			// throws NumberFormatException. The first match wins.
			if ("left".equalsIgnoreCase(iter.position) == leftOrRight && "right".equalsIgnoreCase(iter.position) == !leftOrRight && ("buy1".equalsIgnoreCase(iter.action) ? !this.isBought(Integer.parseInt(iter.actionValue)) : "buy2".equalsIgnoreCase(iter.action) && !this.isBought(Integer.parseInt(iter.actionValue)))) {
				result = iter;
				break;
			}
		}
		return result;
	}

	/**
	 * Case-insensitive linear search by name that returns the first match or null. A null name
	 * throws NullPointerException.
	 */
	public FileRef findImageById(String name) {
		FileRef result = null;
		for (FileRef iter : this.images) {
			if (name.equalsIgnoreCase(iter.name)) {
				result = iter;
				break;
			}
		}
		return result;
	}

	public ProductInfo getStoreItem(int bookId) {
		return this.itemsById.get(bookId);
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public ArrayList<ProductInfo> getStoreItems() {
		return storeItems;
	}

	/**
	 * Saves the flag under the same "bought_item_<id>" key that isBought reads and sets purchased
	 * on the object. boughtIds only reflects this after rebuildBoughtIds runs.
	 */
	public void markBought(ProductInfo item) {
		String key = String.format(Locale.US, "bought_item_%d", item.id);
		Utils.setBooleanPref(key, true);
		item.purchased = true;
	}

	public boolean isBought(int bookId) {
		String key = String.format(Locale.US, "bought_item_%d", bookId);
		return Utils.getBooleanPref(key, false);
	}

	public Boolean isCoveredByOther(ProductInfo item) {
		Boolean result = false;
		for (ProductInfo anotherItem : this.storeItems) {
			// True when this item's included book ids cover those of another paid, purchased item. An
			// item with no included book ids always matches.
			if (anotherItem.id != item.id && !anotherItem.free && anotherItem.purchased && item.includedBookIds.containsAll(anotherItem.includedBookIds)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public Hashtable<Integer, ProductDetail> getTales() {
		return tales;
	}

	/**
	 * Walks storeOrder and keeps the ids found in boughtIds, so the result follows the configured
	 * order. Bought ids missing from storeOrder are left out, and an id repeated in storeOrder
	 * repeats in the result.
	 */
	public ArrayList<Integer> getOrderedBoughtIds() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (Integer item : this.storeOrder) {
			if (this.boughtIds.contains(item)) {
				result.add(item.intValue());
			}
		}
		return result;
	}

	public ConfigMap getConfig() {
		return config;
	}

	/**
	 * Every field is read with a required getter, so one incomplete entry ends the loop. A
	 * repeated book_id replaces the earlier tale.
	 */
	public void loadTales() {
		this.tales.clear();
		if (this.json != null) {
			try {
				JSONArray list = this.json.optJSONArray("tale_list");
				if (list != null) {
					int length = list.length();
					for (int i = 0; i < length; i++) {
						JSONObject item = list.getJSONObject(i);
						ProductDetail tale = new ProductDetail();
						tale.id = item.getInt("book_id");
						tale.category = item.getString("book_category");
						tale.packageFile = WebFile.parse(item.getJSONObject("book_data"));
						tale.thumbnail = WebFile.parse(item.getJSONObject("book_img"));
						// "downloaded" means the package is present locally.
						tale.downloaded = this.isTaleAvailable(tale);
						tale.title = item.getString("title");
						tale.storeId = item.getInt("store_id");
						this.tales.put(tale.id, tale);
					}
				}
			} catch (JSONException e) {
				Logger.error("DataManager", "", e);
			}
		}
	}

	/**
	 * "image" and "where" are required. A missing action or action_value becomes "", and a missing
	 * previewbtn_type becomes 0.
	 */
	public void loadBanners() {
		this.banners.clear();
		if (this.json != null) {
			try {
				JSONArray list = this.json.optJSONArray("banner");
				if (list != null) {
					int length = list.length();
					for (int i = 0; i < length; i++) {
						JSONObject item = list.getJSONObject(i);
						PatchInfo banner = new PatchInfo();
						banner.action = item.optString("action", "");
						banner.actionValue = item.optString("action_value", "");
						banner.image = WebFile.parse(item.getJSONObject("image"));
						banner.previewButtonType = item.optInt("previewbtn_type", 0);
						banner.position = item.getString("where");
						this.banners.add(banner);
					}
				}
			} catch (JSONException e) {
				Logger.error("DataManager", "", e);
			}
		}
	}

	/**
	 * Each entry needs both "image" and "image_id", or the loop stops at that entry.
	 */
	public void loadImages() {
		this.images.clear();
		if (this.json != null) {
			try {
				JSONArray list = this.json.optJSONArray("image_list");
				if (list != null) {
					int length = list.length();
					for (int i = 0; i < length; i++) {
						JSONObject item = list.getJSONObject(i);
						FileRef image = new FileRef();
						image.file = WebFile.parse(item.getJSONObject("image"));
						image.name = item.getString("image_id");
						this.images.add(image);
					}
				}
			} catch (JSONException e) {
				Logger.error("DataManager", "", e);
			}
		}
	}

	/**
	 * Reads the purchased flags set by loadStoreItems or markBought. Purchased items including
	 * [3,4] and [4,5] give {3,4,5}.
	 */
	public void rebuildBoughtIds() {
		this.boughtIds.clear();
		for (ProductInfo product : this.storeItems) {
			if(product.purchased){
				this.boughtIds.addAll(product.includedBookIds);
			}
		}
	}

	public void loadAll() {

		try {
			PatchManager.getInstance().reload();

			// If the patch data fails to parse, json stays null and none of the loaders below run.
			if (this.json == null) {
				this.json = new JSONObject(PatchManager.getInstance().getCurrentPatch().data);
			}
		} catch (JSONException e) {
			Logger.error("DataManager", "", e);
		}
		if (this.json != null) {
			// Order matters: rebuildBoughtIds needs the purchased flags from loadStoreItems, and
			// loadStoreOrder reads the config loaded first.
			this.loadConfig();
			this.loadTales();
			this.loadStoreItems();
			this.rebuildBoughtIds();
			this.loadBanners();
			this.loadImages();
			this.loadStoreOrder();
			this.loadTranslations();
		}
	}

	/**
	 * Results keep the order of storeItems.
	 */
	public ArrayList<ProductInfo> getPurchasableItems() {
		ArrayList<ProductInfo> result = new ArrayList<ProductInfo>();
		for (ProductInfo item : this.storeItems) {
			// Lists unpurchased items whose included books are all already bought. An empty set
			// qualifies.
			if (!item.purchased && boughtIds.containsAll(item.includedBookIds)) {
				result.add(item);
			}
		}
		return result;
	}

	// #endregion

	void loadStoreOrder() {
		storeOrder.clear();
		for (String x : DataManager.getInstance().getConfig().getSplitValue("store_list_order")) {
			storeOrder.add(Integer.parseInt(x));
		}
	}

	/**
	 * A repeated book_id keeps the last entry. A missing field ends the loop and leaves the
	 * entries parsed before it.
	 */
	public void loadTranslations() {
		this.translations.clear();
		if (this.json != null) {
			try {
				JSONArray list = this.json.optJSONArray("translation_list");
				if (list != null) {
					for (int i = 0; i < list.length(); i++) {
						JSONObject item = list.getJSONObject(i);
						int bookId = item.getInt("book_id");
						String bookText = item.getString("book_text");
						String bookTitle = item.getString("book_title");
						KeyValue product = new KeyValue();
						product.key = bookTitle;
						product.value = bookText;
						this.translations.put(bookId, product);
					}
				}
			} catch (JSONException e) {
				Logger.error("DataManager", "", e);
			}
		}
	}
}
