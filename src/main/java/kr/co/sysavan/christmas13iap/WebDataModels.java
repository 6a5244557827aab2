/*
 * Plain holder classes for product, file and patch data from the web service, with a parser for
 * file entries. The Boolean fields are boxed, so they start as null until set.
 */
package kr.co.sysavan.christmas13iap;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.Logger;

public class WebDataModels {
	
	/**
	 * One remote file. localName comes from the url, and TalePreviewDialog passes it to
	 * ResourceUrls.getLocalPath to find the stored copy.
	 */
	public static class WebFile {
		public String url;
		public String checksum;
		public int size = 0;
		public String localName;
		
		public static WebFile parse(JSONObject obj) {
			return parseWithKeys(obj, "url", "checksum", "size");
		}
		
		/**
		 * url and checksum are required, size is optional with a default of 0, and a null keySize
		 * means "size". On a JSON error the partly filled object is still returned, never null: a
		 * missing checksum leaves url set, while checksum, size and localName keep their defaults.
		 */
		public static WebFile parseWithKeys(JSONObject obj, String keyUrl, String keyCheckSum, String keySize) {
			WebFile webFile = new WebFile();
			if ( null == keySize )
				keySize = "size";
			try {
				webFile.url = obj.getString(keyUrl);
				webFile.checksum = obj.getString(keyCheckSum);
				webFile.size = obj.optInt(keySize, 0);
				webFile.localName = DataManager.extractBookName(webFile.url);
			} catch (JSONException e) {
				Logger.error("WebData", "", e);
			}
			return webFile;
		}
	}
	
	public static class FileRef {
		public WebFile file;
		public String name;
	}
	
	public static class KeyValue {
		public String key;
		public String value;
	}
	
	public static class PatchInfo {
		public String action;
		public String position;
		public String actionValue;
		public WebFile image;
		public int previewButtonType = 0;
	}
	
	public static class ProductInfo {
		public int id;
		public String productCode;
		public String description;
		public String price;
		public int packageItem;
		public Boolean purchased;
		public Boolean free;
		public int itemMark;
		public int priceState;
		public String itemName;
		/**
		 * includedBookIds and previewFiles start empty, never null.
		 */
		public HashSet<Integer> includedBookIds = new HashSet<Integer>();
		public ArrayList<WebFile> previewFiles = new ArrayList<WebFile>();
	}
	
	public static class ProductDetail {
		public int id;
		public String category;
		public String title;
		public WebFile  thumbnail;
		public WebFile  packageFile;
		public Boolean  downloaded;
		public int 		storeId;
		public boolean  hidden = false;
	}
}
