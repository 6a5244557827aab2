/*
 * Holds process-wide settings as mutable static fields, starting as false, empty strings, empty
 * arrays or null until other code assigns them. The only logic is getMoreAppsUrl, which builds a
 * link from a fixed base and moreAppsPath.
 */
package kr.co.sysavan.christmas13iap;

public class AppConfig {
  public static String bookAppIdKey = "book_app_id";
  public static boolean debugMode = false;
  public static boolean testMode = false;
  public static boolean verboseLog = false;

  public static kr.co.sysavan.ssiap.IapManager.StoreType iapManager = null;
  public static String bookTitle = "";
  public static String bookName = "";
  public static String moreAppsPath = "";
  public static double appVersion = 1.0;
  public static String bookId = "";
  public static String sessionKey = "";
  public static String deviceKey = "";
  public static String storeKey = "";
  public static int[] sizes = new int[0];
  public static int[] orders = new int[0];
  public static String[] labels = new String[0];
  public static String pendingUrl = null;
  public static boolean launched = false;
  public static boolean showIntro = true;
  public static String languageCode = null;

	/**
	 * Appends moreAppsPath as is, so an empty path yields just the fixed base.
	 */
	public static String getMoreAppsUrl() {
		return "http://moreapps.example/" + AppConfig.moreAppsPath;
	}
}
