/*
 * Shows a translucent screen with no open or close animation that starts the in-app purchase flow
 * and stores a completed purchase in the default shared preferences. onStart reloads the
 * preferences, calls finish when the stored flag is already set, and creates a BillingManager
 * whose callbacks drive the rest. When billing is ready the purchase launches, a billing error
 * closes the screen, and loaded purchases go through handlePurchases before the screen closes.
 * onResume asks for purchases again while the manager reports response code 0, and onDestroy ends
 * the connection.
 */
package com.talvovex.bxlauncher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.android.billingclient.api.g;
import com.talvovex.bxlauncher.billing.BillingManager;

import java.util.List;

public class SettingsOptions extends Activity {
    private static final int sdkInt = Build.VERSION.SDK_INT;
    public static final String packageName = SettingsOptions.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";

    SharedPreferences prefs;

    SharedPreferences.Editor editor;

    private Context context;
    private BillingManager billing;

    Handler handler = new Handler();

    String ownPackage = SettingsOptions.class.getPackage().getName();

    boolean discountFlag = false;

    String billingKey = "billing";
    String testPurchaseSku = "android.test.purchased";
    boolean purchaseChecked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        overridePendingTransition(0, 0);
        discountFlag = getIntent().getBooleanExtra("isDiscount",false);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(0x00ffffff);
        getWindow().setNavigationBarColor(0x00ffffff);

        //Activity stuff
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        // Tapping the background closes the dialog-like activity
        ((LinearLayout) findViewById(R.id.bg)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        // Reads the same preference key that handlePurchases writes, so one stored purchase is
        // enough to close this screen on every later start.
        if(isPurchased()) {
            finish();
        }

        billing = new BillingManager(this,new BillingHandler());
    }

    private class BillingHandler implements BillingManager.BillingCallback
    {
        @Override
        public void onBillingReady() {
            // Runs when the connection is ready and starts the purchase of the single item
            // "bxlauncher_coffee" as an in-app product.
            billing.launchPurchase("bxlauncher_coffee","inapp");
        }

        @Override
        public void onBillingError() {
            finish();
        }

        @Override
        public void onPurchasesLoaded(List<g> purchases) {
            // Purchases are stored before finish so the flag is already written when the calling
            // screen resumes.
            handlePurchases(purchases);
            finish();
        }
    }

    /**
     * Sets the boolean at key "100" when an entry's a() equals one of the two listed strings. A
     * null list or no match leaves the preferences untouched, and commit writes synchronously so
     * isPurchased sees the value at once.
     */
    public void handlePurchases(List<g> purchases) {
        if (purchases != null) {
            for (g p : purchases) {
                if(p.a().equals("bxlauncher_coffee") || p.a().equals("bxlauncher_coffee_small"))
                {
                    editor.putBoolean("100", true);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Purchases are queried again on each resume, but only while the manager reports response
        // code 0.
        if(billing!=null) if(billing.getResponseCode()==0) billing.queryPurchases();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(billing!=null)
            billing.endConnection();

    }

    /**
     * The animation is also turned off here so every close matches the zero-length transition set
     * in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    public Boolean isPurchased()
    {
        return prefs.getBoolean("100", false);
    }
}
