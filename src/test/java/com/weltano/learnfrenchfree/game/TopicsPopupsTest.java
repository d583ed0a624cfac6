/*
 * Robolectric tests that drive the topic grid screen, Topics_new, and check the popups it shows.
 * Each test first seeds state: star counts and trophy rows go into the app's stats database, and
 * mode flags and counters go into the "MisPreferencias" preferences. It then opens Topics_new,
 * either from Main's play button or from a direct intent whose extras mimic the screen it returns
 * from. It taps a cell, header or popup button, and reads the latest showing PopupWindow, started
 * intents, toasts and preferences. Anything seeded must be written before the Topics_new that
 * should see it is built, because its setup reads that state. Timed prompts are reached by idling
 * the looper for set numbers of milliseconds.
 */
package com.weltano.learnfrenchfree.game;

import static com.weltano.learnfrenchfree.game.LearnTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import app.wordgame.StatsDatabase;

/**
 * Topics_new opened from Main's play button: the silver/gold locks and their unlock popup, the user popup, the
 * rating prompts after a perfect exam, the new-app link and the coin header's market.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicsPopupsTest {

    /**
     * Prefix of a Play Store details URL; assertPlayStore appends an app id, so the app's own
     * package gives the page the rate button must open.
     */
    private static final String PLAY = "https://play.google.com/store/apps/details?id=";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file the app reads; tests put mode flags here before opening Topics_new and
     * read back the locks and counters it writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);

    /**
     * Writes all three star columns of each named topic's Statistics row; a topic name that
     * matches no row updates nothing and raises no error.
     */
    private void stars(int star1, int star2, int star3, String... topics) {
        for (String topic : topics) {
            new StatsDatabase(app, "db_LearnFrench", null, 2).getWritableDatabase().execSQL(
                    "UPDATE Statistics SET star1=?, star2=?, star3=? WHERE topic=?", new Object[]{star1, star2, star3, topic});
        }
    }

    /**
     * Sets the complete flag of the Trophy row named type; the tests pass 1 to mark the bronze or
     * silver trophy as won.
     */
    private void winTrophy(String type, int complete) {
        new StatsDatabase(app, "db_LearnFrench", null, 2).getWritableDatabase()
                .execSQL("UPDATE Trophy SET complete=? WHERE trophy=?", new Object[]{complete, type});
    }

    /** Launches Main through its launcher intent and taps play: the topic screen the user gets. */
    private ActivityController<Topics_new> fromMain() {
        // Started with the launcher intent and fully set up (create, start, resume), as a user
        // opening the app would start it.
        Main main = Robolectric.buildActivity(Main.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The click only records the intent in Main's shadow; open builds Topics_new from that
        // intent, so whatever extras Main puts on it reach the screen under test.
        main.findViewById(R.id.button_play).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    private ActivityController<Topics_new> open(Intent intent) {
        ActivityController<Topics_new> controller = Robolectric.buildActivity(Topics_new.class, intent).setup();
        // Runs whatever setup posted to the main looper, so deferred work such as lock updates is
        // done before the test reads any view.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Topics_new as a perfect exam leaves to it (Exam.exitExam: envio "exam1" and usuario_contento). */
    private Topics_new afterPerfectExam() {
        // Main's launch runs first; the Topics_new returned is a second one, built from an intent
        // carrying the exam extras.
        fromMain();
        return open(new Intent(app, Topics_new.class).putExtra("envio", "exam1").putExtra("usuario_contento", true)).get();
    }

    /** The grid cell of `key`, scrolled into view. */
    private View cell(Topics_new topics, String key) {
        View cell = TopicsGridTest.cell(topics, key);
        // A key with no cell fails here with that key as the message, rather than with a null
        // pointer later.
        if (cell == null) {
            throw new AssertionError(key);
        }
        return cell;
    }

    /** The view `prefix` + the cell's own suffix (1 to 3), e.g. its lock overlay tematica_bloqueadaN. */
    private View ofCell(View cell, String prefix) {
        // Cell ids end in their slot digit: for an id entry ending in 2, prefix
        // "tematica_bloqueada" resolves to tematica_bloqueada2 inside that cell.
        String name = app.getResources().getResourceEntryName(cell.getId());
        return cell.findViewById(app.getResources().getIdentifier(prefix + name.substring(name.length() - 1),
                "id", app.getPackageName()));
    }

    private View lockOf(View cell) {
        return ofCell(cell, "tematica_bloqueada");
    }

    /**
     * Idles after the click so the popup it shows is up; gives null when the tap showed no popup.
     */
    private View tap(Topics_new topics, String key) {
        cell(topics, key).performClick();
        ShadowLooper.idleMainLooper();
        return popup();
    }

    private View popup() {
        // A dismissed popup can stay the latest one recorded, so isShowing is checked to report a
        // closed popup as null.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup.getContentView() : null;
    }

    private static int image(View parent, int id) {
        // Compares by the resource id the drawable was created from, which the shadow only knows
        // for drawables set from a resource.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void assertPlayStore(String appId, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intent must target the Play Store app by package, not just any viewer of the URL.
        assertEquals("com.android.vending", intent.getPackage());
        assertEquals(PLAY + appId, intent.getDataString());
    }

    @Test
    public void lockedSilverTopicOpensTheUnlockPopupWhoseVideoUnlocksTheTier() throws IOException {
        // Nothing is seeded, so the player has no stars and the silver tier is still locked.
        Topics_new topics = fromMain().get();
        View body = cell(topics, "body");
        assertTrue(lockOf(body).isShown());
        // unlock_lock10 pairs with the silver goal of 10 shown in the popup as "0/10".
        assertEquals(R.drawable.unlock_lock10, image(body, ofCell(body, "lock_silver_gold").getId()));
        StartTest.screenshot(topics.getWindow().getDecorView(), "tb_locked");

        View popup = tap(topics, "body");
        StartTest.screenshot(popup.getRootView(), "tb_unlock_popup");
        assertEquals(R.drawable.unlock_silver_topics, image(popup, R.id.unlock_silver_gold_topics));
        assertEquals("0/10", text(popup, R.id.num_stars_popup_unlock));
        assertTrue(popup.findViewById(R.id.click_open_video_rewarded).isShown());
        // The rewarded video's callbacks run on the main looper; after idling, the popup is
        // closed, only the silver lock is cleared and gold stays locked.
        popup.findViewById(R.id.click_open_video_rewarded).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(popup());
        assertFalse(prefs.getBoolean("topics_lock_silver", true));
        assertTrue(prefs.getBoolean("topics_lock_gold", true));
        // Body is a silver cell, so its overlay is gone; city is gold and keeps its lock.
        assertFalse(lockOf(cell(topics, "body")).isShown());
        assertTrue(lockOf(cell(topics, "city")).isShown());

        popup = tap(topics, "body");
        // Once unlocked, body opens the topic's own popup with its picture instead of the unlock
        // popup.
        assertEquals(R.drawable.body0, image(popup, R.id.iv_topic_select));
        popup.findViewById(R.id.close).performClick();

        // The gold tier's popup got a new video after the silver one was used
        popup = tap(topics, "city");
        assertEquals(R.drawable.unlock_gold_topics, image(popup, R.id.unlock_silver_gold_topics));
        assertEquals("0/25", text(popup, R.id.num_stars_popup_unlock));
        popup.findViewById(R.id.click_open_video_rewarded).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("topics_lock_gold", true));
        assertFalse(lockOf(cell(topics, "city")).isShown());
    }

    @Test
    public void playTopicsOpensTheFirstTopicBelowThreeStars() {
        // Seeds letter_ and numero so the play button goes past them; the popup it opens is the
        // color topic's.
        stars(1, 1, 1, "letter_");
        stars(1, 1, 2, "numero");
        Topics_new topics = fromMain().get();
        View popup = tap(topics, "tech");
        popup.findViewById(R.id.play_topics_get_stars).performClick();
        ShadowLooper.idleMainLooper();
        // Reads the popup again because the play button replaced the tech popup with a new one.
        assertEquals(R.drawable.color0, image(popup(), R.id.iv_topic_select));
    }

    @Test
    public void theStarGoalsOrTheTrophiesUnlockTheTiersAndTheModesSetGoalsAndVideo() {
        // Mode 4: goals 15/30 and a video; 15 stars unlock silver only
        prefs.edit().putInt("bloqueo_tematicas", 4).commit();
        stars(1, 1, 1, "letter_", "numero", "color", "shape", "daysweek");
        Topics_new topics = fromMain().get();
        assertFalse(prefs.getBoolean("topics_lock_silver", true));
        assertFalse(lockOf(cell(topics, "body")).isShown());
        View city = cell(topics, "city");
        assertTrue(lockOf(city).isShown());
        // unlock_lock30 pairs with the gold goal of 30, shown against the 15 stars as "15/30".
        assertEquals(R.drawable.unlock_lock30, image(city, ofCell(city, "lock_silver_gold").getId()));
        View popup = tap(topics, "city");
        assertEquals("15/30", text(popup, R.id.num_stars_popup_unlock));
        assertTrue(popup.findViewById(R.id.click_open_video_rewarded).isShown());
        popup.findViewById(R.id.close).performClick();

        // Mode 2: the same goals without a video
        prefs.edit().putInt("bloqueo_tematicas", 2).commit();
        // A new Topics_new is needed to pick up mode 2, because the mode is read when the screen
        // is set up.
        popup = tap(open(new Intent(app, Topics_new.class)).get(), "city");
        assertFalse(popup.findViewById(R.id.click_open_video_rewarded).isShown());
        popup.findViewById(R.id.close).performClick();

        // The silver trophy unlocks gold whatever the stars
        winTrophy("silver", 1);
        // The trophy row is read on setup, so the gold lock clears on this open without any taps.
        open(new Intent(app, Topics_new.class));
        assertFalse(prefs.getBoolean("topics_lock_gold", true));
    }

    @Test
    public void bronzeTrophyUnlocksSilverAndNoLockModeUnlocksAll() {
        winTrophy("bronze", 1);
        fromMain();
        assertFalse(prefs.getBoolean("topics_lock_silver", true));
        assertTrue(prefs.getBoolean("topics_lock_gold", true));

        // Mode 0 clears the gold lock too, so tapping city shows its topic popup rather than an
        // unlock popup.
        prefs.edit().putInt("bloqueo_tematicas", 0).commit();
        Topics_new topics = open(new Intent(app, Topics_new.class)).get();
        assertFalse(prefs.getBoolean("topics_lock_gold", true));
        assertEquals(R.drawable.city0, image(tap(topics, "city"), R.id.iv_topic_select));
    }

    @Test
    public void userPopupOpensInEditModeFirstAndItsChoicesUpdateTheHeader() throws IOException {
        // Seeds the numbers the user info popup shows: color's stars, the bronze trophy and 35
        // coins.
        stars(1, 1, 2, "color");
        winTrophy("bronze", 1);
        prefs.edit().putInt("num_monedas", 35).commit();
        Topics_new topics = fromMain().get();

        // The first open is in edit mode; saving sets primer_accesso_popup_user to 1, after which
        // the popup opens in info mode.
        topics.findViewById(R.id.iv_avatar_head).performClick();
        View popup = popup();
        assertTrue(popup.findViewById(R.id.ll_popup_user_edit).isShown());
        assertFalse(popup.findViewById(R.id.ll_popup_user_info).isShown());
        popup.findViewById(R.id.icon_avatar_7).performClick();
        assertEquals(R.drawable.icon_avatar_7, image(popup, R.id.iv_avatar_popupuser_edit));
        ((EditText) popup.findViewById(R.id.et_name_popupuser)).setText("Marie");
        popup.findViewById(R.id.iv_popupuser_ok).performClick();
        assertNull(popup());
        assertEquals(R.drawable.icon_avatar_7, image(topics.getWindow().getDecorView(), R.id.iv_avatar_head));
        assertEquals("Marie", text(topics.getWindow().getDecorView(), R.id.tv_avatar_name_head));
        assertEquals(1, prefs.getInt("primer_accesso_popup_user", 0));

        // Then it opens on the user's progress: 2 (bronze) + 40*1/36 diamonds + 40*3/108 stars
        topics.findViewById(R.id.star_head).performClick();
        popup = popup();
        idle(3000);
        StartTest.screenshot(popup.getRootView(), "tb_user_popup");
        assertTrue(popup.findViewById(R.id.ll_popup_user_info).isShown());
        assertEquals("Marie", text(popup, R.id.tv_name_popupuser));
        assertEquals(R.drawable.icon_avatar_7, image(popup, R.id.iv_avatar_popupuser));
        // From the comment above: 2 + 40·1/36 (about 1.11) + 40·3/108 (about 1.11) is about 4.22,
        // shown as "4%".
        assertEquals("4%", text(popup, R.id.tv_percent_popupuser));
        assertEquals("3/108", text(popup, R.id.tv_stars_popupuser));
        assertEquals("1/36", text(popup, R.id.tv_diamonds_popupuser));
        assertEquals("35", text(popup, R.id.tv_coins_popupuser));
        assertEquals(R.drawable.trophy_bronze, image(popup, R.id.iv_trophy_popupuserlevel1));
        assertEquals(R.drawable.trophy_bronze_diamond_grey, image(popup, R.id.iv_diamond_popupuserlevel1));
        assertEquals(R.drawable.trophy_silver_grey, image(popup, R.id.iv_trophy_popupuserlevel2));

        // An emptied name is not saved; the edit stays in the popup, now in info mode
        popup.findViewById(R.id.iv_edit_name).performClick();
        ((EditText) popup.findViewById(R.id.et_name_popupuser)).setText("");
        popup.findViewById(R.id.iv_popupuser_ok).performClick();
        assertTrue(popup.findViewById(R.id.ll_popup_user_info).isShown());
        assertEquals("Marie", prefs.getString("nombre_avatar", null));
        assertEquals("Marie", text(topics.getWindow().getDecorView(), R.id.tv_avatar_name_head));
    }

    @Test
    public void perfectExamOpensTheRatePopupWhoseYesOpensThePlayStore() throws IOException {
        // 21 is at the threshold for the rate popup; the next test shows that 20 gives no popup.
        prefs.edit().putInt("my_num_estrellas_valoracion", 21).commit();
        Topics_new topics = afterPerfectExam();
        // The popup is still absent at 2400 ms and shown 100 ms later, and showing it resets the
        // counter to 0.
        idle(2400);
        assertNull(popup());
        idle(100);
        View popup = popup();
        StartTest.screenshot(popup.getRootView(), "tb_rate_popup");
        assertEquals(0, prefs.getInt("my_num_estrellas_valoracion", -1));
        // Rating opens the app's own store page, records rate_googlePlay and closes the popup.
        popup.findViewById(R.id.button_rate).performClick();
        assertPlayStore(app.getPackageName(), shadowOf(topics).getNextStartedActivity());
        assertTrue(prefs.getBoolean("rate_googlePlay", false));
        assertNull(popup());
    }

    @Test
    public void noRatePopupBelowTheThresholdOrOnceRated() {
        prefs.edit().putInt("my_num_estrellas_valoracion", 20).commit();
        afterPerfectExam();
        idle(3000);
        assertNull(popup());

        // Once rate_googlePlay is set, no popup shows even at 21, and the counter is left at 21
        // rather than reset.
        prefs.edit().putInt("my_num_estrellas_valoracion", 21).putBoolean("rate_googlePlay", true).commit();
        open(new Intent(app, Topics_new.class).putExtra("envio", "exam1").putExtra("usuario_contento", true));
        idle(3000);
        assertNull(popup());
        assertEquals(21, prefs.getInt("my_num_estrellas_valoracion", -1));
    }

    @Test
    public void newRatePopupAsksFeedbackBelowFourStarsAndRatesFromFour() throws IOException {
        // MessageRate0_InAppReview1 = 3 selects the star-picking popup; the value 1 used in a
        // later test selects the in-app review path.
        prefs.edit().putInt("MessageRate0_InAppReview1", 3).putInt("my_num_estrellas_valoracion", 21).commit();
        Topics_new topics = afterPerfectExam();
        idle(2500);
        View popup = popup();
        // Picking star 2 fills stars 1 and 2 and leaves 3 to 5 empty; under four stars, the
        // feedback box shows and the rate button is hidden.
        popup.findViewById(R.id.star2).performClick();
        assertEquals(R.drawable.star_verde, image(popup, R.id.star2));
        assertEquals(R.drawable.star_vacio, image(popup, R.id.star3));
        assertTrue(popup.findViewById(R.id.edittext).isShown());
        assertFalse(popup.findViewById(R.id.rate).isShown());
        // Picking star 5 switches the popup to the rate path: happy emoji, feedback box hidden.
        popup.findViewById(R.id.star5).performClick();
        StartTest.screenshot(popup.getRootView(), "tb_rate_new_popup");
        assertEquals(R.drawable.emoji_happy2, image(popup, R.id.emoji_happy));
        assertFalse(popup.findViewById(R.id.edittext).isShown());
        popup.findViewById(R.id.rate).performClick();
        assertPlayStore(app.getPackageName(), shadowOf(topics).getNextStartedActivity());
        assertTrue(prefs.getBoolean("rate_googlePlay", false));
        assertNull(popup());

        // Feedback: Send thanks the user and closes the popup 1.5 s later
        prefs.edit().putInt("my_num_estrellas_valoracion", 21).putBoolean("rate_googlePlay", false).commit();
        topics = open(new Intent(app, Topics_new.class).putExtra("envio", "exam1").putExtra("usuario_contento", true)).get();
        idle(2500);
        popup = popup();
        popup.findViewById(R.id.star1).performClick();
        popup.findViewById(R.id.send_feedback).performClick();
        assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());
        // Send is disabled after one press, and no store page opens on the feedback path.
        assertFalse(popup.findViewById(R.id.send_feedback).isEnabled());
        assertNull(shadowOf(topics).getNextStartedActivity());
        idle(1500);
        assertNull(popup());
    }

    @Test
    public void inAppReviewModeResetsTheCounterAndShowsNoPopupWhenPlayAnswersNoReview() {
        // In this mode the counter is reset to 0, yet no popup shows and no activity starts.
        prefs.edit().putInt("MessageRate0_InAppReview1", 1).putInt("my_num_estrellas_valoracion", 21).commit();
        Topics_new topics = afterPerfectExam();
        idle(3000);
        assertEquals(0, prefs.getInt("my_num_estrellas_valoracion", -1));
        assertNull(popup());
        assertNull(shadowOf(topics).getNextStartedActivity());
    }

    @Test
    public void newAppLinkCellOpensItsPopupWhoseIconOpensThePlayStore() throws IOException {
        Topics_new topics = fromMain().get();
        View popup = tap(topics, "newapplink");
        StartTest.screenshot(popup.getRootView(), "tb_newapp_popup");
        // The icon closes the popup and opens the store page of the linked app id rather than this
        // app's.
        popup.findViewById(R.id.link_app_king).performClick();
        assertNull(popup());
        assertPlayStore("com.example.LearnFrenchFreeforBeginnersKing", shadowOf(topics).getNextStartedActivity());
    }

    @Test
    public void coinHeaderOpensTheMarketWithItsFingerHintUntilTheFirstTap() throws IOException {
        ActivityController<Topics_new> controller = fromMain();
        Topics_new topics = controller.get();
        // On a first visit, the market hint and the alarm icon on the market header show after 500
        // ms.
        idle(500);
        assertTrue(topics.findViewById(R.id.LL_explanation_market).isShown());
        assertEquals(R.drawable.icon_market_alarm, image(topics.getWindow().getDecorView(), R.id.market_alarm_head));
        StartTest.screenshot(topics.getWindow().getDecorView(), "tb_market_hint");

        // Tapping coins hides the hint and the coin header and starts the market, tagged with this
        // screen as its origin.
        topics.findViewById(R.id.coins_head).performClick();
        assertFalse(topics.findViewById(R.id.LL_explanation_market).isShown());
        assertFalse(topics.findViewById(R.id.coins_head).isShown());
        Intent intent = shadowOf(topics).getNextStartedActivity();
        assertEquals(Popup_market_coins.class.getName(), intent.getComponent().getClassName());
        assertEquals("Topics_new", intent.getStringExtra("origin"));
        // Pausing here lets the later resume act as a return from the market, which shows the
        // header again.
        controller.pause();

        // The user takes the free coins and closes the market: the header shows them again
        Popup_market_coins market = Robolectric.buildActivity(Popup_market_coins.class, intent).setup().get();
        market.findViewById(R.id.icon_market_free).performClick();
        idle(3000);
        market.findViewById(R.id.close).performClick();
        // Closing the market finishes it; after resume the header shows the 20 coins it gave.
        assertTrue(market.isFinishing());
        controller.resume();
        assertTrue(topics.findViewById(R.id.coins_head).isShown());
        assertEquals("20", text(topics.getWindow().getDecorView(), R.id.tvExp_coins));

        // The first tap ended the hint for good, so a fresh screen from Main shows the plain
        // market icon and no hint.
        topics = fromMain().get();
        assertFalse(topics.findViewById(R.id.LL_explanation_market).isShown());
        assertEquals(R.drawable.icon_market_head, image(topics.getWindow().getDecorView(), R.id.market_alarm_head));
    }

    @Test
    public void marketModeTwoHintsOnlyOutsideMainAndOtherModesTurnTheHeaderOff() {
        fromMain();
        // In market_coins mode 2, a screen opened with envio "main" shows no hint, while one
        // opened with envio "learn" shows it.
        prefs.edit().putInt("market_coins", 2).commit();
        assertFalse(open(new Intent(app, Topics_new.class).putExtra("envio", "main")).get()
                .findViewById(R.id.LL_explanation_market).isShown());
        assertTrue(open(new Intent(app, Topics_new.class).putExtra("envio", "learn")).get()
                .findViewById(R.id.LL_explanation_market).isShown());

        // Mode 1 turns the header off: alarm icon hidden, coins not clickable, no hint.
        prefs.edit().putInt("market_coins", 1).commit();
        Topics_new topics = open(new Intent(app, Topics_new.class).putExtra("envio", "learn")).get();
        assertFalse(topics.findViewById(R.id.market_alarm_head).isShown());
        assertFalse(topics.findViewById(R.id.coins_head).isEnabled());
        assertFalse(topics.findViewById(R.id.LL_explanation_market).isShown());
    }
}
