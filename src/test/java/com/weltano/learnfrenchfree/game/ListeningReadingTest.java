/*
 * Plays the listening game (Minigames) and the reading game (Minigame_2) for the "color" topic,
 * each started from Topics_new's popup. Choreographer frames are paused and the clock moves in 10
 * ms steps, so that the games' delays land at the times the tests assert. Listening questions are
 * identified by which word sound the SoundPool shadow recorded; reading questions by the
 * fragment's num_word argument. The tests check the progress text, the coin count-up, the topic's
 * check flag in the preferences, the end popup and the activity its buttons start. They also check
 * that delayed steps wait while the activity is paused. The class runs in native graphics mode,
 * and screenshots are saved through StartTest.screenshot.
 */
package com.weltano.learnfrenchfree.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.IOException;
import java.time.Duration;

import app.wordgame.MinigameFragment;
import app.wordgame.PlainQuestionFragment;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * The listening game (Minigames, minigame 1, LevelQuestionFragment) and the reading game (Minigame_2,
 * PlainQuestionFragment alternating with MinigameFragment), each started from Topics_new's topic popup.
 * The topic is "color" (grid row 1, third cell; 8 words).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListeningReadingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    /**
     * The four picture options of a listening question and the four word options of a reading
     * question; option searches them in this order.
     */
    private static final int[] LISTENING_OPTIONS = {R.id.iv_opcion1, R.id.iv_opcion2, R.id.iv_opcion3, R.id.iv_opcion4};
    private static final int[] READING_OPTIONS = {R.id.tv_opcion1, R.id.tv_opcion2, R.id.tv_opcion3, R.id.tv_opcion4};

    // Frames come when the clock passes their vsync time instead of moving the clock on at each
    // animation start, and the clock moves in 10 ms steps, so the app's delays run on time.
    @Before
    public void pauseFrames() {
        // Runs before every test, so every test in this class gets paused frames.
        ShadowChoreographer.setPaused(true);
    }

    private static void idle(long ms) {
        // First runs whatever is already due, then advances in 10 ms slices, with the last slice
        // shortened; for example 25 ms becomes 10, 10 and 5. idle(0) only runs due work.
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < ms; t += 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
    }

    private PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens Topics_new as Main does, taps the "color" cell and then the popup's button: the intent it starts. */
    private Intent startFromTopicPopup(int buttonId) {
        Intent toTopics = new Intent(context, Topics_new.class).putExtra("envio", "main");
        Topics_new topics = Robolectric.buildActivity(Topics_new.class, toTopics).setup().get();
        idle(100);
        GridView grid = topics.findViewById(R.id.gridview);
        // Adapter position 1, cell llnieto3, is the "color" topic named in the class comment.
        grid.getChildAt(1 - grid.getFirstVisiblePosition()).findViewById(R.id.llnieto3).performClick();
        latestPopup().getContentView().findViewById(buttonId).performClick();
        return shadowOf(topics).getNextStartedActivity();
    }

    /** The one word number 1..8 whose sound was played since the last call. */
    private int heardWord(ShadowSoundPool sounds) {
        int heard = 0;
        // Checks raw sounds color1..color8; a second match or no match fails, so exactly one word
        // must have sounded since the last call.
        for (int n = 1; n <= 8; n++) {
            if (sounds.wasResourcePlayed(context.getResources().getIdentifier("color" + n, "raw", context.getPackageName()))) {
                assertEquals("one word heard", 0, heard);
                heard = n;
            }
        }
        assertNotEquals("a word was heard", 0, heard);
        // Clearing the record means the next call sees only sounds played after this one.
        sounds.clearPlayed();
        return heard;
    }

    /** The shown option whose tag is (right) or is not (wrong) the word. */
    private static View option(View root, int[] ids, int word, boolean right) {
        for (int id : ids) {
            View v = root.findViewById(id);
            // The tag is unboxed and compared with word, and the result is compared with right, so
            // the first shown option that fits is returned; if none fits, the AssertionError below
            // is thrown.
            if (v.isShown() && ((Integer) v.getTag() == word) == right)
                return v;
        }
        throw new AssertionError("no such option");
    }

    /** A finger down on a reading option (the options answer touches, not clicks). */
    private static void touch(View v) {
        assertTrue(v.isEnabled());
        // A single ACTION_DOWN at time 0 and point (0, 0) is enough, since the options answer the
        // touch itself.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private Fragment question(Minigame_2 game) {
        return game.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_dinamico);
    }

    // The listening round, in practice.
    @Test
    public void listeningRoundFromTopicPopupReachesGoalAddsCoinsSetsCheckAndOffersNextScreens() throws IOException {
        // Starts from 20 coins so that the count-up and the stored balance can be told apart.
        prefs.edit().putInt("num_monedas", 20).commit();
        Intent intent = startFromTopicPopup(R.id.listening);
        assertEquals(Minigames.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("minigame"));

        Minigames game = Robolectric.buildActivity(Minigames.class, intent).setup().get();
        ProgressBar bar = game.findViewById(R.id.pBExp);
        TextView progress = game.findViewById(R.id.tvExp);
        TextView coins = game.findViewById(R.id.tv_num_monedas);
        View root = game.findViewById(R.id.fl_fragment_dinamico);
        ShadowSoundPool sounds = shadowOf(game.soundPool);
        assertEquals("0/10", progress.getText().toString());
        // The first word sound comes within 750 ms of the question being shown.
        idle(750);
        StartTest.screenshot(game.getWindow().getDecorView(), "listening_question");

        // Goal 10 with 8 words: the shuffled order wraps for the last two.
        for (int q = 1; q <= 10; q++) {
            int word = heardWord(sounds);
            // Only the first question takes a wrong pick first: it plays no_no, leaves the
            // progress at 0 and disables the option until 400 ms later.
            if (q == 1) {
                View wrong = option(root, LISTENING_OPTIONS, word, false);
                wrong.performClick();
                assertTrue(sounds.wasResourcePlayed(R.raw.no_no));
                assertEquals(0, bar.getProgress());
                assertFalse(wrong.isEnabled());
                idle(400);
                assertTrue("retry", wrong.isEnabled());
            }
            option(root, LISTENING_OPTIONS, word, true).performClick();
            assertTrue(sounds.wasResourcePlayed(R.raw.sound_coin));
            assertEquals(q, bar.getProgress());
            assertEquals(q + "/10", progress.getText().toString());
            if (q < 10) {
                // After 2 s the next question is up; the record is cleared before its 750 ms so
                // that heardWord sees only the new word.
                idle(2000);
                sounds.clearPlayed();
                idle(750);
            }
        }

        // +500 ms: 10 coins saved and the count-down's first of 10 steps, one each 150 ms.
        idle(550);
        // The stored balance jumps at once to 30 (20 + 10), while the label counts up from 20:
        // "21" after the first step, then "30" once all 10 steps of 150 ms have passed.
        assertEquals(30, prefs.getInt("num_monedas", 0));
        assertEquals("21", coins.getText().toString());
        idle(1400);
        assertEquals("30", coins.getText().toString());
        assertEquals(0, prefs.getInt("colorlistening_check", 0));
        // +2500 ms: the round is finished; the end popup 500 ms later.
        idle(600);
        assertEquals(1, prefs.getInt("colorlistening_check", 0));
        idle(500);
        PopupWindow end = latestPopup();
        assertTrue(end.isShowing());
        idle(1000);
        StartTest.screenshot(end.getContentView().getRootView(), "listening_end_popup");

        // The reading button starts Minigame_2 with type "color" and num "8" and finishes the
        // listening game.
        end.getContentView().findViewById(R.id.reading).performClick();
        idle(0);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(Minigame_2.class.getName(), next.getComponent().getClassName());
        assertEquals("color", next.getStringExtra("type"));
        assertEquals("8", next.getStringExtra("num"));
        assertTrue(game.isFinishing());
    }

    // The reading round.
    @Test
    public void readingRoundFromTopicPopupAlternatesQuestionsToGoalAddsCoinsSetsCheckAndOffersNextScreens() throws IOException {
        // With num_preguntas 2 the reading goal is 6; with no value set it is 10, as the later
        // test shows.
        prefs.edit().putInt("num_preguntas", 2).commit();
        Intent intent = startFromTopicPopup(R.id.reading);
        assertEquals(Minigame_2.class.getName(), intent.getComponent().getClassName());

        Minigame_2 game = Robolectric.buildActivity(Minigame_2.class, intent).setup().get();
        TextView progress = game.findViewById(R.id.tvExp);
        TextView coins = game.findViewById(R.id.tv_num_monedas);
        assertEquals("0/6", progress.getText().toString());
        idle(600);
        for (int q = 1; q <= 6; q++) {
            Fragment f = question(game);
            // Odd-numbered questions use PlainQuestionFragment and even-numbered ones
            // MinigameFragment.
            assertEquals(q % 2 == 1 ? PlainQuestionFragment.class : MinigameFragment.class, f.getClass());
            if (q == 2)
                StartTest.screenshot(game.getWindow().getDecorView(), "reading_word_question");
            touch(option(f.getView(), READING_OPTIONS, f.getArguments().getInt("num_word"), true));
            // 550 ms passes the +500 ms at which the answer is counted; the 2450 ms after that
            // bring each question to 3 s in all.
            idle(550);
            assertEquals(q + "/6", progress.getText().toString());
            if (q < 6)
                idle(2450);
        }

        // The last answer counted at +500 ms: check set; coins 1.5 s and the popup 4 s after that.
        assertEquals(1, prefs.getInt("colorreading_check", 0));
        // The preferences start without coins, so 0 here shows that the reward is not yet paid.
        assertEquals(0, prefs.getInt("num_monedas", 0));
        idle(1500);
        assertEquals(10, prefs.getInt("num_monedas", 0));
        // The label counts up from 0: "1" after 1.5 s, then "10" 1.4 s later.
        assertEquals("1", coins.getText().toString());
        idle(1400);
        assertEquals("10", coins.getText().toString());
        idle(950);
        // 950 ms after the count-up the popup is still not shown; popupShown is the game's own
        // flag for it.
        assertFalse(game.popupShown);
        idle(150);
        PopupWindow end = latestPopup();
        assertTrue(end.isShowing());
        idle(1000);
        StartTest.screenshot(end.getContentView().getRootView(), "reading_end_popup");

        end.getContentView().findViewById(R.id.listening).performClick();
        idle(0);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(Minigames.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("minigame"));
        // The listening button starts Minigames as minigame "1" and keeps num "8".
        assertEquals("8", next.getStringExtra("num"));
    }

    // An interstitial that fails to show after the end popup still leads back to topics.
    @Test
    public void readingEndPopupLeavesWhenTheInterstitialFailsToShow() {
        prefs.edit().putInt("num_preguntas", 2).commit();
        Minigame_2 game = Robolectric.buildActivity(Minigame_2.class, startFromTopicPopup(R.id.reading)).setup().get();
        idle(600);
        // Each question is answered right and given 3 s, and 4 s more lets the end popup appear
        // before close is tapped.
        for (int q = 1; q <= 6; q++) {
            Fragment f = question(game);
            touch(option(f.getView(), READING_OPTIONS, f.getArguments().getInt("num_word"), true));
            idle(3000);
        }
        idle(4000);
        InterstitialAd.failNextShow = true;
        latestPopup().getContentView().findViewById(R.id.close).performClick();
        idle(0);
        // The show attempt clears failNextShow, which proves the interstitial path ran before
        // Topics_new was started.
        assertFalse(InterstitialAd.failNextShow);
        assertEquals(Topics_new.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    // A right pick counts and the next question comes after 2 s; a wrong pick plays the
    // wrong sound and the player retries.
    @Test
    public void readingWordQuestionWrongPickSoundsAndRetriesRightPickCountsThenNextAfterTwoSeconds() throws IOException {
        // No num_preguntas is set, so the goal is 10.
        Minigame_2 game = Robolectric.buildActivity(Minigame_2.class, startFromTopicPopup(R.id.reading)).setup().get();
        ShadowSoundPool sounds = shadowOf(game.soundPool);
        idle(600);
        Fragment first = question(game);
        assertEquals(PlainQuestionFragment.class, first.getClass());
        int word = first.getArguments().getInt("num_word");
        // The question shows the written word (article on its own line), the options its picture.
        TextView shown = first.getView().findViewById(R.id.tv_word);
        // The expected text is the string color<n>_art, a newline, then the string color<n>, built
        // from the asked word's number.
        assertEquals(context.getString(context.getResources().getIdentifier("color" + word + "_art", "string", context.getPackageName()))
                + "\n" + context.getString(context.getResources().getIdentifier("color" + word, "string", context.getPackageName())),
                shown.getText().toString());
        StartTest.screenshot(game.getWindow().getDecorView(), "reading_picture_question");

        View wrong = option(first.getView(), READING_OPTIONS, word, false);
        touch(wrong);
        assertTrue(sounds.wasResourcePlayed(R.raw.no_no));
        assertFalse(wrong.isEnabled());
        idle(400);
        assertTrue("retry", wrong.isEnabled());
        // A wrong pick does not count; the progress stays at "0/10".
        assertEquals("0/10", ((TextView) game.findViewById(R.id.tvExp)).getText().toString());

        touch(option(first.getView(), READING_OPTIONS, word, true));
        assertTrue(sounds.wasResourcePlayed(R.raw.sound_coin));
        idle(550);
        assertEquals("1/10", ((TextView) game.findViewById(R.id.tvExp)).getText().toString());
        // Counted at +500 ms; the next question 2 s after that.
        idle(1900);
        // 1900 ms after the answer is counted the same fragment is still shown; 100 ms later a
        // MinigameFragment has replaced it.
        assertEquals(first, question(game));
        idle(100);
        assertEquals(MinigameFragment.class, question(game).getClass());
    }

    // Home and back leave Minigame_2 for Topics_new.
    @Test
    public void readingHomeAndBackReturnToTopics() {
        Intent intent = startFromTopicPopup(R.id.reading);
        // The same intent builds a new game for each way: way 0 taps home and way 1 presses back.
        // Both must start Topics_new with envio "exam1" and finish.
        for (int way = 0; way < 2; way++) {
            Minigame_2 game = Robolectric.buildActivity(Minigame_2.class, intent).setup().get();
            if (way == 0)
                game.findViewById(R.id.home).performClick();
            else
                game.onBackPressed();
            Intent back = shadowOf(game).getNextStartedActivity();
            assertEquals(Topics_new.class.getName(), back.getComponent().getClassName());
            assertEquals("exam1", back.getStringExtra("envio"));
            assertTrue(game.isFinishing());
        }
    }

    // LevelQuestionFragment's delayed steps wait for resume as the other fragments' do: the
    // retry after a wrong pick and the next word after a right one.
    @Test
    public void listeningRetryAndNextWordWaitWhilePaused() {
        // The controller is kept so the test can pause and resume the activity.
        ActivityController<Minigames> controller = Robolectric.buildActivity(Minigames.class, startFromTopicPopup(R.id.listening)).setup();
        Minigames game = controller.get();
        View root = game.findViewById(R.id.fl_fragment_dinamico);
        ShadowSoundPool sounds = shadowOf(game.soundPool);
        idle(750);
        int word = heardWord(sounds);

        View wrong = option(root, LISTENING_OPTIONS, word, false);
        wrong.performClick();
        // While paused for 1000 ms, well past the 400 ms retry delay, the wrong option stays
        // disabled; only after resume does it turn back on.
        controller.pause();
        idle(1000);
        assertFalse(wrong.isEnabled());
        controller.resume();
        idle(0);
        assertTrue(wrong.isEnabled());

        option(root, LISTENING_OPTIONS, word, true).performClick();
        // While paused for 3 s after the right pick, no next question comes and the right option
        // stays disabled. After resume, a new word sounds within 750 ms and the options are
        // enabled again.
        controller.pause();
        sounds.clearPlayed();
        idle(3000);
        assertFalse(option(root, LISTENING_OPTIONS, word, true).isEnabled());
        controller.resume();
        idle(750);
        heardWord(sounds);
        assertTrue(root.findViewById(R.id.iv_opcion1).isEnabled());
    }
}
