package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import entity.RecordEntity;

/** One row per recording file: its path, its marks and its cached waveform. */
public class RecordStore {
    private static RecordStore instance;
    private final RecorderDatabase db;

    private RecordStore(RecorderDatabase db) {
        this.db = db;
    }

    public static synchronized RecordStore getInstance(Context context) {
        RecorderDatabase db = RecorderDatabase.getInstance(context);
        if (instance == null || instance.db != db) {
            instance = new RecordStore(db);
        }
        return instance;
    }

    public List<RecordEntity> getAll() {
        List<RecordEntity> list = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT id, path, mark_data, storage_volume FROM record ORDER BY id", null)) {
            while (c.moveToNext()) {
                RecordEntity e = new RecordEntity();
                e.setId(c.getInt(0));
                e.setPath(c.getString(1));
                e.setMarkData(c.getString(2));
                e.setStorageVolume(c.getString(3));
                list.add(e);
            }
        }
        return list;
    }

    /** A new row replaces any older row of the same path, so a lookup by path finds this one. */
    public synchronized void insert(RecordEntity e) {
        db.getWritableDatabase().delete("record", "path = ?", new String[]{e.getPath()});
        e.setId((int) db.getWritableDatabase().insert("record", null, values(e)));
    }

    public void save(RecordEntity e) {
        insert(e);
    }

    public void update(int id, RecordEntity e) {
        db.getWritableDatabase().update("record", values(e), "id = ?", new String[]{String.valueOf(id)});
    }

    public void delete(int id) {
        db.getWritableDatabase().delete("record", "id = ?", new String[]{String.valueOf(id)});
    }

    private static ContentValues values(RecordEntity e) {
        ContentValues v = new ContentValues();
        v.put("path", e.getPath());
        v.put("mark_data", e.getMarkData());
        v.put("storage_volume", e.getStorageVolume());
        return v;
    }
}
