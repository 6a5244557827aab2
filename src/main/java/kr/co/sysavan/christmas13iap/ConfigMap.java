/*
 * Keeps string settings from a JSON array of {"k", "v"} objects in a map, and reads them as a
 * single value, a value with a fallback, or a comma-split list.
 */
package kr.co.sysavan.christmas13iap;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.Logger;

public class ConfigMap {
  protected HashMap<String, String> values = new HashMap<String, String>();

  public String getValue(String name) {
    return values.get(name);
  }

  public String getValueOrDefault(String name, String defaultValue) {
    String value = values.get(name);
    if(value != null) {
      return value;
    } else {
      return defaultValue;
    }
  }

  public void load(JSONArray configArray) {
    // Clearing first means a new load replaces every old setting; when a key repeats in one array,
    // the later entry wins.
    values.clear();
    for(int i = 0; i < configArray.length(); i++) {
      try {
        JSONObject entry = configArray.getJSONObject(i);
        if(entry != null) {
          String k = entry.getString("k");
          // A missing "v" is stored as "", but a missing "k" throws, so that entry is logged and
          // skipped while the rest still load.
          String v = entry.optString("v", "");

          values.put(k, v);
          Logger.debug("ConfigMap", String.format("%s = %s", k, v));
        }

      } catch(Exception ex) {
        Log.e("ConfigMap", "", ex);
      }
    }
  }

  public String[] getSplitValue(String name) {
    String value = getValue(name);
    if(value == null) {
      return new String[0];
    } else {
      // String.split drops trailing empty parts: "a,b," gives ["a","b"], while a stored "" gives
      // one empty element, unlike a missing key.
      return value.split(",");
    }
  }

}
