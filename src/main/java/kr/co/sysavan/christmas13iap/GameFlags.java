/*
 * Global mutable settings kept as static fields that any code in the app can read or change.
 */
package kr.co.sysavan.christmas13iap;

public class GameFlags {
    public static Boolean soundEnabled = true;
    public static Boolean debugEnabled = false;
    public static String extraParam = "";
    
    public static Boolean musicEnabled = true;
    public static Boolean askBeforeThreeGDownload = true;
    public static Boolean downloadEnabled = true;
}
