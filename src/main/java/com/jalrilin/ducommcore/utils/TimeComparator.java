/*
 * Sorts MessageThread objects newest first by comparing their timeStamp fields in reverse argument
 * order.
 */
package com.jalrilin.ducommcore.utils;

import com.jalrilin.ducommcore.db.MessageThread;

import java.util.Comparator;

public class TimeComparator implements Comparator<MessageThread> {
    @Override
    public int compare(MessageThread o1, MessageThread o2) {
        return Long.compare(o2.timeStamp, o1.timeStamp);
    }
}
