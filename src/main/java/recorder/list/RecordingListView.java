package recorder.list;

import android.content.Context;
import android.content.Intent;

/**
 * The screen side of the presenter. Clicks, reloads, selection changes and started activities all
 * go through here.
 */
public interface RecordingListView {
    Context getContext();

    AudioFile getItem(int position);

    boolean loadFiles(String path, FileSorter sort, boolean autoLevel);

    void openItem(AudioFile item, int position);

    void enterSelectionMode(boolean fromLongClick,int position);

    void refreshAdapter(boolean isMount);

    void setSelectionMode(boolean selected);

    void runOnUiThread(Runnable runnable);

    void startActivityForResult(Intent intent, int i);

    void pickItem(AudioFile item);

}
