package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Google Play Store's billing service: it sells the products of the catalogue that it is given
 * (product id to price), and answers unpaid unless a test's own call sets {@link #pays}.
 */
public class PlayStore extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_UNAVAILABLE = 4,
            RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> catalogue;
    private final Set<String> unconsumedTokens = new HashSet<>();
    private String lastSku;
    public boolean pays;

    public PlayStore(Context context, Map<String, String> catalogue) {
        this.context = context;
        this.catalogue = catalogue;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(json("productId", sku, "price", catalogue.get(sku)));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!catalogue.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return answer;
        }
        lastSku = sku;
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** The purchase screen's answer to the last buy intent: paid with a new token, or canceled. */
    public ActivityResult answerLastBuyIntent() {
        Intent data = new Intent();
        if (!pays) {
            return new ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
        }
        String token = UUID.randomUUID().toString();
        unconsumedTokens.add(token);
        // Only the product id and token go into the purchase data here, and no
        // INAPP_DATA_SIGNATURE is sent; Google Play adds order id, purchase time and state, and a
        // signature.
        data.putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", json("productId", lastSku, "purchaseToken", token));
        return new ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return unconsumedTokens.remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static String json(String key1, String value1, String key2, String value2) {
        return new JSONObject(Map.of(key1, value1, key2, value2)).toString();
    }
}
