/*
 * Backs MediaStore with one in-memory SQLite table in tests, so inserts, queries, updates and
 * deletes act on real rows. Every uri maps to the same table, and count lets a test check how many
 * rows carry a given display name. db is only set in onCreate, so the provider must be created
 * before any call.
 */
package tools.audio.sound.voice.recorder.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

/** The device's media store for tests: rows live in a table, so a delete removes what its selection matches, and each new row takes bytes. */
public class MediaStoreTable extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        // A null path gives an in-memory database, which lives only as long as this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, relative_path TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
        return true;
    }
    /**
     * The uri is ignored; projection, selection, arguments and order go straight to SQLite, with
     * no grouping.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return db.query("files", p, s, a, null, null, o); }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insert("files", null, values));
        // Registers a byte sink for the new row's uri, so the caller can open an output stream on
        // it and write the file; this class never reads those bytes back.
        shadowOf(getContext().getContentResolver()).registerOutputStream(row, new ByteArrayOutputStream());
        return row;
    }
    /**
     * Deletes whatever the selection matches, whatever the uri; a null selection empties the
     * table.
     */
    @Override public int delete(Uri uri, String s, String[] a) { return db.delete("files", s, a); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return db.update("files", v, s, a); }

    /** The rows named displayName. */
    public int count(String displayName) {
        // Exact match on _display_name; the tests use it to check that repeating an export leaves
        // one row.
        try (Cursor rows = db.query("files", null, "_display_name=?", new String[]{displayName}, null, null, null)) {
            return rows.getCount();
        }
    }
}
