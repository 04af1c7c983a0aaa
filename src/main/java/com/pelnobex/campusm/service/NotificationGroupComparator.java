/*
 * Sorts queue notifications by descending group type, so notifications of the same type end up
 * next to each other; the service passed to the constructor is not kept.
 */
package com.pelnobex.campusm.service;

import com.pelnobex.campusm.object.queue.Queueable.QueueNotification;

import java.util.Comparator;

class NotificationGroupComparator implements Comparator {
    NotificationGroupComparator(UploadQueueService service) {
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        QueueNotification lhsn = (QueueNotification) lhs;
        QueueNotification rhsn = (QueueNotification) rhs;

        int leftGroupType = lhsn.getNotificationGroupType();
        int rightGroupType = rhsn.getNotificationGroupType();
        // A higher group type compares as smaller, so types 1, 3, 3 sort to 3, 3, 1.
        if(leftGroupType > rightGroupType)
            return -1;
        else if(leftGroupType == rightGroupType)
            return 0;
        else
            return 1;
    }
}
