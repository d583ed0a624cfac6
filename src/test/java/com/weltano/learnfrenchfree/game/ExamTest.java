/*
 * Runs Exam end to end as a user would: it opens Topics_new, taps the topic's cell and a popup
 * button, builds the Exam from the intent that was started, and answers through the question
 * fragment's own views. Time passes only through LearnTest's idle, which advances the main looper,
 * so the delays after each answer and before the end popup decide what a test can observe. The
 * results are read from the topic's Statistics row, from shared preferences, from the drawable ids
 * of the lives and stars, and from the intents that leave the exam. The cases cover plain exams
 * with lives, diamond exams with a timer, the bonuses a reload offers, paid help and leaving
 * early.
 */
package com.weltano.learnfrenchfree.game;

import static com.weltano.learnfrenchfree.game.LearnTest.app;
import static com.weltano.learnfrenchfree.game.LearnTest.idle;
import static com.weltano.learnfrenchfree.game.LearnTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.wordgame.StatsDatabase;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * The topic exam and its diamond exam (Exam), started from Topics_new's topic popup as a user starts them, with every
 * question answered through the views of the fragment that asks it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {

    /**
     * Every helper reads this topic's Statistics row and its resources, which are named TOPIC plus
     * a word index.
     */
    static final String TOPIC = "color";

    /**
     * Looks up numbered views such as tv1 or vida3 by name; the result is 0 if there is no such
     * view.
     */
    static int id(String name) {
        return app().getResources().getIdentifier(name, "id", app().getPackageName());
    }

    /**
     * Images are compared through the resource id that Robolectric records for the drawable.
     */
    static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static PopupWindow latestPopup() {
        // Returns the popup that was created last, whether or not it is still showing, which is
        // why callers check isShowing.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static View popupView(int viewId) {
        return latestPopup().getContentView().findViewById(viewId);
    }

    /** star1, star2, star3 of the topic's Statistics row. */
    static int[] stars() {
        // The same database name and version that the app's screens open, so the rows written by
        // the exam are visible here.
        SQLiteDatabase db = new StatsDatabase(app(), "db_LearnFrench", null, 2).getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT star1, star2, star3 FROM Statistics WHERE topic=?", new String[]{TOPIC})) {
            c.moveToFirst();
            return new int[]{c.getInt(0), c.getInt(1), c.getInt(2)};
        }
    }

    /**
     * Giving the topic all three stars makes the popup's exam button start the diamond exam, as
     * the diamond tests rely on.
     */
    static void holdThreeStars() {
        new StatsDatabase(app(), "db_LearnFrench", null, 2).getWritableDatabase()
                .execSQL("UPDATE Statistics SET star1=1, star2=1, star3=1 WHERE topic=?", new Object[]{TOPIC});
    }

    /** Opens Topics_new and taps the topic's cell, which opens the topic popup. */
    static Topics_new openTopicPopup() {
        Intent start = new Intent(app(), Topics_new.class).putExtra("envio", "main");
        // setup() runs create, start and resume, and idle(0) then runs whatever those steps posted
        // before the grid is read.
        Topics_new topics = Robolectric.buildActivity(Topics_new.class, start).setup().get();
        idle(0);
        GridView grid = topics.findViewById(R.id.gridview);
        // The cell is found by its text, which ends in a newline and the TOPIC0 title string, so
        // the test does not depend on where a design places the topic.
        String title = topics.getString(topics.getResources().getIdentifier(TOPIC + "0", "string", topics.getPackageName()));
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            // Each grid row holds three cells, tv1 to tv3, and a cell is tapped through its
            // llnieto container; hidden cells are skipped.
            for (int i = 1; i < 4; i++) {
                TextView tv = row.findViewById(id("tv" + i));
                if (tv.isShown() && tv.getText().toString().endsWith("\n" + title)) {
                    row.findViewById(id("llnieto" + i)).performClick();
                    idle(0);
                    return topics;
                }
            }
        }
        throw new AssertionError("no cell for " + TOPIC);
    }

    /** Taps the popup button and builds the Exam that it started. */
    static Exam startExam(Topics_new topics, int button) {
        popupView(button).performClick();
        // Robolectric records the intent the activity started, and launch builds the Exam from it.
        return launch(shadowOf(topics).getNextStartedActivity());
    }

    static Exam launch(Intent intent) {
        assertEquals(Exam.class.getName(), intent.getComponent().getClassName());
        Exam exam = Robolectric.buildActivity(Exam.class, intent).setup().get();
        // The first question is posted after a delay, so the clock is moved on before the fragment
        // is read.
        idle(1000);
        return exam;
    }

    static Fragment question(FragmentActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_dinamico);
    }

    /**
     * Answers the question on screen through its own views, right or wrong: the option whose tag is (or is not) the
     * asked word, or the letter tiles of the asked word in order (or a wrong first letter).
     */
    static void answer(FragmentActivity host, boolean right) {
        Fragment f = question(host);
        View root = f.getView();
        // num_word is the index of the asked word, and its text is the string resource named type
        // plus that index.
        int word = f.getArguments().getInt("num_word");
        if (f instanceof WordPhotoFragment) {
            // Spaces are removed and the text is upper-cased so that each character matches one
            // letter tile.
            String asked = host.getString(host.getResources().getIdentifier(f.getArguments().getString("type") + word,
                    "string", host.getPackageName())).replace(" ", "").toUpperCase();
            for (int k = 0; k < asked.length(); k++) {
                for (int i = 1; i < 11; i++) {
                    Button letter = root.findViewById(id("button_letra_" + i));
                    String text = letter.getText().toString();
                    // For position k this picks a tile showing that letter; a wrong answer instead
                    // takes, at k 0, any non-empty tile whose letter differs. Tiles that have been
                    // used are skipped because their text is empty. For an asked "ROUGE" answered
                    // wrong, a non-R tile is tapped first, then O, U, G and E, and the loop below
                    // taps the leftover tiles.
                    if (!text.isEmpty() && (right || k > 0 ? text.equals(asked.substring(k, k + 1)) : !text.equals(asked.substring(0, 1)))) {
                        letter.performClick();
                        break;
                    }
                }
            }
            if (!right) // the wrong first letter leaves its own letter unplaced: fill the rest
                for (int i = 1; i < 11; i++)
                    if (!((Button) root.findViewById(id("button_letra_" + i))).getText().toString().isEmpty())
                        root.findViewById(id("button_letra_" + i)).performClick();
            return;
        }
        // Listening questions offer image options, iv_opcion, that react to clicks; the other
        // types offer text options that react to a touch-down, so a raw ACTION_DOWN is dispatched
        // for those.
        String prefix = f instanceof LevelQuestionFragment ? "iv_opcion" : "tv_opcion";
        for (int i = 1; i < 5; i++) {
            View option = root.findViewById(id(prefix + i));
            // Each option's tag holds its word index, so the right answer taps the asked word and
            // a wrong one taps the first shown, enabled option that is not the asked word.
            if (option.isShown() && option.isEnabled() && ((Integer) option.getTag() == word) == right) {
                if (f instanceof LevelQuestionFragment)
                    option.performClick();
                else
                    option.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                return;
            }
        }
        throw new AssertionError("no option to pick in " + f);
    }

    /** The sound of the word the question asks. */
    static int wordSound(Exam exam) {
        // The raw sound of the asked word is named TOPIC plus num_word.
        return exam.getResources().getIdentifier(TOPIC + question(exam).getArguments().getInt("num_word"), "raw", exam.getPackageName());
    }

    static String progress(Exam exam) {
        // tvExp shows answered over total, as in "3/10".
        return ((TextView) exam.findViewById(R.id.tvExp)).getText().toString();
    }

    static int life(Exam exam, int n) {
        // The lives are the images vida1 to vida3.
        return drawable((ImageView) exam.findViewById(id("vida" + n)));
    }

    /** Leaves through the popup button, past the interstitial stand-in, and returns the next screen's intent. */
    static Intent leaveThroughAd(Exam exam, int button) {
        popupView(button).performClick();
        // The loading screen covers the exam while the interstitial is handled, and only after
        // idle(0) does the exam finish and start the next screen.
        assertTrue(exam.findViewById(R.id.pantalla_loading).isShown());
        idle(0);
        assertTrue(exam.isFinishing());
        return shadowOf(exam).getNextStartedActivity();
    }

    @Test
    public void perfectTopicExamOfTenMixedQuestionsSavesThreeStarsAndOffersTheDiamondThroughTheAd() {
        Exam exam = startExam(openTopicPopup(), R.id.exam_lineal);
        assertEquals("0/10", progress(exam));
        assertTrue(exam.findViewById(R.id.vidas).isShown());
        // A plain exam shows lives and hides the timer.
        assertFalse(exam.findViewById(R.id.timer).isShown());

        int listening = 0;
        for (int q = 1; q <= 10; q++) {
            boolean isListening = question(exam) instanceof LevelQuestionFragment;
            int word = wordSound(exam);
            // Sounds recorded so far are cleared, so the checks below see only this answer's
            // sounds.
            shadowOf(exam.soundPool).clearPlayed();
            answer(exam, true);
            // 4 s covers the answer feedback and the change to the next question.
            idle(4000);
            assertEquals(q + "/10", progress(exam));
            if (isListening) {
                listening++;
                // A right listening answer plays the success sound and the word itself, and not
                // the error sound.
                assertTrue(shadowOf(exam.soundPool).wasResourcePlayed(R.raw.rewarded_ok));
                assertTrue(shadowOf(exam.soundPool).wasResourcePlayed(word));
                assertFalse(shadowOf(exam.soundPool).wasResourcePlayed(R.raw.no_no));
            }
        }
        assertEquals(3, listening); // types 1, 5 and 9 of the ten
        for (int n = 1; n <= 3; n++) assertEquals(R.drawable.star_color_exam, life(exam, n));
        // No mistakes saves all three stars, and my_num_estrellas_valoracion holds that same
        // count, 3.
        assertEquals("[1, 1, 1]", Arrays.toString(stars()));
        assertEquals(3, prefs().getInt("my_num_estrellas_valoracion", 0));

        // The result popup shows only after a further delay once the last answer is given.
        idle(4000);
        assertTrue(latestPopup().isShowing());
        for (int star : new int[]{R.id.star1_popup, R.id.star2_popup, R.id.star3_popup})
            assertEquals(R.drawable.star_color, drawable((ImageView) popupView(star)));

        // The third star earns the diamond offer, which relaunches the topic in diamond mode.
        Intent diamond = leaveThroughAd(exam, R.id.diamond);
        assertEquals(TOPIC, diamond.getStringExtra("type"));
        assertTrue(diamond.getBooleanExtra("diamond", false));
        // The exam built from the diamond intent shows its timer, which confirms diamond mode.
        assertTrue(launch(diamond).findViewById(R.id.timer).isShown());
    }

    @Test
    public void wrongPicksGreyOneLifeEachAndTwoMistakesInAnEightQuestionExamSaveOneStar() {
        // With num_preguntas at 1 the exam asks 8 questions instead of 10, as the "0/8" progress
        // shows.
        prefs().edit().putInt("num_preguntas", 1).commit();
        Exam exam = startExam(openTopicPopup(), R.id.exam_lineal);
        assertEquals("0/8", progress(exam));

        // Wrong: the first listening question and the last one; or, when no listening question (types 1, 5, 9) comes
        // before the last, the seventh and the last, which is then a listening one.
        boolean listeningMissed = false;
        int mistakes = 0;
        for (int q = 1; q <= 8; q++) {
            boolean isListening = question(exam) instanceof LevelQuestionFragment;
            // Question 8 is always answered wrong, and exactly one earlier question is too, so
            // there are exactly two mistakes and at least one of them falls on a listening
            // question.
            boolean wrong = q == 8 || (mistakes == 0 && (isListening || q == 7));
            shadowOf(exam.soundPool).clearPlayed();
            answer(exam, !wrong);
            idle(4000);
            assertEquals(q + "/8", progress(exam));
            if (wrong) {
                mistakes++;
                // The n-th mistake greys life n, and life n+1 stays coloured, as checked after
                // each answer.
                assertEquals(R.drawable.star_gris_exam, life(exam, mistakes));
                assertTrue(shadowOf(exam.soundPool).wasResourcePlayed(R.raw.no_no));
                assertFalse(shadowOf(exam.soundPool).wasResourcePlayed(R.raw.rewarded_ok));
                listeningMissed |= isListening;
            }
            assertEquals(R.drawable.star_color_exam, life(exam, mistakes + 1));
        }
        assertTrue(listeningMissed);
        assertEquals(2, mistakes);
        // Two mistakes out of eight save only the first star, and the rating preference becomes 1.
        assertEquals("[1, 0, 0]", Arrays.toString(stars()));
        assertEquals(1, prefs().getInt("my_num_estrellas_valoracion", 0));

        idle(4000);
        assertTrue(latestPopup().isShowing());
        assertEquals(R.drawable.star_color, drawable((ImageView) popupView(R.id.star1_popup)));
        assertEquals(R.drawable.star_gris_exam, drawable((ImageView) popupView(R.id.star2_popup)));
        assertEquals(R.drawable.star_gris_exam, drawable((ImageView) popupView(R.id.star3_popup)));
        // Without three stars the diamond offer stays hidden.
        assertFalse(popupView(R.id.diamond).isShown());
    }

    @Test
    public void thirdMistakeFailsAndItsReloadOffersTheBubbleStarOnce() {
        Exam exam = startExam(openTopicPopup(), R.id.exam_lineal);
        for (int q = 1; q <= 3; q++) {
            answer(exam, false);
            idle(4000);
        }
        assertEquals(R.drawable.star_gris_exam, life(exam, 3));
        // Answers that failed still count in the progress, so three wrong answers show 3/10.
        assertEquals("3/10", progress(exam));
        idle(1000);
        assertTrue(latestPopup().isShowing());
        assertEquals(R.drawable.star_gris_exam, drawable((ImageView) popupView(R.id.star1_popup)));
        // A failed exam writes no stars.
        assertEquals("[0, 0, 0]", Arrays.toString(stars()));

        Intent again = leaveThroughAd(exam, R.id.reload);
        // The reload intent carries exam_fallo_respuesta_incorrecta, and it is this flag that lets
        // the second run offer the bubble star.
        assertTrue(again.getBooleanExtra("exam_fallo_respuesta_incorrecta", false));
        Exam second = launch(again);
        View bubble = second.findViewById(R.id.icon_bubble_star);
        answer(second, false);
        idle(4000);
        // The bubble stays hidden after one mistake and appears after the second; tapping it
        // re-colours life 2 and hides it.
        assertFalse(bubble.isShown());
        answer(second, false);
        idle(4000);
        assertTrue(bubble.isShown());
        bubble.performClick();
        assertEquals(R.drawable.star_color_exam, life(second, 2));
        assertFalse(bubble.isShown());

        // With life 2 restored this makes two standing mistakes again, yet the bubble is offered
        // only once per run.
        answer(second, false); // two standing mistakes again: no second bubble
        idle(4000);
        assertFalse(bubble.isShown());
        assertFalse(latestPopup().isShowing());
        answer(second, false);
        // The fourth mistake greys life 3 and ends the run; 5 s also covers the delay before the
        // popup.
        idle(5000);
        assertEquals(R.drawable.star_gris_exam, life(second, 3));
        assertTrue(latestPopup().isShowing());
    }

    @Test
    public void diamondExamFromAThreeStarTopicRunsOneTimerAndItsWinSavesTheDiamondAndLeavesHappy() {
        holdThreeStars();
        Topics_new topics = openTopicPopup();
        popupView(R.id.stars).performClick(); // the plain "3 stars" exam stays offered
        // The stars button keeps starting the plain exam; the default of true makes a missing
        // extra fail the check.
        assertFalse(shadowOf(topics).getNextStartedActivity().getBooleanExtra("diamond", true));
        Exam exam = startExam(topics, R.id.exam_lineal);
        assertTrue(exam.getIntent().getBooleanExtra("diamond", false));
        assertTrue(exam.findViewById(R.id.trophy).isShown());
        assertTrue(exam.findViewById(R.id.timer).isShown());
        // In diamond mode the trophy and the timer replace the lives.
        assertFalse(exam.findViewById(R.id.vidas).isShown());

        TextView timer = exam.findViewById(R.id.tv_timer);
        for (int q = 1; q <= 10; q++) {
            answer(exam, true);
            idle(4000);
        }
        // About 2 s of each question ran on the one 60 s clock, which was never reset.
        int left = Integer.parseInt(timer.getText().toString());
        assertTrue("left " + left, left > 30 && left < 50);
        // A diamond win stores star3 as 2, which marks the diamond.
        assertEquals("[1, 1, 2]", Arrays.toString(stars()));

        idle(4000);
        assertTrue(latestPopup().isShowing());
        assertTrue(popupView(R.id.linear_diamond_final).isShown());
        // After a win the popup offers no reload and shows the shining diamond.
        assertFalse(popupView(R.id.reload).isShown());
        assertEquals(R.drawable.diamond_brillo, drawable((ImageView) popupView(R.id.iv_diamond_final)));

        Intent back = leaveThroughAd(exam, R.id.close);
        assertEquals(Topics_new.class.getName(), back.getComponent().getClassName());
        assertEquals("exam1", back.getStringExtra("envio"));
        assertTrue(back.getBooleanExtra("usuario_contento", false));
        // Building Topics_new from the returned intent checks that it starts with the exam1 and
        // usuario_contento extras.
        Robolectric.buildActivity(Topics_new.class, back).setup();
    }

    @Test
    public void diamondTimeoutEndsTheRunAndItsReloadOffersTwentyMoreSeconds() {
        holdThreeStars();
        Exam exam = startExam(openTopicPopup(), R.id.exam_lineal);
        // The whole 60 s clock runs out, and then the timer reads 0, the trophy turns grey and the
        // question view is disabled.
        idle(60000);
        assertEquals("0", ((TextView) exam.findViewById(R.id.tv_timer)).getText().toString());
        assertEquals(R.drawable.diamond_grey, drawable((ImageView) exam.findViewById(R.id.trophy)));
        assertFalse(question(exam).getView().isEnabled());
        idle(2000);
        assertTrue(latestPopup().isShowing());
        // The popup's second star shows the timeout image, which sets a timeout apart from a wrong
        // answer.
        assertEquals(R.drawable.diamond_grey_time, drawable((ImageView) popupView(R.id.star2_popup)));

        Intent again = leaveThroughAd(exam, R.id.reload);
        assertTrue(again.getBooleanExtra("diamond", false));
        assertTrue(again.getBooleanExtra("diamond_fallo_por_tiempo", false));
        Exam second = launch(again);
        View bubble = second.findViewById(R.id.icon_bubble_star);
        TextView timer = second.findViewById(R.id.tv_timer);
        // After 45 s, 15 s are left and no bubble shows; after 52 s, 8 s are left and the bubble
        // appears. Tapping it adds 20 s, so 8 + 20 = 28.
        idle(45000);
        assertFalse(bubble.isShown());
        idle(7000); // 8 s left
        assertTrue(bubble.isShown());
        bubble.performClick();
        idle(10);
        assertEquals("28", timer.getText().toString());
        assertFalse(bubble.isShown());
    }

    @Test
    public void diamondWrongAnswerEndsTheRunAndItsReloadOffersAnExtraLife() {
        holdThreeStars();
        Exam exam = startExam(openTopicPopup(), R.id.exam_lineal);
        ImageView trophy = exam.findViewById(R.id.trophy);
        answer(exam, false);
        idle(5000);
        assertEquals(R.drawable.diamond_grey, drawable(trophy));
        assertTrue(latestPopup().isShowing());
        assertEquals(R.drawable.diamond_grey, drawable((ImageView) popupView(R.id.star2_popup)));
        // A failed diamond run leaves the three stars that holdThreeStars wrote.
        assertEquals("[1, 1, 1]", Arrays.toString(stars()));

        // The interstitial fails to show; the reload still relaunches the exam.
        InterstitialAd.failNextShow = true;
        Intent again = leaveThroughAd(exam, R.id.reload);
        // The failed show consumes the flag and resets it to false, and the reload still goes
        // ahead.
        assertFalse(InterstitialAd.failNextShow);
        assertTrue(again.getBooleanExtra("diamond_fallo_respuesta_incorrecta", false));
        Exam second = launch(again);
        View extraLife = second.findViewById(R.id.icon_extra_life);
        trophy = second.findViewById(R.id.trophy);
        // A reload after a wrong diamond answer offers the extra life from the start. Tapping it
        // changes the trophy image, and the next wrong answer uses it up without ending the run;
        // the second wrong answer ends it.
        assertTrue(extraLife.isShown());
        extraLife.performClick();
        assertEquals(R.drawable.diamond_extralife, drawable(trophy));
        assertFalse(extraLife.isShown());
        answer(second, false);
        idle(4000);
        assertEquals(R.drawable.diamond, drawable(trophy));
        assertFalse(latestPopup().isShowing());
        answer(second, false);
        idle(5000);
        assertEquals(R.drawable.diamond_grey, drawable(trophy));
        assertTrue(latestPopup().isShowing());
    }

    @Test
    public void paidHelpTakesFiveCoinsAndIsOfferedOnlyWithFive() {
        // 9 coins cover one help at 5 coins and leave 4, which is too few to offer it again.
        prefs().edit().putInt("num_monedas", 9).commit();
        Exam exam = startExam(openTopicPopup(), R.id.exam_lineal);
        TextView coins = exam.findViewById(R.id.tv_num_monedas);
        assertEquals("9", coins.getText().toString());
        View help = question(exam).getView().findViewById(R.id.icon_help_50);
        assertTrue(help.isShown());
        help.performClick();
        // The coin count is updated only after the help's delay has run.
        idle(1200);
        assertEquals(4, prefs().getInt("num_monedas", 0));
        assertEquals("4", coins.getText().toString());

        answer(exam, true);
        idle(4000);
        assertFalse(question(exam).getView().findViewById(R.id.icon_help_50).isShown());
    }

    @Test
    public void homeAndBackLeaveToTopicsWithoutTheHappyFlag() {
        Topics_new topics = openTopicPopup();
        popupView(R.id.exam_lineal).performClick();
        Intent toExam = shadowOf(topics).getNextStartedActivity();
        // The same intent is launched twice, so one Exam can leave by the home button and the
        // other by back.
        Exam exam = launch(toExam);
        exam.findViewById(R.id.home).performClick();
        Exam other = launch(toExam);
        other.onBackPressed();
        for (Exam left : new Exam[]{exam, other}) {
            Intent back = shadowOf(left).getNextStartedActivity();
            assertEquals(Topics_new.class.getName(), back.getComponent().getClassName());
            assertEquals("exam1", back.getStringExtra("envio"));
            // Leaving early never sets usuario_contento, and both exams finish.
            assertFalse(back.hasExtra("usuario_contento"));
            assertTrue(left.isFinishing());
        }
    }
}
