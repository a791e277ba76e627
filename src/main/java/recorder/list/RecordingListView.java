/*
 * Lists what the presenter needs from the screen that hosts the list: item lookup, directory
 * loading, click and selection callbacks, completion notices, UI-thread dispatch, starting
 * activities and returning a picked item.
 */
package recorder.list;

import android.content.Context;
import android.content.Intent;

public interface RecordingListView {
    Context getContext();

    AudioFile getItem(int position);

    boolean loadDirectory(String path, FileSorter sorter, boolean refreshCategories);

    void onItemClick(AudioFile item, int position);

    void setSelectionMode(boolean fromLongClick,int position);

    void onRecordsUpdated(boolean isUpdated);

    void onDone(boolean afterReload);

    void runOnUiThread(Runnable runnable);

    void startActivityForResult(Intent intent, int requestCode);

    void pickItem(AudioFile item);

}
