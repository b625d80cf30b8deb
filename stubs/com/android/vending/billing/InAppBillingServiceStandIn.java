/*
 * Stand-in for the Play Store's in-app billing service, which cannot be had here. It answers
 * unpaid: it owns nothing until a test's own call adds a purchase, and it charges nobody. Prices
 * come from its caller; a buy intent leads to no store screen.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Answers billing calls from three parallel in-memory lists filled by addPurchase. Unlike the Play
 * Store service, it ignores apiVersion, packageName and type. getPurchases also ignores
 * continuationToken and returns every purchase in one bundle without a continuation token.
 * getSkuDetails gives only productId and price for each SKU, where the store also sends fields
 * such as title, description and type.
 */
public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String> mPrices;
    private final ArrayList<String> mSkus = new ArrayList<>();
    private final ArrayList<String> mPurchaseData = new ArrayList<>();
    private final ArrayList<String> mSignatures = new ArrayList<>();

    public InAppBillingServiceStandIn(Context context, Map<String, String> prices) {
        mContext = context;
        mPrices = prices;
    }

    /** For tests only: makes the store report this purchase as owned. */
    public synchronized void addPurchase(String sku, String purchaseData, String signature) {
        mSkus.add(sku);
        mPurchaseData.add(purchaseData);
        mSignatures.add(signature);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String price = mPrices.get(sku);
            if (price == null) {
                continue;
            }
            try {
                details.add(new JSONObject().put("productId", sku).put("price", price).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mSkus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mPurchaseData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(mSignatures));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < mPurchaseData.size(); i++) {
            try {
                if (!purchaseToken.equals(new JSONObject(mPurchaseData.get(i)).optString("purchaseToken"))) {
                    continue;
                }
            } catch (JSONException e) {
                continue;   // data without a token cannot be consumed
            }
            mSkus.remove(i);
            mPurchaseData.remove(i);
            mSignatures.remove(i);
            return RESULT_OK;
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
