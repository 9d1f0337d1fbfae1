/*
 * Sorts GroupThread objects newest first by comparing their timeStamp fields in reverse argument
 * order.
 */
package com.jalrilin.ducommcore.utils;

import com.jalrilin.ducommcore.db.GroupThread;

import java.util.Comparator;

public class TimeComparatorGroupThread implements Comparator<GroupThread> {
    @Override
    public int compare(GroupThread o1, GroupThread o2) {
        return Long.compare(o2.timeStamp, o1.timeStamp);
    }
}
