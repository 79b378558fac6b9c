/*
 * Opens the app's SQLite database history.db at schema version 1 and, the first time it is opened,
 * creates the single history table. The HistoryManager methods that touch that table each build a
 * new helper from it.
 */
package app.ixnovan.utsushite.copy.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ixnovan.utsushite.copy.log.Logger;

public class HistoryDbHelper extends SQLiteOpenHelper {
    private static final String TAG = HistoryDbHelper.class.getSimpleName();

    /**
     * コンストラクタ
     */
    public HistoryDbHelper(Context context) {
        super(context, "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.info(TAG, "onCreate is called.");
        try {
            db.beginTransaction();
            // date holds epoch milliseconds, which HistoryManager sorts and trims by; thumbnail
            // holds JPEG bytes; picture_orientation holds a clockwise angle.
            db.execSQL("create table history (" +
                        "_id integer primary key autoincrement not null," +
                        "text text not null," +
                        "thumbnail blob," +
                        "picture blob," +
                        "date integer not null," +
                        "picture_orientation integer not null" +
                        ")");
            db.setTransactionSuccessful();
            Logger.info(TAG, "create db success.");
        } catch (Exception e) {
            // On failure setTransactionSuccessful is skipped, so endTransaction in finally rolls
            // the create back; the exception is only logged, not rethrown.
            Logger.error(TAG, "create db failed.", e);
        } finally {
            db.endTransaction();
            Logger.info(TAG, "onCreate is end.");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
