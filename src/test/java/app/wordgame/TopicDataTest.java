/*
 * Cross-checks TopicData's static tables against the Statistics rows and the app's resources.
 * topicCounts walks the five grid designs, in which a names array and a numbers array are indexed
 * alike, and it builds the word count of each topic. The first test then requires a string, an
 * "_art" string, a drawable and a raw sound for each word index. The second test checks the three
 * trophy pools' word limits and their sizes against the 15, 25 and 50 questions asked.
 */
package app.wordgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules of the topic data that the topic grid, the exams and the trophy exams rest on. */
@RunWith(RobolectricTestRunner.class)
public class TopicDataTest {

    /**
     * Cells that are drawn as blanks, level headers, trophies or links rather than as topics; they
     * must carry "0" as their number and need no Statistics row.
     */
    private static final List<String> DRAWN_CELLS = Arrays.asList("vacio1", "vacio2", "vacio3", "level1", "level2",
            "level3", "bronze", "silver", "gold", "bronze_diamond", "silver_diamond", "gold_diamond", "newapplink",
            "verbtenses");

    private final Context context = RuntimeEnvironment.getApplication();

    /** Word count of every topic, from every grid; a topic must have the same count everywhere. */
    private Map<String, String> topicCounts() {
        String[][][] names = {TopicData.defaultTopicNames, TopicData.design11TopicNames, TopicData.design12TopicNames,
                TopicData.design13TopicNames, TopicData.design14TopicNames};
        String[][][] numbers = {TopicData.defaultTopicNumbers, TopicData.design11TopicNumbers,
                TopicData.design12TopicNumbers, TopicData.design13TopicNumbers, TopicData.design14TopicNumbers};
        // Opening the helper creates the database and its seeded rows if they are not there yet.
        SQLiteDatabase db = new StatsDatabase(context, "db_LearnFrench", null, 2).getReadableDatabase();
        Map<String, String> counts = new HashMap<>();
        for (int d = 0; d < names.length; d++) {
            // Names and numbers of one design must match row for row, and each row has exactly
            // three columns.
            assertEquals(names[d].length, numbers[d].length);
            int topics = 0;
            for (int row = 0; row < names[d].length; row++) {
                assertEquals(3, names[d][row].length);
                for (int col = 0; col < 3; col++) {
                    String cell = names[d][row][col];
                    String number = numbers[d][row][col];
                    if (DRAWN_CELLS.contains(cell)) {
                        assertEquals(cell, "0", number);
                        continue;
                    }
                    topics++;
                    try (Cursor c = db.rawQuery("SELECT star1 FROM Statistics WHERE topic=?", new String[]{cell})) {
                        assertTrue("no Statistics row for " + cell, c.moveToFirst());
                    }
                    assertNotEquals(cell, "0", number);
                    // getOrDefault returns the cell's own number the first time a topic is seen,
                    // so only later sightings are compared; if a topic were "12" in one grid and
                    // "11" in another, the second sighting fails.
                    assertEquals(cell, counts.getOrDefault(cell, number), number);
                    counts.put(cell, number);
                }
            }
            assertEquals("each grid shows every topic once", 36, topics);
        }
        db.close();
        assertEquals(36, counts.size());
        return counts;
    }

    private int id(String name, String type) {
        // getIdentifier returns 0 when no resource has this name, which the callers assert
        // against.
        return context.getResources().getIdentifier("@" + type + "/" + name, type, context.getPackageName());
    }

    @Test
    public void everyTopicCellHasItsRowAndEveryWordItsStringPictureAndSound() {
        for (Map.Entry<String, String> topic : topicCounts().entrySet()) {
            // The bound is inclusive, so a topic with count 12 needs 13 entries, from name0
            // through name12.
            for (int i = 0; i <= Integer.parseInt(topic.getValue()); i++) {
                String name = topic.getKey() + i;
                assertNotEquals(name, 0, id(name, "string"));
                assertNotEquals(name, 0, id(name + "_art", "string"));
                assertNotEquals(name, 0, id(name, "drawable"));
                assertNotEquals(name, 0, id(name, "raw"));
            }
        }
    }

    /** Exam_trophy asks 4 sets per pool topic and drops words over 10 characters or with two spaces. */
    @Test
    public void eachTrophyPoolYieldsMoreSetsThanItsExamAsks() {
        Resources res = context.getResources();
        // The three pools run parallel to their counts and to the question counts below.
        String[][] words = {TopicData.firstWords, TopicData.secondWords, TopicData.thirdWords};
        String[][] counts = {TopicData.firstCounts, TopicData.secondCounts, TopicData.thirdCounts};
        int[] questions = {15, 25, 50};
        for (int pool = 0; pool < 3; pool++) {
            assertEquals(words[pool].length, counts[pool].length);
            for (int t = 0; t < words[pool].length; t++) {
                int count = Integer.parseInt(counts[pool][t]);
                // At least 4 words, because the trophy exam asks 4 sets from each pool topic.
                assertTrue(words[pool][t], count >= 4);
                for (int i = 1; i <= count; i++) {
                    String word = res.getString(id(words[pool][t] + i, "string"));
                    // indexOf equals lastIndexOf only when the word has no space (both are -1) or
                    // one space; a word with two spaces fails, as does any word over 10
                    // characters.
                    assertTrue(word, word.length() <= 10 && word.indexOf(' ') == word.lastIndexOf(' '));
                }
            }
            // A pool of 4 topics gives 16 sets, which is more than the 15 questions that the first
            // pool's exam asks.
            assertTrue(4 * words[pool].length > questions[pool]);
        }
    }
}
