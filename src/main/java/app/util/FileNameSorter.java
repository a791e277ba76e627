package app.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import recorder.list.AudioFile;

/**
 * Sorts recordings by name in place, ignoring case.
 */
public class FileNameSorter {
    private final Comparator<AudioFile> byName = (lhs, rhs) -> lhs.name.compareToIgnoreCase(rhs.name);

    public void sortAscending(List<AudioFile> files) {
        Collections.sort(files, byName);
    }

    public void sortDescending(List<AudioFile> files) {
        Collections.sort(files, byName.reversed());
    }
}
