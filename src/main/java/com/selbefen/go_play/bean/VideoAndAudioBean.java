/*
 * Bundles a list of VideoGridItem and a list of AudioGridItem into one serializable object so both
 * can be passed together. Each list is null until set, and the setters keep the caller's list
 * object rather than copying it.
 */
package com.selbefen.go_play.bean;

import java.io.Serializable;
import java.util.List;

public class VideoAndAudioBean implements Serializable{
    private static final long serialVersionUID = -776509445284056314L;
    private List<VideoGridItem> vList;
    private List<AudioGridItem> aList;

    public List<VideoGridItem> getvList() {
        return vList;
    }

    public void setvList(List<VideoGridItem> vList) {
        this.vList = vList;
    }

    public List<AudioGridItem> getaList() {
        return aList;
    }

    public void setaList(List<AudioGridItem> aList) {
        this.aList = aList;
    }
}
