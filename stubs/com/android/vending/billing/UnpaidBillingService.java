// Stand-in for Google Play's billing service: nothing is owned, and a buy request gives a buy
// intent that leads to no purchase. Only a test's own call (addPurchase) records an owned item.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps owned SKUs, their tokens and their data in three index-aligned lists, and getBuyIntent
 * always answers 0, even for an owned SKU, where Play answers ITEM_ALREADY_OWNED.
 */
public class UnpaidBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_BUY = "com.android.vending.billing.BUY";
    private final Context mContext;
    private final ArrayList<String> mOwnedSkus = new ArrayList<String>();
    private final ArrayList<String> mPurchaseData = new ArrayList<String>();
    private final ArrayList<String> mPurchaseTokens = new ArrayList<String>();

    public UnpaidBillingService(Context context) {
        mContext = context;
    }

    /** For a test: records a completed purchase, as Play would after a payment. */
    public synchronized void addPurchase(String purchaseData) throws JSONException {
        JSONObject purchase = new JSONObject(purchaseData);
        mOwnedSkus.add(purchase.getString("productId"));
        mPurchaseTokens.add(purchase.optString("purchaseToken"));
        mPurchaseData.add(purchaseData);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buy = new Intent(ACTION_BUY).putExtra("sku", sku);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwnedSkus));
        // Unlike Play, no INAPP_DATA_SIGNATURE_LIST comes back, so the purchases carry no
        // signatures.
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mPurchaseData));
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        int i = mPurchaseTokens.indexOf(purchaseToken);
        if (i < 0) {
            return 8; // ITEM_NOT_OWNED
        }
        mOwnedSkus.remove(i);
        mPurchaseTokens.remove(i);
        mPurchaseData.remove(i);
        return 0;
    }
}
