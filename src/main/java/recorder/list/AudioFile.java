/*
 * Holds one list entry's file data in public fields that are read and set directly, with getters
 * for name, path, size, modification time and duration; getDate returns dateModified. It is
 * Serializable.
 */
package recorder.list;

import java.io.Serializable;

public class AudioFile implements Serializable {
    public String name;
    public String path;
    public long size;
    public long dateModified;
    public long duration;
    public boolean isFolder;
    public boolean selected;
    public boolean isStarred;
    public boolean isNew;
    public boolean isHidden;
    public int sortIndex;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public long getDate() {
        return dateModified;
    }

    public long getDuration() {
        return duration;
    }

    public void setName(String name) {
        this.name=name;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
