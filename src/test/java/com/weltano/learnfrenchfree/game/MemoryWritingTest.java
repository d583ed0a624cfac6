/*
 * Robolectric tests that open Minigames from the topic popup of Topics_new for the "month" topic
 * and play the memory game ("4") and the writing game ("5"). Views are found by names built from
 * indexes (iv0–iv11, tv0–tv11, button_letra_1–10, button_elegido_N), and backgrounds and pictures
 * are compared by the resource id they were created from. Sounds are checked through the shadow of
 * the game's SoundPool, progress through the tvExp label, and rewards and completion checks
 * through prefs. Time moves only through LearnTest.idle, and the delays passed to it follow the
 * game's own timings. The controller field keeps the last opened game so a test can destroy it
 * mid-round.
 */
package com.weltano.learnfrenchfree.game;

import static com.weltano.learnfrenchfree.game.LearnTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * The memory game (Minigames "4", MatchingGameFragment) and the writing game (Minigames "5", WordPhotoFragment
 * with TileBoard and TileGrid), each started from Topics_new's topic popup for the topic "month" (12 words).
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryWritingTest {

    /**
     * The application context, used to resolve resources by name and to open the preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    /**
     * The last Minigames opened by open; the leaving test destroys it through this controller.
     */
    private ActivityController<Minigames> controller;

    private static int res(Drawable drawable) {
        // The resource id a drawable was inflated from, which lets tests compare backgrounds and
        // pictures with R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private int id(String name, String kind) {
        // Turns a name and kind, such as "iv3" with "id" or "month5" with "raw", into a resource
        // id, or 0 if none exists.
        return app.getResources().getIdentifier(name, kind, app.getPackageName());
    }

    private static PopupWindow latestPopup() {
        // The popup most recently shown in the app, used for both the topic popup and the
        // end-of-round popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Topics_new from Main, tap the "month" cell, tap the popup's game button, build Minigames with that intent. */
    private Minigames open(int button, String minigame) {
        // Starts Topics_new directly with envio "main" instead of going through Main.
        Intent toTopics = new Intent(app, Topics_new.class).putExtra("envio", "main");
        Topics_new topics = Robolectric.buildActivity(Topics_new.class, toTopics).setup().get();
        idle(0);
        GridView grid = topics.findViewById(R.id.gridview);
        // The cell at this position is the "month" topic, which the intent checks below confirm.
        grid.getChildAt(2).findViewById(R.id.llnieto3).performClick();
        latestPopup().getContentView().findViewById(button).performClick();
        Intent intent = shadowOf(topics).getNextStartedActivity();
        assertEquals(Minigames.class.getName(), intent.getComponent().getClassName());
        assertEquals("month", intent.getStringExtra("type"));
        // The word count arrives as the string "12", not as an int.
        assertEquals("12", intent.getStringExtra("num"));
        assertEquals(minigame, intent.getStringExtra("minigame"));
        controller = Robolectric.buildActivity(Minigames.class, intent).setup();
        idle(0);
        return controller.get();
    }

    private static String text(Minigames game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private static ShadowSoundPool sounds(Minigames game) {
        return shadowOf(game.soundPool);
    }

    // ---- memory ----

    private List<ImageView> pictures(Minigames game) {
        List<ImageView> list = new ArrayList<>();
        // Only visible, clickable pictures count; matched pairs stop being clickable, so the list
        // shrinks as pairs are made.
        for (int i = 0; i < 12; i++) {
            ImageView v = game.findViewById(id("iv" + i, "id"));
            if (v.getVisibility() == View.VISIBLE && v.isClickable()) list.add(v);
        }
        return list;
    }

    private TextView word(Minigames game, Object tag, boolean same) {
        for (int i = 0; i < 12; i++) {
            TextView v = game.findViewById(id("tv" + i, "id"));
            // With same true this finds the word sharing the picture's tag, which is its match;
            // with false it finds any other word. It returns null when none is left.
            if (v.getVisibility() == View.VISIBLE && v.isClickable() && tag.equals(v.getTag()) == same) return v;
        }
        return null;
    }

    /** Taps a picture and its word, then waits until the faded pair leaves the grid in play. */
    private void pairUp(Minigames game) {
        ImageView picture = pictures(game).get(0);
        picture.performClick();
        word(game, picture.getTag(), true).performClick();
        // The 1500 ms covers the 500 ms before the word's sound and the 1000 ms before the pair
        // fades.
        idle(1500);
    }

    @Test
    public void memoryPicturePairsWithItsWordGreenThenFadedAndAWrongPairShakesRed() {
        Minigames game = open(R.id.memory, "4");
        assertEquals("0/12", text(game, R.id.tvExp));
        // Twelve words are split into two deals, and six pictures face six words in each.
        assertEquals(6, pictures(game).size());

        ImageView picture = pictures(game).get(0);
        int n = (Integer) picture.getTag();
        TextView wrong = word(game, n, false);
        TextView right = word(game, n, true);
        assertEquals(id("month" + n, "drawable"), res(picture.getDrawable()));
        assertTrue(right.getText().toString().endsWith(app.getString(id("month" + n, "string"))));

        picture.performClick();
        wrong.performClick();
        // A wrong pair turns both views red, shakes them and plays no_no; 500 ms later the picture
        // is grey and the word orange again.
        assertEquals(R.drawable.shape_red_incorrect, res(picture.getBackground()));
        assertEquals(R.drawable.shape_red_incorrect, res(wrong.getBackground()));
        assertNotNull(picture.getAnimation());
        assertNotNull(wrong.getAnimation());
        assertTrue(sounds(game).wasResourcePlayed(R.raw.no_no));
        idle(500);
        assertEquals(R.drawable.shape_square_grey, res(picture.getBackground()));
        assertEquals(R.drawable.shape_square_orange, res(wrong.getBackground()));
        // A wrong pair adds no progress.
        assertEquals("0/12", text(game, R.id.tvExp));

        picture.performClick();
        right.performClick();
        assertEquals(R.drawable.shape_green_correct, res(picture.getBackground()));
        assertEquals(R.drawable.shape_green_correct, res(right.getBackground()));
        assertTrue(sounds(game).wasResourcePlayed(R.raw.sound_coin));
        assertEquals("1/12", text(game, R.id.tvExp));
        // A right pair adds 1 to both the label and the progress bar.
        assertEquals(1, ((ProgressBar) game.findViewById(R.id.pBExp)).getProgress());
        idle(500);
        assertTrue(sounds(game).wasResourcePlayed(id("month" + n, "raw")));
        idle(1000);
        // The delta of 0 requires exactly 0.2, the faded alpha of a matched pair.
        assertEquals(0.2f, picture.getAlpha(), 0f);
        assertEquals(0.2f, right.getAlpha(), 0f);
        assertFalse(picture.isClickable() || right.isClickable());
        assertEquals(5, pictures(game).size());
    }

    @Test
    public void memoryRoundDealsTheGridTwiceThenPaysTenCoinsSetsTheCheckAndOffersTheNextScreens() {
        Minigames game = open(R.id.memory, "4");
        Set<Object> dealt = new HashSet<>();
        for (ImageView v : pictures(game)) dealt.add(v.getTag());
        // Six pairs clear the first deal; the second one appears 500 ms later.
        for (int i = 0; i < 6; i++) pairUp(game);
        assertEquals("6/12", text(game, R.id.tvExp));
        idle(500);
        List<ImageView> second = pictures(game);
        assertEquals(6, second.size());
        for (ImageView v : second) {
            // add returns false for a tag already seen, so the second deal must hold six new
            // words, twelve in all.
            assertTrue(dealt.add(v.getTag()));
            assertEquals(1f, v.getAlpha(), 0f);
        }
        assertEquals(12, dealt.size());
        for (int i = 0; i < 6; i++) pairUp(game);
        assertEquals("12/12", text(game, R.id.tvExp));

        ImageView counter = game.findViewById(R.id.trophy);
        // The trophy image counts down while the coin label counts up. At 500 ms it shows 9 and
        // "1", and at 2000 ms it shows 0 and "10".
        assertEquals(R.drawable.coins_num10, res(counter.getDrawable()));
        idle(500);
        // The 10 coins are stored within the first 500 ms, before the count-up ends.
        assertEquals(10, prefs.getInt("num_monedas", 0));
        assertEquals(R.drawable.coins_num9, res(counter.getDrawable()));
        assertEquals("1", text(game, R.id.tv_num_monedas));
        idle(1500);
        assertEquals(R.drawable.coins_num0, res(counter.getDrawable()));
        assertEquals("10", text(game, R.id.tv_num_monedas));
        // The check key is the topic plus "memory_check", and it is set 500 ms after the count-up
        // ends.
        assertEquals(0, prefs.getInt("monthmemory_check", 0));
        idle(500);
        assertEquals(1, prefs.getInt("monthmemory_check", 0));
        idle(500);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        ImageView memory = popup.getContentView().findViewById(R.id.memory);
        idle(1000);
        // The memory icon in the end popup takes its checked picture one second after the popup
        // shows.
        assertEquals(R.drawable.popup_minigames_new2_memory_check, res(memory.getDrawable()));
        assertTrue(sounds(game).wasResourcePlayed(R.raw.star_sound));

        // Picking writing in the end popup starts the writing game for the same topic and finishes
        // this game.
        popup.getContentView().findViewById(R.id.writing).performClick();
        idle(0);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(Minigames.class.getName(), next.getComponent().getClassName());
        assertEquals("5", next.getStringExtra("minigame"));
        assertEquals("month", next.getStringExtra("type"));
        assertEquals("12", next.getStringExtra("num"));
        assertTrue(game.isFinishing());
    }

    @Test
    public void memoryOfSixPairsEndsAfterOneDealKeepsTheCoinCapAndItsPopupClosesToTopics() {
        // num_preguntas 1 shortens the round, to 6 words for memory and 8 for writing, and the
        // balance starts 10 below 100000.
        prefs.edit().putInt("num_preguntas", 1).putInt("num_monedas", 99990).commit();
        Minigames game = open(R.id.memory, "4");
        assertEquals("0/6", text(game, R.id.tvExp));
        for (int i = 0; i < 6; i++) pairUp(game);
        idle(3000);
        assertTrue(pictures(game).isEmpty());
        // The stored balance stays 99990 even though the counter label still reaches "100000".
        assertEquals(99990, prefs.getInt("num_monedas", 0));
        assertEquals("100000", text(game, R.id.tv_num_monedas));
        assertEquals(1, prefs.getInt("monthmemory_check", 0));

        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        // The interstitial fails to show; the popup still closes to topics.
        InterstitialAd.failNextShow = true;
        popup.getContentView().findViewById(R.id.close).performClick();
        idle(0);
        // The flag is expected to be cleared once the show is attempted.
        assertFalse(InterstitialAd.failNextShow);
        Intent toTopics = shadowOf(game).getNextStartedActivity();
        assertEquals(Topics_new.class.getName(), toTopics.getComponent().getClassName());
        // Closing goes to Topics_new with envio "exam1", the same target as the home button.
        assertEquals("exam1", toTopics.getStringExtra("envio"));
        assertTrue(game.isFinishing());
    }

    // Leaving within half a second of a wrong pair, or of clearing the first deal, is no crash.
    @Test
    public void leavingWhileAWrongPairTurnsBackOrTheSecondDealIsDueDoesNotCrash() {
        Minigames game = open(R.id.memory, "4");
        ImageView picture = pictures(game).get(0);
        picture.performClick();
        // A wrong pair starts the 500 ms turn-back, and the game is destroyed inside that window;
        // the idle then runs whatever is still due.
        word(game, picture.getTag(), false).performClick();
        game.findViewById(R.id.home).performClick();
        controller.pause().stop().destroy();
        idle(500);

        game = open(R.id.memory, "4");
        // Clearing the first deal queues the second deal 500 ms ahead, and leaving now tests that
        // pending deal.
        for (int i = 0; i < 6; i++) pairUp(game);
        game.findViewById(R.id.home).performClick();
        controller.pause().stop().destroy();
        idle(500);
        assertTrue(game.isFinishing());
    }

    // ---- writing ----

    private Button slot(Minigames game, int i) {
        // Answer slots are numbered from 1, and only as many are visible as the asked word has
        // letters.
        return game.findViewById(id("button_elegido_" + i, "id"));
    }

    private Button letter(Minigames game, int i) {
        // Letter tiles run from 1 to 10 and show upper-case letters.
        return game.findViewById(id("button_letra_" + i, "id"));
    }

    /** The resource name of the shown picture, e.g. "month3": the name of the asked word and of its sound. */
    private String askedName(Minigames game) {
        ImageView photo = game.findViewById(R.id.viewFotoRecibida);
        // The picture's entry name, such as "month3", also names the asked word's string and its
        // sound.
        return app.getResources().getResourceEntryName(res(photo.getDrawable()));
    }

    /** The word whose picture is shown, as stored in the strings. */
    private String askedWord(Minigames game) {
        return app.getString(id(askedName(game), "string"));
    }

    /** Taps, for each letter, a letter tile that shows it. */
    private void spell(Minigames game, String letters) {
        // Each letter must be shown on at least one tile; the first tile showing it is tapped,
        // which moves its letter into the next slot.
        for (char c : letters.toUpperCase().toCharArray()) {
            Button tile = null;
            for (int i = 1; i <= 10 && tile == null; i++) {
                if (letter(game, i).getText().toString().equals(String.valueOf(c))) tile = letter(game, i);
            }
            tile.performClick();
        }
    }

    private int tilesShowing(Minigames game, String letter) {
        int count = 0;
        // Counts the tiles showing a letter, to prove that a letter taken out of a slot returns to
        // the tiles.
        for (int i = 1; i <= 10; i++) if (letter(game, i).getText().toString().equals(letter)) count++;
        return count;
    }

    private String slots(Minigames game, int count) {
        StringBuilder answer = new StringBuilder();
        // Joins the texts of the first count slots, the word spelled so far.
        for (int i = 1; i <= count; i++) answer.append(slot(game, i).getText());
        return answer.toString();
    }

    @Test
    public void writingTilesSpellThePicturedWordSlotsGiveLettersBackAWrongWordIsRedAndCorrectedAndTheHintIsFree() {
        Minigames game = open(R.id.writing, "5");
        assertEquals("0/10", text(game, R.id.tvExp));
        String word = askedWord(game);
        int n = word.length();
        assertEquals(View.VISIBLE, slot(game, n).getVisibility());
        // The slot count matches the word length, so slot n is visible and slot n+1 is gone.
        assertEquals(View.GONE, slot(game, n + 1).getVisibility());
        idle(750);
        // The asked word's sound plays within 750 ms of opening.
        assertTrue(sounds(game).wasResourcePlayed(id(askedName(game), "raw")));

        game.findViewById(R.id.icon_help_minigame).performClick();
        game.findViewById(R.id.icon_help_minigame).performClick();
        // Two hint taps reveal the first two letters, each followed by a space, and cost no coins.
        assertEquals(word.charAt(0) + " " + word.charAt(1) + " ", text(game, R.id.tv_option_correct));
        assertEquals(0, prefs.getInt("num_monedas", 0));

        // Moving the first letter to the end spells a wrong word, so "abc" becomes "bca".
        String rotated = word.substring(1) + word.charAt(0);
        spell(game, rotated);
        assertEquals(rotated.toUpperCase(), slots(game, n));
        // A full wrong answer turns the slots red and locks them; after 500 ms they are grey and
        // clickable again.
        assertEquals(R.drawable.shape_red_incorrect_minigame5, res(slot(game, 1).getBackground()));
        assertFalse(slot(game, 1).isClickable());
        assertTrue(sounds(game).wasResourcePlayed(R.raw.no_no));
        assertEquals("0/10", text(game, R.id.tvExp));
        idle(500);
        assertEquals(R.drawable.shape_square_grey_small, res(slot(game, 1).getBackground()));
        assertTrue(slot(game, 1).isClickable());

        String first = slot(game, 1).getText().toString();
        int tilesShowingIt = tilesShowing(game, first);
        slot(game, 1).performClick();
        assertEquals("", slot(game, 1).getText().toString());
        // Tapping a filled slot empties it and puts its letter back on one more tile.
        assertEquals(tilesShowingIt + 1, tilesShowing(game, first));
        // The remaining slots are emptied before the correct word is spelled from the first slot.
        for (int i = 2; i <= n; i++) slot(game, i).performClick();
        spell(game, word);
        assertEquals(word.toUpperCase(), slots(game, n));
        assertEquals(R.drawable.shape_green_correct_minigame5, res(slot(game, 1).getBackground()));
        assertTrue(sounds(game).wasResourcePlayed(R.raw.sound_coin));
        assertEquals("1/10", text(game, R.id.tvExp));
    }

    @Test
    public void writingRoundOfEightWordsPaysTenCoinsSetsTheCheckAndOffersTheNextScreens() {
        prefs.edit().putInt("num_preguntas", 1).commit();
        Minigames game = open(R.id.writing, "5");
        // With num_preguntas 1 the writing round asks 8 words.
        assertEquals("0/8", text(game, R.id.tvExp));
        Set<String> asked = new HashSet<>();
        for (int i = 1; i <= 8; i++) {
            String word = askedWord(game);
            // add returns false for a repeat, so each of the eight asked words must be new.
            assertTrue(asked.add(word));
            spell(game, word);
            assertEquals(i + "/8", text(game, R.id.tvExp));
            // Waits 2 s after each correct word, until the next picture is in place.
            idle(2000);
        }
        idle(500);
        // The 10 coins are stored 500 ms after the last word; the label reaches "10" 2 s later.
        assertEquals(10, prefs.getInt("num_monedas", 0));
        idle(2000);
        assertEquals("10", text(game, R.id.tv_num_monedas));
        assertEquals(1, prefs.getInt("monthwriting_check", 0));
        idle(500);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        idle(1000);
        ImageView writing = popup.getContentView().findViewById(R.id.writing);
        assertEquals(R.drawable.popup_minigames_new2_writing_check, res(writing.getDrawable()));

        // Picking memory in the end popup starts the memory game and finishes this one.
        popup.getContentView().findViewById(R.id.memory).performClick();
        idle(0);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(Minigames.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("minigame"));
        assertTrue(game.isFinishing());
    }

    // ---- leaving ----

    @Test
    public void homeAndBackReturnToTopicsOnce() {
        Minigames memory = open(R.id.memory, "4");
        memory.findViewById(R.id.home).performClick();
        Intent toTopics = shadowOf(memory).getNextStartedActivity();
        assertEquals(Topics_new.class.getName(), toTopics.getComponent().getClassName());
        assertEquals("exam1", toTopics.getStringExtra("envio"));
        assertTrue(memory.isFinishing());
        // getNextStartedActivity consumes each intent, so null here shows a back press after home
        // starts no second Topics_new.
        memory.onBackPressed();
        assertNull(shadowOf(memory).getNextStartedActivity());

        Minigames writing = open(R.id.writing, "5");
        // In the writing game, back does what home does: Topics_new with envio "exam1" starts and
        // the game finishes.
        writing.onBackPressed();
        toTopics = shadowOf(writing).getNextStartedActivity();
        assertEquals(Topics_new.class.getName(), toTopics.getComponent().getClassName());
        assertEquals("exam1", toTopics.getStringExtra("envio"));
        assertTrue(writing.isFinishing());
    }
}
