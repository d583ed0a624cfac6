/*
 * Drives the trophy exam screen (Exam_trophy) end to end under Robolectric, the way a user reaches
 * and plays it. Each test opens Topics_new, taps a trophy cell of its grid and builds Exam_trophy
 * from the intent that tap records. It then answers questions by touching the current question
 * fragment's own views. Results are read back from the Trophy table of the stats database, from
 * the shared preferences, from the latest popup window and from the intents the exam starts when
 * it leaves. The helpers run in a fixed order: tapTrophyCell yields the intent, start checks its
 * target and builds the activity, answer acts on the fragment in R.id.fl_fragment_dinamico and
 * then idles until the host has moved on, and popup waits for the end popup. Tests that open
 * silver, gold or diamond cells first mark lower trophies won with winTrophy, before the grid is
 * built.
 */
package com.weltano.learnfrenchfree.game;

import static com.weltano.learnfrenchfree.game.LearnTest.idle;
import static com.weltano.learnfrenchfree.game.LearnTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.wordgame.BillingManager;
import app.wordgame.MinigameFragment;
import app.wordgame.PlainQuestionFragment;
import app.wordgame.StatsDatabase;
import app.wordgame.TopicData;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * The trophy exams (Exam_trophy), started from the trophy cells of Topics_new's grid and answered
 * through the question fragments' own views.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamTrophyTest {

    /**
     * The Robolectric application for the current test; the database helper, the resource lookups
     * and the popup lookups all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens a new StatsDatabase helper on every call, with the same name and version LearnTest
     * uses, so reads see the rows the exam wrote.
     */
    private SQLiteDatabase db() {
        return new StatsDatabase(app, "db_LearnFrench", null, 2).getWritableDatabase();
    }

    /**
     * Reads the complete column of one trophy row; the tests expect 0 when not won, 1 after a
     * plain win and 2 after a diamond win. The result of moveToFirst is not checked, so a type
     * without a row makes getInt throw instead of returning a value.
     */
    private int trophy(String type) {
        try (Cursor c = db().rawQuery("SELECT complete FROM Trophy WHERE trophy=?", new String[]{type})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Marks a trophy as won without playing its exam; the tests call it before tapTrophyCell so
     * that the grid built afterwards sees the row.
     */
    private void winTrophy(String type, int complete) {
        db().execSQL("UPDATE Trophy SET complete=? WHERE trophy=?", new Object[]{complete, type});
    }

    /** Opens Topics_new as Main does and taps the trophy cell `key` of its grid; returns the started intent. */
    private Intent tapTrophyCell(String key) {
        // The "main" envio extra matches what Main sends; setup runs create, start and resume
        // before the grid is searched.
        Topics_new topics = Robolectric.buildActivity(Topics_new.class,
                new Intent(app, Topics_new.class).putExtra("envio", "main")).setup().get();
        // Runs the grid's posted work so that its cells exist before the lookup.
        ShadowLooper.idleMainLooper();
        View cell = TopicsGridTest.cell(topics, key);
        // A missing cell or one that is not shown fails here with the key as message, so a locked
        // tier fails before any click.
        assertNotNull(key, cell);
        assertTrue(key + " cell shown", cell.isShown());
        cell.performClick();
        // The click does not really launch anything; Robolectric records the intent, and it is
        // taken off the queue here.
        return shadowOf(topics).getNextStartedActivity();
    }

    private Exam_trophy start(Intent intent) {
        // Guards that the cell really targets Exam_trophy before the activity is built from the
        // intent.
        assertEquals(Exam_trophy.class.getName(), intent.getComponent().getClassName());
        Exam_trophy exam = Robolectric.buildActivity(Exam_trophy.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return exam;
    }

    /**
     * The question shown is whatever fragment currently sits in fl_fragment_dinamico, so this must
     * be read again after each answer.
     */
    private Fragment question(Exam_trophy exam) {
        return exam.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_dinamico);
    }

    private String text(Exam_trophy exam, int id) {
        return ((TextView) exam.findViewById(id)).getText().toString();
    }

    /**
     * Answers the question on screen right or wrong through its views: the picture or word tile
     * whose tag is the asked word (num_word), or, for the writing question, the letter tiles
     * spelling the asked word. Waits till the host has moved on.
     */
    private Fragment answer(Exam_trophy exam, boolean right) {
        // Lets 400 ms of queued work run first, so the fragment read next is the one currently on
        // screen.
        idle(400);
        Fragment q = question(exam);
        // num_word is the number of the asked word within its topic; picture and word options
        // carry that same number as their tag.
        int word = q.getArguments().getInt("num_word");
        View root = q.getView();
        if (q instanceof WordPhotoFragment) {
            // The asked word is the string resource named topic plus number, for example type
            // "color" and word 3 give "color3". It is upper-cased to match the letter tiles.
            String asked = app.getString(app.getResources().getIdentifier(
                    q.getArguments().getString("type") + word, "string", app.getPackageName())).toUpperCase();
            int[] letters = {R.id.button_letra_1, R.id.button_letra_2, R.id.button_letra_3, R.id.button_letra_4,
                    R.id.button_letra_5, R.id.button_letra_6, R.id.button_letra_7, R.id.button_letra_8,
                    R.id.button_letra_9, R.id.button_letra_10};
            // Right: each letter of the word in turn. Wrong: a first tile that is not its first letter, then any.
            String needed = asked.replace(" ", "");
            // For each needed letter, only the first tile that fits is clicked, and tiles with
            // empty text are skipped.
            for (int i = 0; i < needed.length(); i++) {
                for (int id : letters) {
                    String tile = ((Button) root.findViewById(id)).getText().toString();
                    boolean same = tile.equals(String.valueOf(needed.charAt(i)));
                    // For a right answer the tile must equal the letter. For a wrong answer, i > 0
                    // short-circuits, so only the first tap must miss; later taps take any
                    // non-empty tile. For example, with "AB" a wrong answer first clicks a tile
                    // other than "A", then the first non-empty tile.
                    if (!tile.isEmpty() && (right ? same : i > 0 || !same)) {
                        root.findViewById(id).performClick();
                        break;
                    }
                }
            }
        } else if (q instanceof LevelQuestionFragment) {
            for (int id : new int[]{R.id.iv_opcion1, R.id.iv_opcion2, R.id.iv_opcion3, R.id.iv_opcion4}) {
                ImageView option = root.findViewById(id);
                // The tag is compared to the boxed word number, and comparing that result to right
                // picks the matching picture for a right answer or the first shown non-matching
                // one for a wrong answer.
                if (option.isShown() && option.getTag().equals(word) == right) {
                    option.performClick();
                    break;
                }
            }
        } else {
            for (int id : new int[]{R.id.tv_opcion1, R.id.tv_opcion2, R.id.tv_opcion3, R.id.tv_opcion4}) {
                TextView option = root.findViewById(id);
                if (option.isShown() && option.getTag().equals(word) == right) {
                    // Word options answer a touch down, not a click, so a synthetic ACTION_DOWN at
                    // (1, 1) is dispatched; the enabled check makes sure the option would take it.
                    long now = SystemClock.uptimeMillis();
                    assertTrue(option.isEnabled());
                    option.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                    break;
                }
            }
        }
        // Gives the host time to count the answer and bring the next question or the end state;
        // the wrong path waits 500 ms longer.
        idle(right ? 2600 : 3100);
        return q;
    }

    private PopupWindow popup() {
        // One second of idling lets the end popup appear before it is looked up and required to be
        // showing.
        idle(1000);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void bronzeCellAsksFifteenMixedQuestionsFromTheBronzePoolAndAPerfectWinSavesTheTrophy() {
        Intent intent = tapTrophyCell("bronze");
        assertEquals("bronze", intent.getStringExtra("type"));
        assertFalse(intent.getBooleanExtra("diamond", true));
        Exam_trophy exam = start(intent);
        assertEquals("0/15", text(exam, R.id.tvExp));

        List<String> pool = Arrays.asList(TopicData.firstWords);
        Set<Class<?>> kinds = new HashSet<>();
        for (int i = 1; i <= 15; i++) {
            // No popup of any kind may exist before the run ends.
            assertNull(shadowOf(app).getLatestPopupWindow());
            Fragment q = answer(exam, true);
            kinds.add(q.getClass());
            String topic = q.getArguments().getString("type");
            assertTrue(topic, pool.contains(topic));
            // firstCounts holds the counts as strings, kept parallel to firstWords by index.
            int count = Integer.parseInt(TopicData.firstCounts[pool.indexOf(topic)]);
            assertEquals(count, q.getArguments().getInt("num"));
            assertTrue(q.getArguments().getInt("num_word") >= 1 && q.getArguments().getInt("num_word") <= count);
            assertEquals(i + "/15", text(exam, R.id.tvExp));
        }
        assertEquals(new HashSet<>(Arrays.asList(LevelQuestionFragment.class, PlainQuestionFragment.class,
                MinigameFragment.class, WordPhotoFragment.class)), kinds);
        // A perfect plain run stores 1 for its tier.
        assertEquals(1, trophy("bronze"));

        View popup = popup().getContentView();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.play_diamond).getVisibility());
        popup.findViewById(R.id.close).performClick();
        // The interstitial comes first: the loading screen covers the exam until the ad closes.
        assertEquals(View.VISIBLE, exam.findViewById(R.id.pantalla_loading).getVisibility());
        // Idling the looper is what lets the interstitial run; only after that is Topics_new
        // started.
        assertNull(shadowOf(exam).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        Intent back = shadowOf(exam).getNextStartedActivity();
        assertEquals(Topics_new.class.getName(), back.getComponent().getClassName());
        assertEquals("exam_trophy", back.getStringExtra("envio"));
        // A won run sends usuario_contento true back to Topics_new and sets
        // my_num_estrellas_valoracion to 3.
        assertTrue(back.getBooleanExtra("usuario_contento", false));
        assertEquals(3, prefs().getInt("my_num_estrellas_valoracion", 0));
        assertTrue(exam.isFinishing());
    }

    @Test
    public void questionCountFollowsTheTierAndNumPreguntasAndTheGoldCellStartsAPlainRun() {
        winTrophy("bronze", 1);
        winTrophy("silver", 1);
        prefs().edit().putInt("num_preguntas", 1).commit();
        assertEquals("0/10", text(start(tapTrophyCell("bronze")), R.id.tvExp));
        assertEquals("0/25", text(start(tapTrophyCell("silver")), R.id.tvExp));
        prefs().edit().putInt("num_preguntas", 2).commit();
        assertEquals("0/20", text(start(tapTrophyCell("silver")), R.id.tvExp));
        Intent gold = tapTrophyCell("gold");
        assertEquals("gold", gold.getStringExtra("type"));
        // The diamond extra is present in the intent and false, not merely absent.
        assertTrue(gold.hasExtra("diamond"));
        assertFalse(gold.getBooleanExtra("diamond", true));
        Exam_trophy exam = start(gold);
        assertEquals("0/50", text(exam, R.id.tvExp));
        assertEquals(View.GONE, exam.findViewById(R.id.timer).getVisibility());
    }

    @Test
    public void oneMistakeEndsTheRunAndTheRelaunchOffersAnExtraLifeForASecond() {
        Exam_trophy exam = start(tapTrophyCell("bronze"));
        answer(exam, false);
        assertEquals(R.drawable.trophy_bronze_grey, shadowOf(((ImageView) exam.findViewById(R.id.trophy)).getDrawable()).getCreatedFromResId());
        View popup = popup().getContentView();
        assertEquals(View.GONE, popup.findViewById(R.id.play_diamond).getVisibility());
        assertEquals(0, trophy("bronze"));
        // The interstitial fails to show; the reload still relaunches the exam.
        InterstitialAd.failNextShow = true;
        popup.findViewById(R.id.reload).performClick();
        ShadowLooper.idleMainLooper();
        // The show attempt clears failNextShow, which proves the interstitial path ran before the
        // relaunch.
        assertFalse(InterstitialAd.failNextShow);
        Intent again = shadowOf(exam).getNextStartedActivity();
        assertTrue(again.getBooleanExtra("fallo_respuesta_incorrecta", false));
        assertEquals("bronze", again.getStringExtra("type"));

        Exam_trophy retry = start(again);
        View extraLife = retry.findViewById(R.id.icon_extra_life);
        assertEquals(View.VISIBLE, extraLife.getVisibility());
        extraLife.performClick();
        assertEquals(View.GONE, extraLife.getVisibility());
        Fragment first = answer(retry, false);
        assertEquals("1/15", text(retry, R.id.tvExp));
        assertTrue(question(retry) != first);
        // After the forgiven mistake the latest popup may be absent or not showing; both count as
        // no end popup.
        assertTrue(shadowOf(app).getLatestPopupWindow() == null || !shadowOf(app).getLatestPopupWindow().isShowing());
        answer(retry, false);
        assertTrue(popup().isShowing());
        assertEquals(0, trophy("bronze"));
    }

    @Test
    public void diamondCellsRunAgainstTheirTierTimeAndADiamondWinSavesTwo() {
        winTrophy("bronze", 1);
        winTrophy("silver", 1);
        winTrophy("gold", 1);
        Intent intent = tapTrophyCell("bronze_diamond");
        assertEquals("bronze", intent.getStringExtra("type"));
        assertTrue(intent.getBooleanExtra("diamond", false));
        Exam_trophy exam = start(intent);
        assertEquals(View.VISIBLE, exam.findViewById(R.id.timer).getVisibility());
        assertEquals(60000, ((ProgressBar) exam.findViewById(R.id.progressbar_timer)).getMax());
        for (int i = 0; i < 15; i++) {
            answer(exam, true);
        }
        assertEquals(2, trophy("bronze"));
        View popup = popup().getContentView();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.linear_diamond_final).getVisibility());
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.reload).getVisibility());
        assertEquals(100000, ((ProgressBar) start(tapTrophyCell("silver_diamond")).findViewById(R.id.progressbar_timer)).getMax());
        assertEquals(200000, ((ProgressBar) start(tapTrophyCell("gold_diamond")).findViewById(R.id.progressbar_timer)).getMax());
    }

    @Test
    public void runningOutOfDiamondTimeEndsTheRunAndItsRelaunchCarriesTheTimeout() {
        winTrophy("bronze", 1);
        Exam_trophy exam = start(tapTrophyCell("bronze_diamond"));
        answer(exam, true);
        idle(62000);
        assertEquals("0", text(exam, R.id.tv_timer));
        assertFalse(question(exam).getView().isEnabled());
        View popup = popup().getContentView();
        assertEquals(1, trophy("bronze"));
        popup.findViewById(R.id.reload).performClick();
        ShadowLooper.idleMainLooper();
        Intent again = shadowOf(exam).getNextStartedActivity();
        assertTrue(again.getBooleanExtra("diamond", false));
        assertTrue(again.getBooleanExtra("fallo_por_tiempo", false));
    }

    @Test
    public void homeAndBackReturnToTopicsWithoutTheHappyFlag() {
        Exam_trophy exam = start(tapTrophyCell("bronze"));
        answer(exam, true);
        exam.findViewById(R.id.home).performClick();
        Intent home = shadowOf(exam).getNextStartedActivity();
        assertEquals(Topics_new.class.getName(), home.getComponent().getClassName());
        assertEquals("exam_trophy", home.getStringExtra("envio"));
        assertFalse(home.hasExtra("usuario_contento"));
        assertTrue(exam.isFinishing());

        Exam_trophy other = start(tapTrophyCell("bronze"));
        other.onBackPressed();
        Intent back = shadowOf(other).getNextStartedActivity();
        assertEquals(Topics_new.class.getName(), back.getComponent().getClassName());
        assertEquals("exam_trophy", back.getStringExtra("envio"));
        assertTrue(other.isFinishing());
    }

    @Test
    public void aPremiumFinishSkipsTheInterstitial() {
        new BillingManager(prefs(), Robolectric.buildActivity(Main.class).get()).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED).build(), null);
        Exam_trophy exam = start(tapTrophyCell("bronze"));
        answer(exam, false);
        popup().getContentView().findViewById(R.id.close).performClick();
        assertEquals(View.GONE, exam.findViewById(R.id.pantalla_loading).getVisibility());
        assertEquals(Topics_new.class.getName(), shadowOf(exam).getNextStartedActivity().getComponent().getClassName());
    }
}
