package com.ixrino.inapp;

/**
 * An in-app purchase: the SKU bought and the developer payload it was bought with.
 */
public class Purchase {
    String mSku;
    String mDeveloperPayload;

    public Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }
    public String getDeveloperPayload() { return mDeveloperPayload; }
}
