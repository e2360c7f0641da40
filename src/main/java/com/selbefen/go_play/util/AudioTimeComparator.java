/*
 * Sorts AudioGridItem objects in descending order of the text form of getTime(), so the ordering
 * is by characters rather than numbers: "9" sorts ahead of "10".
 */
package com.selbefen.go_play.util;

import com.selbefen.go_play.bean.AudioGridItem;

import java.util.Comparator;

public class AudioTimeComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareByTime((AudioGridItem)o1, (AudioGridItem)o2);
    }

    public int compareByTime(AudioGridItem item1, AudioGridItem item2) {
        String time1 = String.valueOf(item1.getTime());
        String time2 = String.valueOf(item2.getTime());
        return time2.compareTo(time1);
    }
}
