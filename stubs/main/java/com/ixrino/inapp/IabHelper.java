package com.ixrino.inapp;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the in-app billing helper: the store's billing service can't be had here. Every
 * purchase flow answers unpaid at once; only a test's own call to {@link #deliverNextPurchase}
 * makes the next flow deliver a purchase.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static Purchase nextPurchase;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the next purchase flow succeeds with this purchase. */
    public static void deliverNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase purchase = nextPurchase;
        nextPurchase = null;
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        }
    }
}
