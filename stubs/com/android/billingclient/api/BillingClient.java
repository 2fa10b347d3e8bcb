// Stand-in for Play Billing 1.x's BillingClient. No store can be reached, so it answers unpaid: it
// connects on the main thread, says subscriptions are supported, owns no purchases, and every
// purchase flow ends cancelled without a purchase. Only a test's own call to addTestPurchase gives
// the app's account a purchase; a flow for a product the test bought that way ends with it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    public interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    private static final String PURCHASES_FILE = "billing_test_purchases";

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests only: gives the app's account a purchase of the product, as a finished flow would. */
    public static void addTestPurchase(Context context, String skuType, String sku) {
        SharedPreferences store = purchases(context);
        Set<String> skus = new HashSet<>(store.getStringSet(skuType, Collections.<String>emptySet()));
        skus.add(sku);
        store.edit().putStringSet(skuType, skus).apply();
    }

    private static SharedPreferences purchases(Context context) {
        return context.getApplicationContext().getSharedPreferences(PURCHASES_FILE, Context.MODE_PRIVATE);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public int isFeatureSupported(String feature) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        return "subscriptions".equals(feature) ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    /**
     * Starts a purchase flow, which ends cancelled without a purchase, or with the purchase when a
     * test has bought the product through addTestPurchase.
     */
    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Object skus : purchases(context).getAll().values()) {
                    if (((Set<?>) skus).contains(params.getSku())) {
                        listener.onPurchasesUpdated(BillingResponse.OK,
                                Collections.singletonList(new Purchase(params.getSku())));
                        return;
                    }
                }
                Log.i("BillingClient", "purchase flow for " + params.getSku() + " ended without a purchase");
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        List<Purchase> owned = new ArrayList<>();
        for (String sku : purchases(context).getStringSet(skuType, Collections.<String>emptySet())) {
            owned.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, owned);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
