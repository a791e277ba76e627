/*
 * Helpers that seed the category stores, write small recordings with chosen modification times,
 * and lay out list rows so their views can be read by position.
 */
package tools.audio.sound.voice.recorder.category;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import database.CategoryFileStore;
import database.CategoryStore;
import entity.CategoryEntity;
import entity.CategoryFileEntry;

/** Store rows, recordings on disk and list rows for the category tests. */
class Fixtures {
    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs main-looper work that falls due within the next 500 ms, delayed posts included,
        // before a test reads the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void category(String name) {
        CategoryEntity e = new CategoryEntity();
        e.setName(name);
        CategoryStore.getInstance(context()).insert(e);
    }

    static void entry(String category, String path) {
        CategoryFileEntry e = new CategoryFileEntry();
        e.setCategory(category);
        e.setPath(path);
        CategoryFileStore.getInstance(context()).insert(e);
    }

    /** A small file in the recordings folder, modified minutesAgo minutes ago. */
    static File recording(String name, int minutesAgo) throws Exception {
        File file = new File(context().getExternalFilesDir("sound_recorder"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes only the six-byte AMR header, so every file is six bytes long.
            out.write("#!AMR\n".getBytes());
        }
        // The long literal keeps minutesAgo × 60,000 in long arithmetic; for example, 30 minutes
        // sets the time 1,800,000 ms back.
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60_000L);
        return file;
    }

    static View row(RecyclerView list, int position) {
        idle();
        // A test has no window to lay the list out, so measuring and laying it out at a fixed 1080
        // × 1920 makes the RecyclerView bind holders for the rows that fit. Only those positions
        // have a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }
}
