package tools.audio.sound.voice.recorder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentIdsTest {
    /** The fragment library loads the project's R$id; its ids must be the linked resources. */
    @Test
    public void fragmentLibraryIdsAreTheLinkedOnes() throws Exception {
        Class<?> ids = Class.forName("androidx.fragment.R$id");
        assertEquals(R.id.fragment_container_view_tag, ids.getField("fragment_container_view_tag").getInt(null));
        assertEquals(R.id.visible_removing_fragment_view_tag, ids.getField("visible_removing_fragment_view_tag").getInt(null));
    }
}
