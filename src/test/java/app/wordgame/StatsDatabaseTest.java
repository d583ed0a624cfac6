/*
 * Checks what StatsDatabase creates and what its upgrade steps add. A newly created database must
 * hold 36 topic rows with every star at zero, halloween among them, and three unearned trophy
 * rows. The upgrade test runs onUpgrade by hand on a bare version-1 table, so only the upgrade
 * steps' own inserts are counted.
 */
package app.wordgame;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsDatabaseTest {

    /**
     * Returns column 0 of the first row of a single-value query; try-with-resources closes the
     * cursor even when an assertion fails.
     */
    private static int count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void createsEveryTopicAtZeroAndTheTrophies() {
        SQLiteDatabase db = new StatsDatabase(RuntimeEnvironment.getApplication(), "db_LearnFrench", null, 2)
                .getWritableDatabase();
        assertEquals(36, count(db, "SELECT COUNT(*) FROM Statistics WHERE star1=0 AND star2=0 AND star3=0"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM Statistics WHERE topic=?", "halloween"));
        assertEquals(3, count(db, "SELECT COUNT(*) FROM Trophy WHERE complete=0 AND trophy IN ('bronze','silver','gold')"));
        db.close();
    }

    @Test
    public void upgradeFromVersionOneAddsHalloween() {
        // A null path gives an in-memory database, so onCreate never runs and the table below is
        // the only schema.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Statistics (topic TEXT PRIMARY KEY, star1 INTEGER, star2 INTEGER, star3 INTEGER)");
        new StatsDatabase(RuntimeEnvironment.getApplication(), null, null, 2).onUpgrade(db, 1, 2);
        assertEquals(1, count(db, "SELECT COUNT(*) FROM Statistics WHERE topic=?", "halloween"));
        new StatsDatabase(RuntimeEnvironment.getApplication(), null, null, 3).onUpgrade(db, 2, 3);
        // Still exactly one row after the 2 to 3 step: that step adds no topic rows and does not
        // insert halloween a second time.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM Statistics"));
        db.close();
    }
}
