package entity;

/**
 * A recording's row: markData is "name,ms;" repeated, storageVolume the waveform "idx,level;"
 * with idx in 100 ms steps.
 */
public class RecordEntity {
    private int id;
    private String path;
    private String markData;
    private String storageVolume;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFilePath(String path) {
        this.path = path;
    }

    public String getMarkData() {
        return markData;
    }

    public void setMarkData(String markData) {
        this.markData = markData;
    }

    public void setMarkInfo(String markData) {
        this.markData = markData;
    }

    public String getStorageVolume() {
        return storageVolume;
    }

    public void setStorageVolume(String storageVolume) {
        this.storageVolume = storageVolume;
    }

    public void setWaveData(String storageVolume) {
        this.storageVolume = storageVolume;
    }
}
