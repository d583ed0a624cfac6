/*
 * Connects to Google Play Billing, looks up one in-app product and unlocks a premium flag once
 * that product is bought. startConnection builds the client with this object as its purchase
 * listener. When setup succeeds, queryProduct stores the product details that launchBillingFlow
 * needs, and purchase results come back through onPurchasesUpdated, which passes each purchase to
 * handlePurchase. Premium is kept both in the in-memory premium field and in an "isPremium" entry
 * of the given SharedPreferences. Each step writes a short code to statusMessage for callers to
 * read, and startConnection must run before launchBillingFlow because billingClient is only
 * assigned there.
 */
package app.wordgame;

import android.app.Activity;
import android.content.SharedPreferences;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    private final SharedPreferences prefs;
    private final Activity activity;
    /**
     * Null until startConnection runs; each call to startConnection replaces it with a new client.
     */
    public BillingClient billingClient;
    /**
     * Starts false whatever the stored "isPremium" preference says; the constructor does not read
     * prefs, and only the purchase callbacks set this to true.
     */
    private boolean premium = false;
    /**
     * Holds only the latest result code; every callback overwrites it, so an earlier error is lost
     * once a later step reports.
     */
    private String statusMessage = "";

    /**
     * Stays null until queryProduct gets a successful, non-empty answer, and launchBillingFlow
     * refuses to start while it is null.
     */
    private ProductDetails productDetails;


    public BillingManager(SharedPreferences prefs, Activity activity) {
        this.prefs = prefs;
        this.activity = activity;
    }


    /**
     * Connection setup is asynchronous: this method returns at once, and the listener below runs
     * when the service answers.
     */
    public void startConnection() {
        this.billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    statusMessage = "Connection_OK";
                    queryProduct(); // once connected, the product details can be queried
                }
                else {
                    statusMessage = "Connection_ERROR";
                }
            }


            @Override
            public void onBillingServiceDisconnected() {
                // Only the status changes here; no reconnect is attempted, so later
                // launchBillingFlow calls find the client not ready and return false.
                statusMessage = "Connection_DISCONNECTED";
            }

        });
    }


    /**
     * Returns true when the purchase screen was launched, not when anything was bought; the
     * outcome arrives later in onPurchasesUpdated.
     */
    public boolean launchBillingFlow() {
        if (billingClient.isReady()) { // check if the billingClient is connected

            if (productDetails == null) { // the product details stay null until queryProduct has returned them
                return false;
            }

            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>(); // ArrayList can change it size
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build());

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            billingClient.launchBillingFlow(activity, billingFlowParams);

            return true;
        } else {
            statusMessage = "billingclientNotReady_ERROR";

            return false;

        }
    }


    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Only the PURCHASED state unlocks premium; a pending or other state leaves premium, the
     * preference and statusMessage unchanged.
     */
    public void handlePurchase(Purchase purchase) {

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

            }
        };



        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) { // if the premium ads have been purchased, sets the premium to true

            statusMessage = "Connected_PURCHASED";

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isPremium", true);
            // commit writes the preference synchronously before returning, so the flag is stored
            // before premium is set in memory.
            editor.commit();

            premium = true;

            // Play refunds purchases that stay unacknowledged, and acknowledging only
            // unacknowledged ones keeps a restored purchase from being acknowledged twice.
            if (!purchase.isAcknowledged()) { // for any purchase that is not acknowledged
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();


                billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);

            }

        }

    }


    private void queryProduct() { // queries the details of the premium product
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("premium_ads")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );


        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();


        billingClient.queryProductDetailsAsync(params,
                new ProductDetailsResponseListener() {

                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        // On any failure productDetails keeps its earlier value, which is null on
                        // first connect, so launchBillingFlow keeps returning false.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null
                                && !productDetailsList.isEmpty()) {
                            productDetails = productDetailsList.get(0); // only one product is queried, so take the first one
                        } else {
                            statusMessage = "CannotQueryProduct_ERROR";
                        }
                    }
                });


    }


    /**
     * Called by the library because startConnection registered this object with setListener. An OK
     * result with a null purchase list matches none of the specific branches and ends in the final
     * else branch as an "other" error.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase p : purchases) {

                handlePurchase(p);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // the premium product was bought before, so premium is unlocked as well
            statusMessage = "Connected_ALREADY_OWNED";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isPremium", true);
            editor.commit();
            // This branch has no Purchase object, so nothing is acknowledged here; it only stores
            // and sets the premium flag.
            premium = true;

            // Handle an error caused by a user cancelling the purchase flow.
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            statusMessage = "Connected_USER_CANCELED_ERROR";

        } else {
            statusMessage = "Connected_OTHER_ERROR";
            // Handle any other error codes.
        }



    }

    /**
     * Reports only the in-memory flag, which is false after a restart until a purchase callback
     * sets it again.
     */
    public boolean isPremium() {
        return premium;
    }


    /**
     * Clears only the in-memory flag; the stored "isPremium" preference stays true.
     */
    public void resetPremium() {
        premium = false;
    }

}
