/*
 * Connects a BillingClient when the screen is created and shows whether the store answered. The
 * buy button queries the product named by the string resource cnighWhori and launches its purchase
 * flow. Any failed step reports that purchases are unavailable. Results arrive in
 * onPurchasesUpdated, which records a purchased matching product. onDestroy ends the connection.
 */
package matthew.henry.commentary.bible.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

import base.BaseActivity;
import matthew.henry.commentary.bible.R;
import matthew.henry.commentary.bible.core.Analytics;

/**
 * The remove-ads purchase. While the billing service is unavailable the screen says so and the app
 * keeps its ads; a granted purchase stores "isPurchased", which the reading screens check.
 */
public class RemoveAdsActivity extends BaseActivity implements PurchasesUpdatedListener {
    private BillingClient billing;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);
        setTitle(R.string.purchase_title);
        Analytics.INSTANCE.logScreen(this, "Remove ads");
        ActionBar appBar = getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayHomeAsUpEnabled(true);
        }
        status = findViewById(R.id.purchase_status);
        findViewById(R.id.purchase_buy).setOnClickListener(v -> buy());

        // This activity is the listener that receives purchase updates. enablePendingPurchases is
        // set before build.
        billing = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billing.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Only an OK setup result marks purchases as ready. Any other code shows
                // unavailable.
                status.setText(result.getResponseCode() == BillingResponseCode.OK
                        ? R.string.purchase_ready : R.string.purchase_unavailable);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The connection is not restarted here. Until it is, buy() finds the client not
                // ready and reports unavailable.
                status.setText(R.string.purchase_unavailable);
            }
        });
    }

    // Asks the store for the product, then opens its purchase flow; any failure says purchases are unavailable.
    private void buy() {
        // Covers a connection that is still being set up or has been lost.
        if (!billing.isReady()) {
            showUnavailable();
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(getString(R.string.cnighWhori)))
                .setType(BillingClient.SkuType.INAPP).build();
        billing.querySkuDetailsAsync(params, (result, details) -> {
            // The conditions short-circuit in order, so launchBillingFlow runs only after an OK
            // query that returned at least one product. The first product is used. A launch result
            // other than OK also shows unavailable.
            if (result.getResponseCode() != BillingResponseCode.OK || details == null || details.isEmpty()
                    || billing.launchBillingFlow(this, BillingFlowParams.newBuilder()
                    .setSkuDetails(details.get(0)).build()).getResponseCode() != BillingResponseCode.OK) {
                showUnavailable();
            }
        });
    }

    private void showUnavailable() {
        status.setText(R.string.purchase_unavailable);
        Toast.makeText(this, R.string.purchase_unavailable, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A cancelled or failed flow, or an OK result with no list, changes nothing.
        if (result.getResponseCode() != BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped. Only a purchased entry for this product sets the
            // flag, and other products in the list are ignored.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && purchase.getSkus().contains(getString(R.string.cnighWhori))) {
                // The flag is only ever written as true here; nothing on this screen sets it back
                // to false.
                getSharedPreferences("BiblePreferences", MODE_PRIVATE).edit().putBoolean("isPurchased", true).apply();
                status.setText(R.string.purchase_done);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the service connection started in onCreate.
        billing.endConnection();
        super.onDestroy();
    }
}
