/*
 * Connects to the store's billing client for an activity and reports back through a
 * BillingCallback. The constructor starts the connection; once the client answers, the response is
 * kept for getResponseCode() (0: connected) and onBillingReady or onBillingError is called. Owned
 * purchases (queryPurchases) and the outcome of a purchase flow (launchPurchase) both reach
 * onPurchasesLoaded; a flow that did not end in a purchase hands on null. The client answers on
 * the main looper, so the callbacks run there, after the constructor has returned.
 */
package com.talvovex.bxlauncher.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.g;

import java.util.List;

public class BillingManager {

    public interface BillingCallback {
        void onBillingReady();

        void onBillingError();

        void onPurchasesLoaded(List<g> purchases);
    }

    private final BillingCallback callback;
    private final BillingClient client;
    /** -1 until the client has answered the connection. */
    private int responseCode = -1;

    public BillingManager(Activity activity, BillingCallback callback) {
        this.callback = callback;
        client = new BillingClient(activity, new BillingClient.Listener() {
            @Override
            public void onConnected(int code) {
                responseCode = code;
                if (code == BillingClient.OK) {
                    BillingManager.this.callback.onBillingReady();
                } else {
                    BillingManager.this.callback.onBillingError();
                }
            }

            @Override
            public void onPurchaseFlowEnded(int code, List<g> purchases) {
                // A flow that was not OK bought nothing, whatever list came with it.
                BillingManager.this.callback.onPurchasesLoaded(
                        code == BillingClient.OK ? purchases : null);
            }
        });
        client.startConnection();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void queryPurchases() {
        callback.onPurchasesLoaded(client.queryPurchases("inapp"));
    }

    public void launchPurchase(String sku, String type) {
        client.launchPurchaseFlow(sku, type);
    }

    public void endConnection() {
        client.endConnection();
    }
}
