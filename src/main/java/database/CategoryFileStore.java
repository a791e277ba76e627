/*
 * Keeps category_file rows (id, category, path) in the RecorderDatabase through plain SQLite
 * calls, behind one static instance. getInstance rebuilds that instance whenever RecorderDatabase
 * returns a different database object, so the store never keeps an old one.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import entity.CategoryFileEntry;

/** Which file is filed under which category name. */
public class CategoryFileStore {
    private static CategoryFileStore instance;
    private final RecorderDatabase db;

    private CategoryFileStore(RecorderDatabase db) {
        this.db = db;
    }

    public static synchronized CategoryFileStore getInstance(Context context) {
        RecorderDatabase db = RecorderDatabase.getInstance(context);
        if (instance == null || instance.db != db) {
            instance = new CategoryFileStore(db);
        }
        return instance;
    }

    public List<CategoryFileEntry> getAll() {
        List<CategoryFileEntry> list = new ArrayList<>();
        // Rows come back in id order; an empty table gives an empty list.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT id, category, path FROM category_file ORDER BY id", null)) {
            while (c.moveToNext()) {
                CategoryFileEntry e = new CategoryFileEntry();
                e.setId(c.getInt(0));
                e.setCategory(c.getString(1));
                e.setPath(c.getString(2));
                list.add(e);
            }
        }
        return list;
    }

    public List<CategoryFileEntry> getEntries() {
        return getAll();
    }

    public void insert(CategoryFileEntry e) {
        // The new row id is written back into the entry. SQLiteDatabase.insert returns -1 on
        // failure, and that then becomes the id.
        e.setId((int) db.getWritableDatabase().insert("category_file", null, values(e)));
    }

    public void update(int id, CategoryFileEntry e) {
        // Matches by the id argument, not the entry's own id. values holds no id, so the key never
        // changes.
        db.getWritableDatabase().update("category_file", values(e), "id = ?", new String[]{String.valueOf(id)});
    }

    public void delete(int id) {
        db.getWritableDatabase().delete("category_file", "id = ?", new String[]{String.valueOf(id)});
    }

    public void remove(int id) {
        delete(id);
    }

    private static ContentValues values(CategoryFileEntry e) {
        ContentValues v = new ContentValues();
        v.put("category", e.getCategory());
        v.put("path", e.getPath());
        return v;
    }
}
