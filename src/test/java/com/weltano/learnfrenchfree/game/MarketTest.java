/*
 * Robolectric tests that drive the coin market opened from the Topics_new coin header, checking
 * the coin balance and cooldown flags in the "MisPreferencias" preferences, the count-up and timer
 * labels, the rewarded-ad path, the premium purchase path and the ways to close the market. Each
 * test calls openTopicsFromMain first, because it sets the topics controller that openMarket and
 * closeMarket then use. A typical flow is open Topics_new, open the market, tap an offer, advance
 * the main looper until a view changes, then close back to Topics_new and read its coin header.
 * Time passes only through the main looper, so every wait is an explicit idle.
 */
package com.weltano.learnfrenchfree.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.wordgame.BillingManager;

/**
 * The coin market (Popup_market_coins), opened from the coin header of Topics_new. Popup_market_coins is
 * instrumented so that its System.currentTimeMillis() (the cooldown deadlines kept in prefs) follows
 * Robolectric's clock, as its CountDownTimers do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.weltano.learnfrenchfree.game.Popup_market_coins")
public class MarketTest {

    /**
     * The preference file the tests seed and read, with keys such as num_monedas, market_coins,
     * isPremium and the click_icon_market_* cooldown flags.
     */
    private SharedPreferences prefs;
    /**
     * Set by openTopicsFromMain and reused by openMarket, closeMarket and the premium test, so it
     * must be assigned before either helper runs.
     */
    private ActivityController<Topics_new> topics;

    @Before
    public void setUp() {
        // Tests that seed values commit them before launching any activity, so the activities read
        // the seeded values.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    }

    /** Launches Main (which writes market_coins=3 when absent) and taps play. */
    private void openTopicsFromMain() {
        Context context = RuntimeEnvironment.getApplication();
        // The package's launch intent starts Main the way the launcher would, rather than naming
        // the class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        main.findViewById(R.id.button_play).performClick();
        // Robolectric only records started activities, so Topics_new is built from the intent that
        // Main's play button recorded.
        topics = Robolectric.buildActivity(Topics_new.class, shadowOf(main).getNextStartedActivity()).setup();
        // Runs the tasks posted during setup so the grid and header are in place before the test
        // reads them.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the coin header; Topics_new is paused under the translucent market. */
    private ActivityController<Popup_market_coins> openMarket() {
        topics.get().findViewById(R.id.coins_head).performClick();
        Intent intent = shadowOf(topics.get()).getNextStartedActivity();
        // Confirms that the header tap launched the market and not some other screen.
        assertEquals(Popup_market_coins.class.getName(), intent.getComponent().getClassName());
        // Pauses Topics_new as it would be under the translucent market, so its later resume in
        // closeMarket runs a real pause/resume cycle.
        topics.pause();
        ActivityController<Popup_market_coins> market = Robolectric.buildActivity(Popup_market_coins.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return market;
    }

    /** Taps a closer of the market and returns to Topics_new. */
    private void closeMarket(ActivityController<Popup_market_coins> market, int closerId) {
        // Whichever closer is tapped must finish the market; the caller's closer id decides which
        // view is tested.
        market.get().findViewById(closerId).performClick();
        assertTrue(market.get().isFinishing());
        // The market is taken down fully before Topics_new resumes, and tests read the Topics_new
        // coin header only after this resume.
        market.pause().stop().destroy();
        topics.resume();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView, or the cast throws ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Idles in small steps (at most a minute) until the condition holds. */
    private static void idleUntil(BooleanSupplier condition) {
        // 1200 steps of 50 ms give at most 60 000 ms of looper time, and the loop stops early once
        // the condition holds.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            idle(50);
        }
        // If the condition still fails after the full minute, this assertion fails the test rather
        // than letting it go on with stale views.
        assertTrue(condition.getAsBoolean());
    }

    private static void idle(long millis) {
        // Moves Robolectric's clock forward by the given milliseconds and runs every task due in
        // that span, CountDownTimer ticks included.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void freeCoinsCountUpThenCooldownSurvivesReopeningAndEnds() throws Exception {
        openTopicsFromMain();
        // 3 is the value Main writes when market_coins is absent, so this also shows Main has run.
        assertEquals(3, prefs.getInt("market_coins", 0));
        ActivityController<Popup_market_coins> market = openMarket();
        Popup_market_coins popup = market.get();
        assertEquals("0", text(popup, R.id.tv_coins_popupmarket));
        StartTest.screenshot(popup.getWindow().getDecorView(), "market_open");

        popup.findViewById(R.id.icon_market_free).performClick();
        List<String> counted = new ArrayList<>();
        idleUntil(() -> {
            String shown = text(popup, R.id.tv_coins_popupmarket);
            // Records the label only when it differs from the last recorded value, or from "0"
            // before any is recorded, so counted holds each distinct step of the count-up.
            if (!shown.equals(counted.isEmpty() ? "0" : counted.get(counted.size() - 1))) {
                counted.add(shown);
            }
            return popup.findViewById(R.id.ll_timer_free).getVisibility() == View.VISIBLE;
        });
        // Ten steps of 2 go from 0 to 20, so the free offer adds 20 coins two at a time.
        assertEquals(Arrays.asList("2", "4", "6", "8", "10", "12", "14", "16", "18", "20"), counted);
        assertEquals(20, prefs.getInt("num_monedas", 0));
        assertEquals("5 min", text(popup, R.id.tv_timer_free));
        assertFalse(popup.findViewById(R.id.icon_market_free).isEnabled());
        StartTest.screenshot(popup.getWindow().getDecorView(), "market_free_cooldown");

        closeMarket(market, R.id.close);
        assertEquals("20", text(topics.get(), R.id.tvExp_coins));

        // The market is closed for 150 s, so the remaining cooldown must come from the deadline
        // kept in prefs and not from a running timer.
        idle(150_000);
        Popup_market_coins reopened = openMarket().get();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.ll_timer_free).getVisibility());
        // 300 s minus 150 s leaves 150 s, or 2.5 minutes, and the label shows this as "3 min".
        assertEquals("3 min", text(reopened, R.id.tv_timer_free));
        assertFalse(reopened.findViewById(R.id.icon_market_free).isEnabled());

        // 150 s plus 151 s makes 301 s, just past the 300 s cooldown.
        idle(151_000);
        assertEquals(View.GONE, reopened.findViewById(R.id.ll_timer_free).getVisibility());
        // The default of 1 means a missing key would fail the check, so the flag must really be
        // written back as 0.
        assertEquals(0, prefs.getInt("click_icon_market_free", 1));
        assertTrue(reopened.findViewById(R.id.icon_market_free).isEnabled());
    }

    @Test
    public void rewardedVideoIsShownThenAddsCoinsThenCooldownRuns() throws Exception {
        openTopicsFromMain();
        ActivityController<Popup_market_coins> market = openMarket();
        Popup_market_coins popup = market.get();
        // A rewarded ad is expected to be ready as soon as the market opens.
        assertNotNull(Popup_market_coins.getRewardedAd(popup));

        popup.findViewById(R.id.icon_market_videoreward).performClick();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.ll_loading_videoreward).getVisibility());
        idleUntil(() -> popup.findViewById(R.id.ll_loading_videoreward).getVisibility() == View.GONE);
        idleUntil(() -> popup.findViewById(R.id.ll_timer_videoreward).getVisibility() == View.VISIBLE);
        // After the video the ad reference is gone, and the 20 coins and a one-minute timer
        // follow.
        assertNull(Popup_market_coins.getRewardedAd(popup));
        assertEquals(20, prefs.getInt("num_monedas", 0));
        assertEquals("20", text(popup, R.id.tv_coins_popupmarket));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.ll_timer_videoreward).getVisibility());
        assertEquals("00:59", text(popup, R.id.tv_timer_rewarded));
        assertFalse(popup.findViewById(R.id.icon_market_videoreward).isEnabled());

        idle(60_000);
        assertEquals(View.GONE, popup.findViewById(R.id.ll_timer_videoreward).getVisibility());
        assertEquals(0, prefs.getInt("click_icon_market_rewarded", 1));
        assertTrue(popup.findViewById(R.id.icon_market_videoreward).isEnabled());
        // Once the cooldown ends the popup holds an ad again, ready for the next tap.
        assertNotNull(Popup_market_coins.getRewardedAd(popup));
    }

    @Test
    public void premiumUserGetsVideoCoinsWithoutVideo() throws JSONException {
        openTopicsFromMain();
        // An OK result with an acknowledged premium_ads purchase is delivered before the market
        // opens, so the market starts in the premium state.
        new BillingManager(prefs, topics.get()).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase(true)));
        ActivityController<Popup_market_coins> market = openMarket();
        Popup_market_coins popup = market.get();
        RewardedAd ad = Popup_market_coins.getRewardedAd(popup);

        popup.findViewById(R.id.icon_market_videoreward).performClick();
        // For a premium user the tap shows no loading overlay, and the ad below is left unused, as
        // assertSame confirms.
        assertEquals(View.GONE, popup.findViewById(R.id.ll_loading_videoreward).getVisibility());
        idleUntil(() -> popup.findViewById(R.id.ll_timer_videoreward).getVisibility() == View.VISIBLE);
        assertEquals(20, prefs.getInt("num_monedas", 0));
        assertEquals("20", text(popup, R.id.tv_coins_popupmarket));
        assertSame(ad, Popup_market_coins.getRewardedAd(popup));
        assertEquals("00:59", text(popup, R.id.tv_timer_rewarded));
    }

    @Test
    public void balanceStaysUnder99999() {
        // With 99978 coins the free offer's 20 gives 99998, while the rewarded offer's 20 would
        // give 100018, beyond 99999.
        prefs.edit().putInt("num_monedas", 99978).commit();
        openTopicsFromMain();
        ActivityController<Popup_market_coins> market = openMarket();
        Popup_market_coins popup = market.get();

        popup.findViewById(R.id.icon_market_free).performClick();
        idleUntil(() -> popup.findViewById(R.id.ll_timer_free).getVisibility() == View.VISIBLE);
        assertEquals(99998, prefs.getInt("num_monedas", 0));
        popup.findViewById(R.id.icon_market_videoreward).performClick();
        idleUntil(() -> popup.findViewById(R.id.ll_timer_videoreward).getVisibility() == View.VISIBLE);
        // The rewarded coins are refused, so the balance stays at 99998.
        assertEquals(99998, prefs.getInt("num_monedas", 0));
        // The rewarded cooldown still starts even though no coins were added.
        assertEquals(1, prefs.getInt("click_icon_market_rewarded", 0));
        closeMarket(market, R.id.close);
        assertEquals("99998", text(topics.get(), R.id.tvExp_coins));
    }

    @Test
    public void marketMode2DoublesBothCooldowns() {
        // Mode 2 gives 10 minutes for the free offer and a two-minute rewarded timer whose first
        // label is "01:59".
        prefs.edit().putInt("market_coins", 2).commit();
        openTopicsFromMain();
        ActivityController<Popup_market_coins> market = openMarket();
        Popup_market_coins popup = market.get();

        popup.findViewById(R.id.icon_market_free).performClick();
        idleUntil(() -> popup.findViewById(R.id.ll_timer_free).getVisibility() == View.VISIBLE);
        assertEquals("10 min", text(popup, R.id.tv_timer_free));
        popup.findViewById(R.id.icon_market_videoreward).performClick();
        idleUntil(() -> popup.findViewById(R.id.ll_timer_videoreward).getVisibility() == View.VISIBLE);
        assertEquals("01:59", text(popup, R.id.tv_timer_rewarded));
    }

    @Test
    public void premiumPurchaseStaysUnpaidUntilBillingReportsItThenAwardsOnceAndUnlocks() throws Exception {
        openTopicsFromMain();
        // Before the purchase, Topics_new shows its ad container and at least one locked topic.
        assertEquals(View.VISIBLE, topics.get().findViewById(R.id.ad_view_container).getVisibility());
        assertTrue(visibleLocks(topics.get()) > 0);
        ActivityController<Popup_market_coins> market = openMarket();
        Popup_market_coins popup = market.get();

        popup.findViewById(R.id.icon_market_premium).performClick();
        // Tapping premium creates the billing client and shows a progress overlay.
        assertNotNull(popup.billingHelper.billingClient);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.FrameLayout_popup_progressBar).getVisibility());
        // No toast appears by 9 s, but one does by 10.5 s, so the popup gives up waiting for
        // billing somewhere in that window.
        idle(9_000);
        assertNull(ShadowToast.getTextOfLatestToast());
        idle(1_500);
        assertEquals("ERROR... Try Again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, popup.findViewById(R.id.FrameLayout_popup_progressBar).getVisibility());
        // The failed attempt leaves neither the premium flag nor any coins behind.
        assertFalse(prefs.getBoolean("isPremium", false));
        assertEquals(0, prefs.getInt("num_monedas", 0));

        // The billing callback reports an unacknowledged premium purchase, as Play Billing would
        // after a real purchase.
        popup.billingHelper.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase(false)));
        // The pause/resume cycle runs the market's resume handling, after which the premium flag
        // is set and 1000 coins are awarded.
        market.pause().resume();
        assertTrue(prefs.getBoolean("isPremium", false));
        idleUntil(() -> popup.findViewById(R.id.ll_coins_premium_check).getVisibility() == View.VISIBLE);
        assertEquals(1000, prefs.getInt("num_monedas", 0));
        assertEquals("1000", text(popup, R.id.tv_coins_popupmarket));
        StartTest.screenshot(popup.getWindow().getDecorView(), "market_premium_done");
        // A second resume and 3 s more must not add another 1000 coins, so the award is made once.
        market.pause().resume();
        idle(3000);
        assertEquals(1000, prefs.getInt("num_monedas", 0));
        assertFalse(popup.findViewById(R.id.icon_market_premium).isEnabled());

        closeMarket(market, R.id.close);
        assertEquals("1000", text(topics.get(), R.id.tvExp_coins));
        // After closing, the Topics_new already open also hides its ad container.
        assertEquals(View.GONE, topics.get().findViewById(R.id.ad_view_container).getVisibility());
        topics.get().findViewById(R.id.home).performClick();
        // Going home and pressing play again builds a fresh Topics_new, which must read the
        // premium state from prefs.
        Main main = Robolectric.buildActivity(Main.class, shadowOf(topics.get()).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.button_play).performClick();
        Topics_new again = Robolectric.buildActivity(Topics_new.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A default of true makes a missing key fail, so both lock flags must be written as false.
        assertFalse(prefs.getBoolean("topics_lock_silver", true));
        assertFalse(prefs.getBoolean("topics_lock_gold", true));
        assertEquals(View.GONE, again.findViewById(R.id.ad_view_container).getVisibility());
        assertEquals(0, visibleLocks(again));
    }

    @Test
    public void closeOutsideAndBackCloseTheMarket() {
        openTopicsFromMain();
        // Each of the four closers is tried on a freshly opened market, and Topics_new is resumed
        // between them by closeMarket.
        for (int closer : new int[] {R.id.close, R.id.popup_outside1, R.id.popup_outside2, R.id.ll_coins_popupmarket}) {
            closeMarket(openMarket(), closer);
            assertEquals(View.VISIBLE, topics.get().findViewById(R.id.coins_head).getVisibility());
        }
        ActivityController<Popup_market_coins> market = openMarket();
        // Both the down and the up event are sent, like a real back press.
        market.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        market.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(market.get().isFinishing());
    }

    /** Scrolls the topic grid to its end and counts the lock overlays shown. */
    private static int visibleLocks(Topics_new topics) {
        GridView grid = topics.findViewById(R.id.gridview);
        // Selecting the last item scrolls the grid to its end, and the idle that follows lays out
        // the last rows.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        ShadowLooper.idleMainLooper();
        int locks = 0;
        // Only rows present as children are counted, and each row is searched for the overlay ids
        // tematica_bloqueada1 to tematica_bloqueada3.
        for (int row = 0; row < grid.getChildCount(); row++) {
            for (int cell = 1; cell <= 3; cell++) {
                View lock = grid.getChildAt(row).findViewById(topics.getResources().getIdentifier(
                        "tematica_bloqueada" + cell, "id", topics.getPackageName()));
                if (lock.getVisibility() == View.VISIBLE) {
                    locks++;
                }
            }
        }
        return locks;
    }

    private static Purchase purchase(boolean acknowledged) throws JSONException {
        // Purchase parses this JSON: product premium_ads, purchaseState 0 and the given
        // acknowledged flag. JSONException is thrown only if the text is not valid JSON.
        return new Purchase("{\"productId\":\"premium_ads\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":" + acknowledged + "}", "signature");
    }
}
