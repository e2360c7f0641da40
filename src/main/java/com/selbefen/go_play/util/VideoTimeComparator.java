/*
 * Sorts VideoGridItem objects in descending order of getTime(), by comparing the second item's
 * time against the first's.
 */
package com.selbefen.go_play.util;

import com.selbefen.go_play.bean.VideoGridItem;

import java.util.Comparator;

public class VideoTimeComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareByTime((VideoGridItem)o1, (VideoGridItem)o2);
    }

    public int compareByTime(VideoGridItem item1, VideoGridItem item2) {
        return item2.getTime().compareTo(item1.getTime());
    }
}
