/*
 * Runs each of the five Learn screens the way a user reaches them: Topics_new is opened as from
 * Main, a topic cell of its grid is tapped, then the learn icon of the popup it shows. The static
 * helpers are package-visible and shared; ExamTrophyTest imports idle and prefs. runThrough chains
 * open, tap, leave, a second open, complete and an end popup button. Along the way it asserts the
 * progress text, tile backgrounds, preference flags, coins, the interstitial's loading screen and
 * the next screen's intent. Screens lay out their tiles either in R.id.gridview or as fixed ll<n>
 * views, and tile, mark and tap handle both by checking whether the grid exists.
 */
package com.weltano.learnfrenchfree.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import app.wordgame.BillingManager;
import app.wordgame.StatsDatabase;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * The five Learn screens, each opened from Topics_new's topic popup (learn icon) as a user does:
 * taps, marks kept over a second visit, the reward, the end popup and where its buttons lead.
 */
@RunWith(RobolectricTestRunner.class)
public class LearnTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // The preferences file "MisPreferencias" in mode 0 (private), the same one the screens
        // read and write.
        return app().getSharedPreferences("MisPreferencias", 0);
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs everything that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int res(String name, String type) {
        // Resource id by name and type, for example res("llnieto3", "id") or res("color1", "raw");
        // getIdentifier returns 0 when no such resource exists.
        return app().getResources().getIdentifier(name, type, app().getPackageName());
    }

    static int resOf(Drawable d) {
        // The resource id a drawable was created from, as Robolectric records it, so backgrounds
        // and images can be compared with R.drawable ids.
        return shadowOf(d).getCreatedFromResId();
    }

    static Intent fromMain() {
        return new Intent(app(), Topics_new.class).putExtra("envio", "main");
    }

    /** Builds Topics_new from the intent, taps the topic cell (grid row, cell 1..3), then the popup's learn icon. */
    static Activity open(Intent toTopics, int row, int cell, Class<? extends Activity> screen) {
        // row is an adapter position of the grid, and cell picks llnieto1..llnieto3 inside that
        // row's view.
        Topics_new topics = Robolectric.buildActivity(Topics_new.class, toTopics).setup().get();
        ShadowLooper.idleMainLooper();
        GridView grid = topics.findViewById(R.id.gridview);
        // Child views are indexed from the first visible position, so the row is offset by it
        // before the cell is looked up.
        grid.getChildAt(row - grid.getFirstVisiblePosition()).findViewById(res("llnieto" + cell, "id")).performClick();
        // The topic popup is the latest popup window, and its learn view starts the screen.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.learn).performClick();
        Intent intent = shadowOf(topics).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static int num(Activity a) {
        // The tile count travels as a string extra; it is parsed here, and the tap loops run up to
        // it.
        return Integer.parseInt(a.getIntent().getStringExtra("num"));
    }

    static String progress(Activity a) {
        return ((TextView) a.findViewById(R.id.tvExp)).getText().toString();
    }

    /** The view a user taps for tile n: the grid cell (scrolled into view) or the fixed cell ll<n>. */
    static View tile(Activity a, int n) {
        GridView grid = a.findViewById(R.id.gridview);
        if (grid == null) {
            return a.findViewById(res("ll" + n, "id"));
        }
        // n is 1-based and grid positions are 0-based; setSelection scrolls tile n into view, and
        // the 100 ms idle lets the grid lay out its children again before the child is read.
        grid.setSelection(n - 1);
        idle(100);
        return grid.getChildAt(n - 1 - grid.getFirstVisiblePosition());
    }

    /** The background that shows tile n as seen. */
    static int mark(Activity a, int n) {
        View tile = tile(a, n);
        View shape = tile.findViewById(R.id.ll_shape);
        // Grid cells carry the mark on an inner ll_shape view, while fixed cells carry it on their
        // own background.
        return resOf((shape != null ? shape : tile).getBackground());
    }

    /** Taps tile n as a user can: only while the tiles are enabled (they are off while one animates). */
    static void tap(Activity a, int n) {
        View tile = tile(a, n);
        GridView grid = a.findViewById(R.id.gridview);
        // Asserting that the tiles are enabled matches a user, who cannot tap while a tile
        // animates.
        assertTrue((grid != null ? grid : tile).isEnabled());
        if (grid != null) {
            // Grid tiles answer item clicks rather than view clicks; position and id are both n -
            // 1.
            grid.performItemClick(tile, n - 1, n - 1);
        } else {
            tile.performClick();
        }
        // One second lets the tile's animation end and the tiles turn back on before the next tap.
        idle(1000);
    }

    static boolean played(Activity a, String raw) throws Exception {
        // The screen's soundPool field is read by reflection; getDeclaredField sees only fields
        // declared on the screen's own class.
        SoundPool pool = (SoundPool) a.getClass().getDeclaredField("soundPool").get(a);
        return shadowOf(pool).wasResourcePlayed(res(raw, "raw"));
    }

    static Intent leave(Activity a, boolean byBack) {
        if (byBack) {
            a.onBackPressed();
        } else {
            a.findViewById(R.id.home).performClick();
        }
        // Leaving by either way must start Topics_new with envio "learn" and finish the screen.
        Intent toTopics = shadowOf(a).getNextStartedActivity();
        assertEquals(Topics_new.class.getName(), toTopics.getComponent().getClassName());
        assertEquals("learn", toTopics.getStringExtra("envio"));
        assertTrue(a.isFinishing());
        return toTopics;
    }

    /** Taps tiles from..N; the last one pays and, 3 s later, opens the end popup. */
    static View complete(Activity a, int from) {
        String topic = a.getIntent().getStringExtra("type");
        // Keeps the balance from before the taps, so the reward can be checked as an increase of
        // 10; for example 0 coins must show "10".
        int coins = prefs().getInt("num_monedas", 0);
        for (int n = from; n <= num(a); n++) {
            tap(a, n);
        }
        // The last tile sets both topic + "vocabulary_check" and topic + "vocabulary_check_coins"
        // to 1.
        assertEquals(1, prefs().getInt(topic + "vocabulary_check", 0));
        assertEquals(1, prefs().getInt(topic + "vocabulary_check_coins", 0));
        // The coin text and the end popup are checked only after 3 s of idling.
        idle(3000);
        assertEquals(String.valueOf(coins + 10), ((TextView) a.findViewById(R.id.tv_num_monedas)).getText().toString());
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /**
     * A screen's own path: tile 1 plays, marks and counts (a repeat only plays); home or back; the second
     * visit keeps the mark; the last tile pays 10 coins; the popup shows the topic's stars; the button goes
     * through the interstitial (the visit had more than 2 new taps) to the next screen, which is built.
     */
    static Intent runThrough(Class<? extends Activity> screen, int row, int cell, boolean byBack, int stars, int button)
            throws Exception {
        Activity a = open(fromMain(), row, cell, screen);
        String topic = a.getIntent().getStringExtra("type");
        String n = "/" + num(a);
        // Progress reads "0/" followed by the tile count, for example "0/8" for eight tiles.
        assertEquals("0" + n, progress(a));
        tap(a, 1);
        // Tile 1 plays the raw sound named topic + "1", such as color1.
        assertTrue(played(a, topic + 1));
        assertEquals("1" + n, progress(a));
        assertEquals(R.drawable.shape_square_blue_check, mark(a, 1));
        assertTrue(prefs().getBoolean(topic + "_1_clickada", false));
        // Tapping an already seen tile again plays it but leaves the count at 1.
        tap(a, 1);
        assertEquals("1" + n, progress(a));

        // The second visit is built from the intent that leaving produced, so tile 1's mark and
        // the count must come back from the preferences, while tile 2 stays grey.
        a = open(leave(a, byBack), row, cell, screen);
        assertEquals("1" + n, progress(a));
        assertEquals(R.drawable.shape_square_blue_check, mark(a, 1));
        assertEquals(R.drawable.shape_square_grey, mark(a, 2));

        View popup = complete(a, 2);
        // The preferences start empty in each test, so the single 10-coin reward leaves exactly
        // 10.
        assertEquals(10, prefs().getInt("num_monedas", 0));
        assertEquals(stars, resOf(((ImageView) popup.findViewById(R.id.iv_topic_stars_popup)).getDrawable()));
        popup.findViewById(button).performClick();
        // The loading screen shows and nothing starts until the looper is idled, which is when the
        // interstitial finishes.
        assertEquals(View.VISIBLE, a.findViewById(R.id.pantalla_loading).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(topic, next.getStringExtra("type"));
        // The next screen gets the same topic and the same tile count, for example "8".
        assertEquals(n.substring(1), next.getStringExtra("num"));
        assertTrue(a.isFinishing());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // The target class comes from the intent itself, and it must build without finishing at
        // once.
        assertFalse(Robolectric.buildActivity(target, next).setup().get().isFinishing());
        return next;
    }

    @Test
    public void learnGridOfColoursEndsInTheDiamondExam() throws Exception {
        // Giving "color" all three stars in Statistics makes the end popup show topic_3star and
        // the next exam a diamond one.
        new StatsDatabase(app(), "db_LearnFrench", null, 2).getWritableDatabase()
                .execSQL("UPDATE Statistics SET star1=1, star2=1, star3=1 WHERE topic='color'");
        Intent next = runThrough(Learn.class, 1, 3, false, R.drawable.topic_3star, R.id.exam_lineal);
        assertEquals(Exam.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("diamond", false));
    }

    @Test
    public void learnAbcEndsInListening() throws Exception {
        Intent next = runThrough(Learn_Abc.class, 1, 1, true, R.drawable.topic_0star, R.id.listening);
        assertEquals(Minigames.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("minigame"));
    }

    @Test
    public void learnNumbersEndsInReading() throws Exception {
        Intent next = runThrough(Learn_Numbers.class, 1, 2, false, R.drawable.topic_0star, R.id.reading);
        assertEquals(Minigame_2.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void learnDaysweekEndsInMemory() throws Exception {
        Intent next = runThrough(Learn_Daysweek.class, 2, 2, true, R.drawable.topic_0star, R.id.memory);
        assertEquals(Minigames.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("minigame"));
    }

    @Test
    public void learnMonthsEndsInWriting() throws Exception {
        Intent next = runThrough(Learn_Months.class, 2, 3, false, R.drawable.topic_0star, R.id.writing);
        assertEquals(Minigames.class.getName(), next.getComponent().getClassName());
        assertEquals("5", next.getStringExtra("minigame"));
    }

    // An interstitial that fails to show after the end popup still leads back to topics.
    @Test
    public void eachScreenLeavesWhenTheInterstitialFailsToShow() {
        // Each row holds a screen class, its grid row and its cell in Topics_new.
        Object[][] screens = {{Learn.class, 1, 3}, {Learn_Abc.class, 1, 1}, {Learn_Numbers.class, 1, 2},
                {Learn_Daysweek.class, 2, 2}, {Learn_Months.class, 2, 3}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Activity a = open(fromMain(), (Integer) s[1], (Integer) s[2], (Class<? extends Activity>) s[0]);
            View popup = complete(a, 1);
            InterstitialAd.failNextShow = true;
            popup.findViewById(R.id.close).performClick();
            ShadowLooper.idleMainLooper();
            // The show attempt clears failNextShow, which proves the interstitial path ran before
            // the screen went back to Topics_new.
            assertFalse(InterstitialAd.failNextShow);
            Intent toTopics = shadowOf(a).getNextStartedActivity();
            assertEquals(Topics_new.class.getName(), toTopics.getComponent().getClassName());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void aVisitWithTwoNewTapsClosesStraightBackToTopics() {
        // Ten tiles are tapped on the first visit, so the second visit taps only from tile 11 to
        // the last; after so few new taps, close starts Topics_new at once and the loading screen
        // stays hidden.
        Activity a = open(fromMain(), 2, 3, Learn_Months.class);
        for (int n = 1; n <= 10; n++) {
            tap(a, n);
        }
        a = open(leave(a, true), 2, 3, Learn_Months.class);
        complete(a, 11).findViewById(R.id.close).performClick();
        Intent toTopics = shadowOf(a).getNextStartedActivity();
        assertEquals(Topics_new.class.getName(), toTopics.getComponent().getClassName());
        assertEquals("learn", toTopics.getStringExtra("envio"));
        assertEquals(View.GONE, a.findViewById(R.id.pantalla_loading).getVisibility());
    }

    @Test
    public void aPremiumVisitSkipsTheAdsAndTheBalanceStaysUnder99999() {
        // With 99995 coins, a premium user gets no banner in ad_view_container. After completing,
        // the stored balance is still 99995, so the 10-coin reward is not saved. The learn button
        // then restarts Learn_Daysweek directly, without the loading screen.
        prefs().edit().putInt("num_monedas", 99995).commit();
        new BillingManager(prefs(), Robolectric.buildActivity(Main.class).get()).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED).build(), null);
        Activity a = open(fromMain(), 2, 2, Learn_Daysweek.class);
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.ad_view_container)).getChildCount());
        complete(a, 1).findViewById(R.id.learn).performClick();
        assertEquals(99995, prefs().getInt("num_monedas", 0));
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(Learn_Daysweek.class.getName(), again.getComponent().getClassName());
        assertEquals(View.GONE, a.findViewById(R.id.pantalla_loading).getVisibility());
    }
}
