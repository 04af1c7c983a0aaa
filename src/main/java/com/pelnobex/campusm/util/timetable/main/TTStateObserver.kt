package com.pelnobex.campusm.util.timetable.main

import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket

/**
 * Observer that allows the TimeTable to be notified about the state changes of the timetable
 */
interface TTStateObserver {

    /**
     * called to notify clients that the buckets have changed
     * @param buckets the new bucket list to use for placing the items
     */
    fun onBucketStateChange(buckets: Collection<CalendarBucket>)

    /**
     * called to notify clients that the calendar types have been updated
     */
    fun onCalTypesUpdated()

    /**
     * called to notify clients that the selected state for any of the calendar types has changed
     */
    fun onSelectedCalTypesUpdated()
}
