/*
 * A mutable holder for one recording entry: its id, title, path, duration, mark and storage
 * volume. The getters and setters do no checks, so unset strings stay null and unset ints stay 0.
 */
package cn.fenvaro.soundrecorder.entity;

public class History {
    private int id;
    private String title;
    private String path;
    private int duration;
    private String mark;
    /**
     * Kept as free text, and nothing here ties it to path.
     */
    private String storageVolume;

    public int getDuration() {
        return duration;
    }

    public int getId() {
        return id;
    }

    public String getMark() {
        return mark;
    }

    public String getPath() {
        return path;
    }

    public String getStorageVolume() {
        return storageVolume;
    }

    public String getTitle() {
        return title;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setStorageVolume(String storageVolume) {
        this.storageVolume = storageVolume;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
