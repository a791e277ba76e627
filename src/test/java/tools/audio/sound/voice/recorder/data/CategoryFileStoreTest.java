/*
 * Checks, against the app's singleton category-file store, that removing by id deletes exactly one
 * entry. Two entries are inserted, the one listed first by getEntries is removed, and getAll must
 * then hold only the other.
 */
package tools.audio.sound.voice.recorder.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import database.CategoryFileStore;
import entity.CategoryFileEntry;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CategoryFileStoreTest {
    /** A removed entry goes by its id, the others stay. */
    @Test
    public void removeTakesOnlyThatId() {
        CategoryFileStore store = CategoryFileStore.getInstance(RuntimeEnvironment.getApplication());
        store.insert(entry("Work", "/r/a.amr"));
        store.insert(entry("Home", "/r/b.amr"));

        // The assertions below expect getEntries to list the /r/a.amr entry first, so its id is
        // the one passed to remove.
        store.remove(store.getEntries().get(0).getId());

        List<CategoryFileEntry> all = store.getAll();
        assertEquals(1, all.size());
        assertEquals("/r/b.amr", all.get(0).getFilePath());
    }

    /**
     * No id is set here; the ids read back come from the store.
     */
    private static CategoryFileEntry entry(String category, String path) {
        CategoryFileEntry e = new CategoryFileEntry();
        e.setCategory(category);
        e.setFilePath(path);
        return e;
    }
}
