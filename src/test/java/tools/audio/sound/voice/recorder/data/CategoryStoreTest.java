package tools.audio.sound.voice.recorder.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import database.CategoryStore;
import entity.CategoryEntity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CategoryStoreTest {
    /** Lists come newest first; a rename by id and a delete by id touch that category only. */
    @Test
    public void renameAndDeleteActOnTheirIdOnly() {
        CategoryStore store = CategoryStore.getInstance(RuntimeEnvironment.getApplication());
        CategoryEntity work = category("Work");
        store.insert(work);
        CategoryEntity home = category("Home");
        store.insert(home);
        store.insert(category("Music"));

        home.setName("House");
        store.update(home.getId(), home);
        store.delete(work.getId());

        List<CategoryEntity> all = store.getAllCategories();
        assertEquals(2, all.size());
        assertEquals("Music", all.get(0).getName());
        assertEquals("House", all.get(1).getName());
    }

    private static CategoryEntity category(String name) {
        CategoryEntity e = new CategoryEntity();
        e.setName(name);
        return e;
    }
}
