/*
 * STAND-IN for the app store's billing service (the real store is outside this project).
 * It answers unpaid: it owns no purchases, and a purchase ends CANCELED with nothing bought.
 * It signs nothing: purchase data (signed JSON + signature) exists only when a test's own call
 * (addOwnedPurchase, setNextPurchase) hands it in. IapManager verifies whatever it reports.
 */
package kr.co.sysavan.ssiap.store;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.ssiap.IapManager.ResultCode;

public class AppStore {

    /** The store's answer: a result code and, when something was bought, its signed data. */
    public static class Purchase {
        public final ResultCode code;
        public final String signedData, signature;

        public Purchase(ResultCode code, String signedData, String signature) {
            this.code = code;
            this.signedData = signedData;
            this.signature = signature;
        }
    }

    private static final List<Purchase> owned = new ArrayList<Purchase>();
    private static Purchase next;

    /** Test use: the store reports this purchase as owned from now on. */
    public static synchronized void addOwnedPurchase(String signedData, String signature) {
        owned.add(new Purchase(ResultCode.SUCCESS, signedData, signature));
    }

    /** Test use: the next purchase() answers with this bought item instead of CANCELED. */
    public static synchronized void setNextPurchase(String signedData, String signature) {
        next = new Purchase(ResultCode.SUCCESS, signedData, signature);
    }

    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<Purchase>(owned);
    }

    public static synchronized Purchase purchase(String sku) {
        Purchase p = next;
        next = null;
        if (p == null) {
            return new Purchase(ResultCode.CANCELED, null, null);
        }
        owned.add(p);
        return p;
    }
}
