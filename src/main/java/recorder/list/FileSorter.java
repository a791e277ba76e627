/*
 * Supplies comparators that order AudioFile entries by name, size, date or type, and the
 * constructor registers each one in a map under its SortKey. Every comparator extends
 * BaseFileComparator, which first separates folders from files and calls the subclass's
 * compareItems only when both sides are the same kind. The descending flag is read by all the
 * inner comparators, but it only changes which side folders land on. The order of the items
 * themselves does not depend on it.
 */
package recorder.list;

import java.util.Comparator;
import java.util.HashMap;

public class FileSorter {
    public enum SortKey {
        name, size, date, type
    }

    private Comparator nameComparator = new NameComparator();
    private Comparator sizeComparator = new SizeComparator();
    private Comparator dateComparator = new DateComparator();
    private Comparator typeComparator = new TypeComparator();
    private HashMap<SortKey, Comparator> comparators = new HashMap<>();
    private SortKey sortKey = SortKey.name;
    private boolean descending;

    public FileSorter() {
        comparators.put(SortKey.name, nameComparator);
        comparators.put(SortKey.size, sizeComparator);
        comparators.put(SortKey.date, dateComparator);
        comparators.put(SortKey.type, typeComparator);
    }

    /**
     * Reduces a long difference to -1, 0 or 1 so that it fits compare's int result. For example, a
     * difference of 5000000000 gives 1 instead of an int that would lose the sign.
     */
    final int sign(long diff) {
        return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
    }

    abstract class BaseFileComparator implements Comparator<AudioFile> {
        @Override
        public int compare(AudioFile lhs, AudioFile rhs) {
            if (lhs.isFolder == rhs.isFolder) {
                return compareItems(lhs, rhs);
            } else {
                // For a folder paired with a file: in ascending order a folder on the left gives
                // -1, so folders come first. With descending set it gives 1, so folders go after
                // files.
                if (descending) {
                    return lhs.isFolder ? 1 : -1;
                } else {
                    return lhs.isFolder ? -1 : 1;
                }
            }
        }

        protected abstract int compareItems(AudioFile lhs, AudioFile rhs);
    }

    class NameComparator extends BaseFileComparator {
        @Override
        public int compareItems(AudioFile lhs, AudioFile rhs) {
            return lhs.name.compareToIgnoreCase(rhs.name);
        }
    }

    class SizeComparator extends BaseFileComparator {
        @Override
        public int compareItems(AudioFile lhs, AudioFile rhs) {
            // Smaller sizes sort first, and equal sizes give 0 so that the order falls to the
            // sort's stability.
            return sign(lhs.size - rhs.size);
        }
    }

    class DateComparator extends BaseFileComparator {
        @Override
        public int compareItems(AudioFile lhs, AudioFile rhs) {
            // Newest first.
            return sign(rhs.dateModified - lhs.dateModified);
        }
    }

    class TypeComparator extends BaseFileComparator {
        @Override
        public int compareItems(AudioFile lhs, AudioFile rhs) {
            // First compare by extension.
            int result = FileUtils.getExtension(lhs.name).compareToIgnoreCase(
                    FileUtils.getExtension(rhs.name));
            if (result != 0)
                return result;

            // If extensions match then compare by name.
            return FileUtils.getBaseName(lhs.name)
                    .compareToIgnoreCase(FileUtils.getBaseName(rhs.name));
        }
    }
}
