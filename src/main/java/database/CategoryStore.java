package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import entity.CategoryEntity;

/** The category names. Callers reverse the list, so it comes newest first. */
public class CategoryStore {
    private static CategoryStore instance;
    private final RecorderDatabase db;

    private CategoryStore(RecorderDatabase db) {
        this.db = db;
    }

    public static synchronized CategoryStore getInstance(Context context) {
        RecorderDatabase db = RecorderDatabase.getInstance(context);
        if (instance == null || instance.db != db) {
            instance = new CategoryStore(db);
        }
        return instance;
    }

    public List<CategoryEntity> getAll() {
        List<CategoryEntity> list = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT id, name FROM category ORDER BY id DESC", null)) {
            while (c.moveToNext()) {
                CategoryEntity e = new CategoryEntity();
                e.setId(c.getInt(0));
                e.setName(c.getString(1));
                list.add(e);
            }
        }
        return list;
    }

    public List<CategoryEntity> getAllCategories() {
        return getAll();
    }

    public void insert(CategoryEntity e) {
        e.setId((int) db.getWritableDatabase().insert("category", null, values(e)));
    }

    public void update(int id, CategoryEntity e) {
        db.getWritableDatabase().update("category", values(e), "id = ?", new String[]{String.valueOf(id)});
    }

    public void delete(int id) {
        db.getWritableDatabase().delete("category", "id = ?", new String[]{String.valueOf(id)});
    }

    private static ContentValues values(CategoryEntity e) {
        ContentValues v = new ContentValues();
        v.put("name", e.getName());
        return v;
    }
}
