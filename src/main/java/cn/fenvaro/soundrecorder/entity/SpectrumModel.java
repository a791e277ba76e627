/*
 * A mutable pair of int values, time and db. The no-argument constructor leaves both at 0.
 */
package cn.fenvaro.soundrecorder.entity;

public class SpectrumModel {
    private int time;
    private int db;

    public SpectrumModel() {
    }

    /**
     * Time comes first, then db. Both are int, so passing them in the wrong order still compiles.
     */
    public SpectrumModel(int time, int db) {
        this.time = time;
        this.db = db;
    }

    public int getDb() {
        return db;
    }

    public int getTime() {
        return time;
    }

    public void setDb(int db) {
        this.db = db;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
