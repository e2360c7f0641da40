package com.selbefen.go_play.bean;

import java.io.Serializable;

/**
 * The video material handed to the video editor (extra "videoInfo"): its path and name, its size,
 * its duration in ms, its rotation in degrees and the serial number of the device that recorded
 * its sound track.
 */
public class VideoDetailsBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String path;
    private int width;
    private int height;
    private long duration;
    private int angle;
    private String sn;

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
