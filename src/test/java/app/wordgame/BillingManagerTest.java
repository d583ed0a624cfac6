/*
 * Drives BillingManager's purchase callback directly with hand-built BillingResults and checks
 * both its in-memory premium flag and the "isPremium" boolean it persists. setUp builds a fresh
 * Robolectric activity for each test and hands BillingManager the activity's "MisPreferencias"
 * preferences, so the test reads back exactly what the manager wrote.
 */
package app.wordgame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private SharedPreferences prefs;
    private BillingManager billing;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so the context is a fully
        // started activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        billing = new BillingManager(prefs, activity);
    }

    /**
     * Only the response code is set, because each case here is chosen by that code alone.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void purchasedItemSetsPremium() throws JSONException {
        // The Purchase constructor parses this JSON, which is why the test declares JSONException.
        Purchase purchase = new Purchase("{\"productId\":\"premium_ads\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
        assertTrue(billing.isPremium());
        assertTrue(prefs.getBoolean("isPremium", false));
    }

    @Test
    public void alreadyOwnedSetsPremium() {
        // The purchase list is null here, so premium must be granted from the ITEM_ALREADY_OWNED
        // code alone, without reading any purchase.
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertTrue(billing.isPremium());
        assertTrue(prefs.getBoolean("isPremium", false));
    }

    @Test
    public void userCanceledLeavesPremiumUnset() {
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertFalse(billing.isPremium());
        assertFalse(prefs.getBoolean("isPremium", false));
        // A cancel still leaves a status message, and it ends in "ERROR".
        assertTrue(billing.getStatusMessage().endsWith("ERROR"));
    }
}
