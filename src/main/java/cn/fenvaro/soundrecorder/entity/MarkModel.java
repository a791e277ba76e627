/*
 * A mutable pair holding a mark's name and its int time, with no checks on either value. A new
 * instance has a null name and a time of 0.
 */
package cn.fenvaro.soundrecorder.entity;

public class MarkModel {
    private String markName;
    private int markTime;

    public String getMarkName() {
        return markName;
    }

    public int getMarkTime() {
        return markTime;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

    public void setMarkTime(int markTime) {
        this.markTime = markTime;
    }
}
