/*
 * Stand-in for the store's billing service client, with only what BillingManager needs. It always
 * answers unpaid: the connection succeeds, queryPurchases owns nothing, and every purchase flow
 * ends cancelled without a purchase. There is no way to make it answer otherwise. The connection
 * and the end of a purchase flow are answered later on the main looper, as a service would
 * answer, never from inside the call; endConnection drops any answer still pending.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    /** Receives the service's answers, on the main looper. */
    public interface Listener {
        void onConnected(int responseCode);

        void onPurchaseFlowEnded(int responseCode, List<g> purchases);
    }

    private final Handler handler;
    private final Listener listener;

    public BillingClient(Context context, Listener listener) {
        this.handler = new Handler(context.getMainLooper());
        this.listener = listener;
    }

    public void startConnection() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected(OK);
            }
        });
    }

    /** The owned purchases of the given type ("inapp"): always none. */
    public List<g> queryPurchases(String type) {
        return new ArrayList<g>();
    }

    /** Starts the purchase of sku; the flow ends cancelled, with no purchase. */
    public void launchPurchaseFlow(String sku, String type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFlowEnded(USER_CANCELED, null);
            }
        });
    }

    public void endConnection() {
        handler.removeCallbacksAndMessages(null);
    }
}
