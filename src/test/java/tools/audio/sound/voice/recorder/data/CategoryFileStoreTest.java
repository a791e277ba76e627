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
    /** An entry moved to another category and a removed one are stored by id, the rest untouched. */
    @Test
    public void moveAndRemoveEntriesById() {
        CategoryFileStore store = CategoryFileStore.getInstance(RuntimeEnvironment.getApplication());
        store.insert(entry("Work", "/r/a.amr"));
        store.insert(entry("Work", "/r/b.amr"));
        store.insert(entry("Home", "/r/c.amr"));

        List<CategoryFileEntry> entries = store.getEntries();
        CategoryFileEntry a = entries.get(0);
        a.setCategory("Office");
        a.setPath("/r/a2.amr");
        store.update(a.getId(), a);
        store.remove(entries.get(1).getId());

        List<CategoryFileEntry> all = store.getAll();
        assertEquals(2, all.size());
        assertEquals("Office", all.get(0).getCategoryName());
        assertEquals("/r/a2.amr", all.get(0).getFilePath());
        assertEquals("Home", all.get(1).getCategory());
    }

    private static CategoryFileEntry entry(String category, String path) {
        CategoryFileEntry e = new CategoryFileEntry();
        e.setCategory(category);
        e.setFilePath(path);
        return e;
    }
}
