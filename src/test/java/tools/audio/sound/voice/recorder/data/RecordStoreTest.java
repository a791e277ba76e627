/*
 * Checks that RecordStore.save keys rows by file path, so a second save under /r/a.amr replaces
 * that row instead of adding one. Three saves give two rows. The replaced path is listed after
 * /r/b.amr and carries the third save's marks.
 */
package tools.audio.sound.voice.recorder.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import database.RecordStore;
import entity.RecordEntity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordStoreTest {
    /** A recording saved again under an old path replaces the old row, so the path finds the new marks. */
    @Test
    public void savingUnderAnOldPathReplacesItsRow() {
        RecordStore store = RecordStore.getInstance(RuntimeEnvironment.getApplication());
        store.save(record("/r/a.amr", "mark_1,1500;"));
        store.save(record("/r/b.amr", "mark_1,300;"));
        // Same path as the first save with new marks; after this save the store must hold two
        // rows, not three.
        store.save(record("/r/a.amr", "mark_1,4200;"));

        List<RecordEntity> rows = store.getAll();
        assertEquals(2, rows.size());
        assertEquals("/r/b.amr", rows.get(0).getPath());
        // The re-saved path now comes second, after /r/b.amr, even though it was first saved
        // before it.
        assertEquals("/r/a.amr", rows.get(1).getPath());
        assertEquals("mark_1,4200;", rows.get(1).getMarkData());
        // The value set through setWaveData in record is expected back from getStorageVolume.
        assertEquals("0,12;", rows.get(1).getStorageVolume());
    }

    /**
     * Every record gets the same wave value, so only the path and the marks tell the saves apart.
     */
    private static RecordEntity record(String path, String marks) {
        RecordEntity e = new RecordEntity();
        e.setFilePath(path);
        e.setMarkInfo(marks);
        e.setWaveData("0,12;");
        return e;
    }
}
