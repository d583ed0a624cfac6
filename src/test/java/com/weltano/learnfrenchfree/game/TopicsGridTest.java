/*
 * Checks Topics_new as reached from Main. enterFromMain launches Main, taps play and builds
 * Topics_new from the recorded intent. cell scrolls a key's grid cell into view, tap clicks it and
 * returns the popup it opened, and start or startedTrophyExam check the intent a tap produced and
 * build that screen. Tests write stars and trophies into the StatsDatabase tables and ints into
 * the MisPreferencias preferences before calling openFromMain, and they reopen the screen after
 * each change, so the data is in place when Topics_new is built.
 */
package com.weltano.learnfrenchfree.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.wordgame.StatsDatabase;

/**
 * Topics_new opened from Main's play button: the topic grid and its header, the topic popup and the
 * screens its buttons start, the level popups and the trophy cells.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicsGridTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Indexed by column: topicNames[row][col] is drawn in the view CELLS[col] of row `row`, which
     * is how cell and everyDesignShowsEveryTopicOnce find a key's view.
     */
    private static final int[] CELLS = {R.id.llnieto1, R.id.llnieto2, R.id.llnieto3};

    private SQLiteDatabase db() {
        // Each call opens a new helper on the same database file and version the app uses, so the
        // rows written here are the ones Topics_new reads.
        return new StatsDatabase(app, "db_LearnFrench", null, 2).getWritableDatabase();
    }

    private void stars(String topic, int star1, int star2, int star3) {
        // An UPDATE that matches no topic changes nothing and raises no error, so a misspelled
        // topic leaves that topic's stars at their stored values.
        db().execSQL("UPDATE Statistics SET star1=?, star2=?, star3=? WHERE topic=?",
                new Object[]{star1, star2, star3, topic});
    }

    private void winTrophy(String type, int complete) {
        // The tests use complete=1 for a won trophy and 2 for one whose diamond is also won; the
        // diamond icons and checks they assert depend on that difference.
        db().execSQL("UPDATE Trophy SET complete=? WHERE trophy=?", new Object[]{complete, type});
    }

    private void pref(String key, int value) {
        // commit() writes synchronously, so the value is stored before the next activity is built
        // and reads it.
        app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    /** Launches Main through its launcher intent and taps play: the topic screen the user gets. */
    private Topics_new openFromMain() {
        // Callers that only need the activity use this. Callers that must pause, stop or destroy
        // it use enterFromMain, which returns the controller.
        return enterFromMain().get();
    }

    private ActivityController<Topics_new> enterFromMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        main.findViewById(R.id.button_play).performClick();
        ActivityController<Topics_new> topics = Robolectric.buildActivity(Topics_new.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // Lets the grid lay out its rows after setup, so cell and the header assertions see real
        // child views.
        ShadowLooper.idleMainLooper();
        return topics;
    }

    /** The grid cell of `key`, scrolled into view; null when the design has no such cell. */
    static View cell(Topics_new topics, String key) {
        GridView grid = topics.findViewById(R.id.gridview);
        // Each topicNames row is one adapter position, and the key's index inside the row picks
        // the column.
        for (int row = 0; row < topics.topicNames.length; row++) {
            int col = Arrays.asList(topics.topicNames[row]).indexOf(key);
            if (col >= 0) {
                // setSelection scrolls that row into view. The idle after it lays out the rows
                // again, so getChildAt can reach the row.
                grid.setSelection(row);
                ShadowLooper.idleMainLooper();
                // A GridView holds children only for visible positions, so the child index is the
                // position minus the first visible one. For example, row 12 with first visible 10
                // is child 2.
                return grid.getChildAt(row - grid.getFirstVisiblePosition()).findViewById(CELLS[col]);
            }
        }
        // Reached only when no row of this design holds the key; tap and the tests then fail on
        // the null.
        return null;
    }

    private View tap(Topics_new topics, String key) {
        View cell = cell(topics, key);
        // A tap on a hidden cell could still run its click listener, so the cell must be shown
        // before the tap counts.
        assertTrue(key + " shown", cell.isShown());
        cell.performClick();
        ShadowLooper.idleMainLooper();
        // The trophy cells that start an exam directly give null here when they open no popup;
        // startedTrophyExam ignores this value.
        return popup();
    }

    private View popup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // A popup that was opened and then dismissed yields null too, which is how the tests check
        // that close or a started screen removed it.
        return popup != null && popup.isShowing() ? popup.getContentView() : null;
    }

    private int drawable(String name) {
        // getIdentifier answers 0 for an unknown name, so a missing drawable shows up as a
        // mismatch against 0.
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }

    private String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** The view `prefix` + N of the grid cell llnietoN. */
    private View inCell(View cell, String prefix) {
        // The entry name of the cell ends in its digit, for example llnieto2, so the prefix "iv"
        // gives the id iv2. Only one-digit suffixes are read.
        String name = app.getResources().getResourceEntryName(cell.getId());
        return cell.findViewById(app.getResources().getIdentifier(prefix + name.substring(name.length() - 1), "id",
                app.getPackageName()));
    }

    private static int image(View parent, int id) {
        // Compares drawables by the resource id Robolectric recorded when it created them, because
        // Drawable has no id of its own.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<String> statisticsTopics() {
        List<String> topics = new ArrayList<>();
        // The Statistics table is the list of real topics. Grid keys that are not in it, such as
        // level and trophy cells, are left out of the topic checks.
        try (Cursor c = db().rawQuery("SELECT topic FROM Statistics", null)) {
            while (c.moveToNext()) {
                topics.add(c.getString(0));
            }
        }
        return topics;
    }

    /** Taps the button `id` of the popup and builds the screen it started; checks its class and topic. */
    private Intent start(Activity from, View popup, int id, Class<? extends Activity> screen, String topic) {
        popup.findViewById(id).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The topic reaches every screen in the "type" extra.
        assertEquals(topic, intent.getStringExtra("type"));
        // Building the started screen with this intent checks that it gets through setup with
        // these extras.
        Robolectric.buildActivity(screen, intent).setup();
        return intent;
    }

    private Intent startedTrophyExam(Topics_new topics, String key, String type) {
        tap(topics, key);
        Intent intent = shadowOf(topics).getNextStartedActivity();
        // A trophy cell starts Exam_trophy itself instead of opening a topic popup, and Topics_new
        // finishes as it does so.
        assertEquals(Exam_trophy.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("type"));
        assertTrue(topics.isFinishing());
        Robolectric.buildActivity(Exam_trophy.class, intent).setup();
        return intent;
    }

    @Test
    public void gridShowsEveryTopicWithItsStarsAndTheHeaderTheUsersTotals() throws IOException {
        // Worked header: stars 1+2+3+3 = 9 for tvExp, since shape's star3 of 2 counts as a star.
        // The only star3 of 2 (shape) gives the 1 diamond.
        pref("imagen_avatar_numero", 3);
        pref("num_monedas", 40);
        app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
                .putString("nombre_avatar", "Marie").commit();
        stars("color", 1, 0, 0);
        stars("numero", 1, 1, 0);
        stars("letter_", 1, 1, 1);
        stars("shape", 1, 1, 2);

        Topics_new topics = openFromMain();
        View screen = topics.getWindow().getDecorView();
        // Screenshot of the whole grid window with the header values set above.
        StartTest.screenshot(screen, "ta_grid");

        assertEquals(drawable("icon_avatar_3"), image(screen, R.id.iv_avatar_head));
        assertEquals("Marie", text(screen, R.id.tv_avatar_name_head));
        assertEquals("9", text(screen, R.id.tvExp));
        assertEquals("1", text(screen, R.id.tvExp_diamond));
        assertEquals("40", text(screen, R.id.tvExp_coins));

        // Stars per topic: 0 unless listed, 4 = diamond
        List<String> starred = Arrays.asList("color", "numero", "letter_", "shape");
        String[] backgrounds = {"shape_square_grey", "shape_square_grey", "shape_square_grey",
                "shape_square_yellow_topics", "shape_square_diamond_topics"};
        for (String topic : statisticsTopics()) {
            View cell = cell(topics, topic);
            assertTrue(topic + " shown", cell.isShown());
            // indexOf gives -1 for an unlisted topic, so n is 0; color gives 1, numero 2, letter_
            // 3 and shape 4, which picks backgrounds[n] and topic_<n>star.
            int n = starred.indexOf(topic) + 1;
            assertEquals(topic, drawable(topic + "0"), shadowOf(((ImageView) inCell(cell, "iv")).getDrawable()).getCreatedFromResId());
            assertEquals(string(topic + "0_art") + "\n" + string(topic + "0"), ((TextView) inCell(cell, "tv")).getText().toString());
            assertEquals(topic, drawable("topic_" + n + "star"), shadowOf(((ImageView) inCell(cell, "iv_topic_star")).getDrawable()).getCreatedFromResId());
            ImageView diamond = (ImageView) inCell(cell, "iv_topic_diamond");
            // The diamond icon appears only from 3 stars. It is grey at 3 and coloured at 4, which
            // is shape's star3 of 2.
            assertEquals(topic, n >= 3, diamond.getVisibility() == View.VISIBLE);
            if (n >= 3) {
                assertEquals(drawable(n == 4 ? "topic_diamond" : "topic_diamond_grey"), shadowOf(diamond.getDrawable()).getCreatedFromResId());
            }
            assertEquals(topic, drawable(backgrounds[n]), shadowOf(inCell(cell, "ll_background_shape").getBackground()).getCreatedFromResId());
        }
    }

    /** The grid kept saving the row above the top one, so it climbed a row on every return. */
    @Test
    public void gridComesBackAtTheRowTheUserLeftItAt() {
        // Each visit builds a new Topics_new from Main, so the row must survive the earlier
        // instance being destroyed.
        for (int visit = 0; visit < 3; visit++) {
            ActivityController<Topics_new> controller = enterFromMain();
            GridView grid = controller.get().findViewById(R.id.gridview);
            if (visit == 0) {
                grid.setSelection(9);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("visit " + visit, 9, grid.getFirstVisiblePosition());
            // Destroying the activity ends this visit so the next one starts fresh from Main.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void everyDesignShowsEveryTopicOnce() {
        Set<String> all = new HashSet<>(statisticsTopics());
        // topics_new_design picks the layout. Each value is checked with its own openFromMain,
        // because the preference is read when the screen is built.
        for (int design : new int[]{11, 12, 13, 14}) {
            pref("topics_new_design", design);
            Topics_new topics = openFromMain();
            GridView grid = topics.findViewById(R.id.gridview);
            List<String> shown = new ArrayList<>();
            for (int row = 0; row < topics.topicNames.length; row++) {
                // getView builds every row directly, so rows that are off screen are checked
                // without scrolling.
                View rowView = grid.getAdapter().getView(row, null, grid);
                for (int col = 0; col < 3; col++) {
                    String key = topics.topicNames[row][col];
                    if (all.contains(key) && rowView.findViewById(CELLS[col]).getVisibility() == View.VISIBLE) {
                        shown.add(key);
                    }
                }
            }
            // Set equality catches a missing or extra topic. The size check catches a topic shown
            // in two cells.
            assertEquals("design " + design, all, new HashSet<>(shown));
            assertEquals("design " + design, all.size(), shown.size());
        }
    }

    @Test
    public void topicPopupShowsItsProgressAndEachButtonStartsItsScreenWithTheTopic() throws IOException {
        stars("color", 1, 0, 0);
        // These two preferences are what switch the learn and listening buttons to their _check
        // images; reading and exam keep the plain ones.
        pref("colorvocabulary_check_coins", 1);
        pref("colorlistening_check", 1);
        Topics_new topics = openFromMain();

        // The tutorial overlay covers the popup on this first tap. Four taps on its click area
        // close it.
        View popup = tap(topics, "color");
        // The first visit explains the popup: each tap moves the tutorial on until it closes
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, popup.findViewById(R.id.linear_explanation).getVisibility());
            popup.findViewById(R.id.linear_explanation_click).performClick();
        }
        assertEquals(View.GONE, popup.findViewById(R.id.linear_explanation).getVisibility());
        StartTest.screenshot(popup.getRootView(), "ta_topic_popup");

        assertEquals(drawable("color0"), image(popup, R.id.iv_topic_select));
        assertEquals("les\n" + app.getString(R.string.color0), text(popup, R.id.tv_topic_select));
        assertEquals(R.drawable.topic_1star, image(popup, R.id.iv_topic_stars_popup));
        assertEquals(R.drawable.popup_minigames_new2_vocabulary_check, image(popup, R.id.learn));
        assertEquals(R.drawable.popup_minigames_new2_listening_check, image(popup, R.id.listening));
        assertEquals(R.drawable.popup_minigames_new2_reading, image(popup, R.id.reading));
        assertEquals(R.drawable.popup_minigames_new2_exam, image(popup, R.id.exam_lineal));
        // The stars button stays hidden below 3 stars.
        assertFalse(popup.findViewById(R.id.stars).isShown());

        // Each start pops only the intent of its own tap, so all six buttons can be checked from
        // the same popup. getBooleanExtra defaults to the opposite of the expected value, so a
        // missing extra fails.
        assertEquals("8", start(topics, popup, R.id.learn, Learn.class, "color").getStringExtra("num"));
        assertEquals("1", start(topics, popup, R.id.listening, Minigames.class, "color").getStringExtra("minigame"));
        assertEquals("8", start(topics, popup, R.id.reading, Minigame_2.class, "color").getStringExtra("num"));
        assertEquals("4", start(topics, popup, R.id.memory, Minigames.class, "color").getStringExtra("minigame"));
        assertEquals("5", start(topics, popup, R.id.writing, Minigames.class, "color").getStringExtra("minigame"));
        assertFalse(start(topics, popup, R.id.exam_lineal, Exam.class, "color").getBooleanExtra("diamond", true));

        // After a second of main-looper time the popup is gone and Topics_new is finishing,
        // because starting a screen closes both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(popup());
        assertTrue(topics.isFinishing());
    }

    @Test
    public void learnOpensTheAlphabetNumbersDaysAndMonthsInTheirOwnScreens() {
        Topics_new topics = openFromMain();
        String[] keys = {"letter_", "numero", "daysweek", "month"};
        Class<?>[] screens = {Learn_Abc.class, Learn_Numbers.class, Learn_Daysweek.class, Learn_Months.class};
        String[] counts = {"26", "10", "7", "12"};
        for (int i = 0; i < keys.length; i++) {
            View popup = tap(topics, keys[i]);
            // The tutorial may show on any popup; the loop taps until it is hidden instead of
            // assuming a step count.
            while (popup.findViewById(R.id.linear_explanation).isShown()) {
                popup.findViewById(R.id.linear_explanation_click).performClick();
            }
            @SuppressWarnings("unchecked")
            Intent intent = start(topics, popup, R.id.learn, (Class<? extends Activity>) screens[i], keys[i]);
            assertEquals(counts[i], intent.getStringExtra("num"));
            // Closes the popup so the next key's tap opens a fresh one.
            popup.findViewById(R.id.close).performClick();
        }
    }

    @Test
    public void examRunsInDiamondModeFromThreeStarsAndTheStarButtonKeepsThePlainExam() {
        stars("color", 1, 1, 1);
        stars("shape", 1, 1, 2);
        stars("fruit", 1, 1, 0);
        Topics_new topics = openFromMain();

        View popup = tap(topics, "fruit");
        // Two stars: no stars button, and the exam runs without diamond mode.
        assertEquals(R.drawable.topic_2star, image(popup, R.id.iv_topic_stars_popup));
        assertFalse(popup.findViewById(R.id.stars).isShown());
        assertFalse(start(topics, popup, R.id.exam_lineal, Exam.class, "fruit").getBooleanExtra("diamond", true));
        popup.findViewById(R.id.close).performClick();

        popup = tap(topics, "color");
        assertEquals(R.drawable.topic_3star, image(popup, R.id.iv_topic_stars_popup));
        assertEquals(R.drawable.topic_diamond_grey, image(popup, R.id.iv_topic_diamond_popup));
        assertEquals(R.drawable.popup_minigames_new2_diamond, image(popup, R.id.exam_lineal));
        // From 3 stars the exam button starts diamond mode, and the stars button starts the plain
        // exam.
        assertTrue(popup.findViewById(R.id.stars).isShown());
        assertTrue(start(topics, popup, R.id.exam_lineal, Exam.class, "color").getBooleanExtra("diamond", false));
        assertFalse(start(topics, popup, R.id.stars, Exam.class, "color").getBooleanExtra("diamond", true));
        popup.findViewById(R.id.close).performClick();

        popup = tap(topics, "shape");
        // shape's star3 of 2 shows 4 stars, a coloured diamond and the diamond_check exam image.
        assertEquals(R.drawable.topic_4star, image(popup, R.id.iv_topic_stars_popup));
        assertEquals(R.drawable.topic_diamond, image(popup, R.id.iv_topic_diamond_popup));
        assertEquals(R.drawable.popup_minigames_new2_diamond_check, image(popup, R.id.exam_lineal));
        assertTrue(start(topics, popup, R.id.exam_lineal, Exam.class, "shape").getBooleanExtra("diamond", false));
    }

    @Test
    public void levelCellOpensItsLevelsStarsDiamondsAndTrophies() throws IOException {
        stars("numero", 1, 0, 0);
        stars("color", 1, 1, 1);
        stars("shape", 1, 1, 2);
        stars("body", 1, 1, 0);
        winTrophy("bronze", 1);
        Topics_new topics = openFromMain();

        View popup = tap(topics, "level1");
        // Three seconds of looper time let the popup's delayed updates run before its values are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        StartTest.screenshot(popup.getRootView(), "ta_level_popup");
        assertEquals(R.drawable.icon_level1, image(popup, R.id.iv_level));
        // Worked count: numero 1 + color 3 + shape 3 = 7. body is counted in level 2, whose 2/36
        // shows its 2 stars. The progress bar holds the same ratio times ten: 70 of 330.
        assertEquals("7/33", text(popup, R.id.tv_stars_popuplevel));
        assertEquals("1/11", text(popup, R.id.tv_diamonds_popuplevel));
        ProgressBar bar = popup.findViewById(R.id.pBExp_stars_popuplevel);
        assertEquals(70, bar.getProgress());
        assertEquals(330, bar.getMax());
        assertEquals(R.drawable.trophy_bronze, image(popup, R.id.iv_trophy_popuplevel));
        // complete=1 wins the bronze trophy but leaves its diamond grey.
        assertEquals(R.drawable.trophy_bronze_diamond_grey, image(popup, R.id.iv_diamond_popuplevel));
        popup.findViewById(R.id.close).performClick();
        // close dismisses the popup, so popup() finds nothing showing.
        assertNull(popup());

        popup = tap(topics, "level2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(R.drawable.icon_level2, image(popup, R.id.iv_level));
        assertEquals("2/36", text(popup, R.id.tv_stars_popuplevel));
        assertEquals("0/12", text(popup, R.id.tv_diamonds_popuplevel));
        assertEquals(R.drawable.trophy_silver_grey, image(popup, R.id.iv_trophy_popuplevel));
        assertEquals(R.drawable.trophy_silver_diamond_grey, image(popup, R.id.iv_diamond_popuplevel));
    }

    @Test
    public void twoColumnDesignsCountBodyInLevelOneAndCityInLevelTwo() {
        // In design 13 body moves to level 1 and city to level 2, so level 3 counts 0.
        pref("topics_new_design", 13);
        stars("body", 1, 1, 0);
        stars("city", 1, 0, 0);
        winTrophy("bronze", 2);
        Topics_new topics = openFromMain();

        View popup = tap(topics, "level1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("2/36", text(popup, R.id.tv_stars_popuplevel));
        assertEquals(R.drawable.trophy_bronze, image(popup, R.id.iv_trophy_popuplevel));
        // complete=2 turns the bronze diamond icon from grey to coloured.
        assertEquals(R.drawable.trophy_bronze_diamond, image(popup, R.id.iv_diamond_popuplevel));
        popup.findViewById(R.id.close).performClick();

        popup = tap(topics, "level2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("1/36", text(popup, R.id.tv_stars_popuplevel));
        popup.findViewById(R.id.close).performClick();

        popup = tap(topics, "level3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0/36", text(popup, R.id.tv_stars_popuplevel));
    }

    @Test
    public void trophyCellsStartTheirExamOnlyAfterThePreviousTrophy() {
        Topics_new topics = openFromMain();
        for (String key : new String[]{"silver", "gold"}) {
            // A trophy whose previous trophy is not won opens the explanation popup and starts no
            // screen.
            View popup = tap(topics, key);
            assertEquals(R.drawable.explanation_trophy, image(popup, R.id.explanation));
            assertNull(shadowOf(topics).getNextStartedActivity());
            popup.findViewById(R.id.close).performClick();
        }
        assertFalse(startedTrophyExam(topics, "bronze", "bronze").getBooleanExtra("diamond", true));

        winTrophy("bronze", 1);
        // Trophy state is read when Topics_new is built, so the screen is opened again after each
        // winTrophy.
        topics = openFromMain();
        View popup = tap(topics, "gold");
        assertEquals(R.drawable.explanation_trophy, image(popup, R.id.explanation));
        popup.findViewById(R.id.close).performClick();
        assertFalse(startedTrophyExam(topics, "silver", "silver").getBooleanExtra("diamond", true));

        winTrophy("silver", 1);
        assertFalse(startedTrophyExam(openFromMain(), "gold", "gold").getBooleanExtra("diamond", true));
    }

    @Test
    public void diamondTrophyCellShowsOnceItsTrophyIsWonAndStartsTheDiamondExam() throws IOException {
        Topics_new topics = openFromMain();
        for (String key : new String[]{"bronze_diamond", "silver_diamond", "gold_diamond"}) {
            // A diamond trophy cell is hidden until its trophy is won.
            assertEquals(key, View.GONE, cell(topics, key).getVisibility());
        }

        winTrophy("bronze", 1);
        winTrophy("silver", 2);
        topics = openFromMain();
        View bronzeDiamond = cell(topics, "bronze_diamond");
        assertTrue(bronzeDiamond.isShown());
        // bronze complete=1 leaves the check hidden, while silver complete=2 shows
        // trophy_silver_check.
        assertEquals(View.INVISIBLE, bronzeDiamond.findViewById(R.id.iv_checktrophy3).getVisibility());
        View silverDiamond = cell(topics, "silver_diamond");
        assertTrue(silverDiamond.isShown());
        assertEquals(R.drawable.trophy_silver_check, image(silverDiamond, R.id.iv_checktrophy3));
        StartTest.screenshot(topics.getWindow().getDecorView(), "ta_trophies");
        assertEquals(View.GONE, cell(topics, "gold_diamond").getVisibility());
        // A diamond trophy cell starts Exam_trophy of its base trophy type with diamond set to
        // true.
        assertTrue(startedTrophyExam(topics, "bronze_diamond", "bronze").getBooleanExtra("diamond", false));
    }
}
