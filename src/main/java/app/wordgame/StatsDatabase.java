/*
 * Creates and seeds the SQLite store for per-topic star counts and trophy completion flags. On
 * first creation, onCreate builds a Statistics table with one row per topic and all three star
 * columns at zero, plus a Trophy table with bronze, silver and gold rows at 0, all inside one
 * transaction. onUpgrade adds only the topic row that version 1 databases lack. The shared
 * insertHalloweenRow helper gives fresh and upgraded databases the same row.
 */
package app.wordgame;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatsDatabase extends SQLiteOpenHelper {


    /**
     * topic is the primary key, so inserting a topic that already exists fails with a constraint
     * error instead of adding a second row.
     */
    String createStatisticsSql = "CREATE TABLE Statistics (topic TEXT PRIMARY KEY "+
            ", star1 INTEGER "+
            ", star2 INTEGER "+
            ", star3 INTEGER)";

    /**
     * complete is an INTEGER flag; every trophy row is seeded with 0.
     */
    String createTrophySql = "CREATE TABLE Trophy (trophy TEXT PRIMARY KEY "+
            ", complete INTEGER )";


    /**
     * SQLiteOpenHelper compares the version given here with the one stored in the database file to
     * decide whether onCreate or onUpgrade runs.
     */
    public StatsDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Because topic is the primary key, running this twice on the same database throws instead of
     * adding a duplicate.
     */
    private void insertHalloweenRow(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('halloween',0,0,0)");
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // If any statement throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls everything back, so no half-seeded tables remain.
        sqLiteDatabase.beginTransaction();
        try{
            sqLiteDatabase.execSQL(createStatisticsSql);
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('letter_',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('numero',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('daysweek',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('month',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('color',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('shape',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('food',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('fruit',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('vegetable',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('drink',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('pet',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('wildanimal',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('seanimals',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('farmanimal',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('insect',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('bedroom',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('kitchen',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('livingroom',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('bathroom',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('sport',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('body',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('school',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('clothes',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('city',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('tech',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('appliance',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('tran',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('holidays',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('nature',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('weather',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('navidad',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('opposite',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('space',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('actionverb',0,0,0)");
            sqLiteDatabase.execSQL("INSERT INTO Statistics VALUES('musical_instrument',0,0,0)");

            // After the 35 literal inserts above, this makes 36 topic rows in a new database.
            insertHalloweenRow(sqLiteDatabase);
            sqLiteDatabase.execSQL(createTrophySql); // create table for trophy

            sqLiteDatabase.execSQL("INSERT INTO Trophy VALUES('bronze',0)");
            sqLiteDatabase.execSQL("INSERT INTO Trophy VALUES('silver',0)");
            sqLiteDatabase.execSQL("INSERT INTO Trophy VALUES('gold',0)");


            // Only reached when every statement above succeeded; it marks the work so
            // endTransaction commits it.
            sqLiteDatabase.setTransactionSuccessful();
        }finally {
            sqLiteDatabase.endTransaction();
        }

    }

    /**
     * Any old version other than 1 adds nothing, and a database created fresh already has the row
     * from onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // the halloween topic was added after the first database version
        if(oldVersion == 1){
            insertHalloweenRow(sqLiteDatabase);
        }
    }


}
