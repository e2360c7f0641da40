/*
 * Holds one named span with a start and end position, two selection flags and an int x, as a plain
 * serializable value with no behavior of its own. Nothing ties start to end, so an end before the
 * start is stored as given.
 */
package com.selbefen.go_play.bean;

import java.io.Serializable;

public class Record implements Serializable {
    private static final long serialVersionUID = 992255176916165484L;
    private String name;
    private int startPosition;
    private int endPosition;
    private boolean videoSelctor;
    private boolean blueClipSelctor;
    private int x;

    /**
     * Leaves name null, both positions and x at 0 and both flags false until the setters fill
     * them.
     */
    public Record() {
    }

    /**
     * Copies each argument straight into its field, without checking the positions against each
     * other.
     */
    public Record(String name, int startPosition, int endPosition, boolean videoSelctor, boolean blueClipSelctor, int x) {
        this.name = name;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.videoSelctor = videoSelctor;
        this.blueClipSelctor = blueClipSelctor;
        this.x = x;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(int endPosition) {
        this.endPosition = endPosition;
    }

    public boolean isVideoSelctor() {
        return videoSelctor;
    }

    public void setVideoSelctor(boolean videoSelctor) {
        this.videoSelctor = videoSelctor;
    }

    public boolean isBlueClipSelctor() {
        return blueClipSelctor;
    }

    public void setBlueClipSelctor(boolean blueClipSelctor) {
        this.blueClipSelctor = blueClipSelctor;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

}
