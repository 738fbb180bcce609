package com.obretor.push;

import java.util.Comparator;

public class HostPriorityComparator implements Comparator<AppRecord> {
    public HostPriorityComparator(PushReceiverImpl impl) {
    }

    public int compare(AppRecord a, AppRecord b) {
        return b.priority - a.priority;
    }
}
