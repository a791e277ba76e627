package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one SQLite database behind RecordStore, CategoryStore and CategoryFileStore. A file is
 * linked to its category by the category name.
 */
class RecorderDatabase extends SQLiteOpenHelper {
    private static RecorderDatabase instance;
    private final Context context;

    private RecorderDatabase(Context context) {
        super(context, "sound_recorder.db", null, 1);
        this.context = context;
    }

    static synchronized RecorderDatabase getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new RecorderDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE record (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, mark_data TEXT, storage_volume TEXT)");
        db.execSQL("CREATE TABLE category (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)");
        db.execSQL("CREATE TABLE category_file (id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT NOT NULL, path TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
