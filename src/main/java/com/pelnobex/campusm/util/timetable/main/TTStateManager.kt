/*
 * Keeps the timetable state in memory as one TTStateModel: a fetch state for each bucket, keyed by
 * bucket id, the cached calendar views with their refresh data, and which calendar types are
 * selected. View and selection changes replace the model with modified copies, while bucket states
 * are written straight into the model's bucket map. init loads the model from shared preferences
 * as JSON, and persist writes it back. Changes are saved only when persist is called. Most changes
 * notify the registered observers through TTStateObserver callbacks.
 */
package com.pelnobex.campusm.util.timetable.main

import android.content.Context
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketState
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketUtil
import com.pelnobex.campusm.util.timetable.bucket.CalendarState
import com.pelnobex.campusm.util.timetable.bucket.bucketState
import com.pelnobex.campusm.util.timetable.bucket.id
import com.pelnobex.campusm.util.timetable.bucket.isStale
import com.pelnobex.campusm.util.timetable.data.TTDataSelector
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import kotlinx.serialization.json.Json

object TTStateManager {
    /**
     * Three days, which gives 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms for the default refresh
     * frequency.
     */
    private const val DEFAULT_REFRESH_FREQUENCY_DAYS = 3L
    private val DEFAULT_REFRESH_FREQUENCY: Long =
        DEFAULT_REFRESH_FREQUENCY_DAYS * 24L * 60L * 60L * 1000L

    /**
     * Starting model: the bucket and selection maps are empty, and the views are stale with
     * lastUpdate 0, so the first staleness check reports stale.
     */
    private val defaultModel =
        TTStateModel(
            HashMap(),
            CalendarViewsCacheState(0L, null, DEFAULT_REFRESH_FREQUENCY, ArrayList<CalendarCache>(), true),
            HashMap()
        )

    /**
     * Returned by getBucketState for every bucket id with no entry, so all such buckets share this
     * one instance.
     */
    private val emptyBucketState = CalendarBucketState(true, HashMap(), 0L, false)

    private var currentModel: TTStateModel = defaultModel

    /**
     * This map is not part of TTStateModel, so persist never saves it and clearData never empties
     * it.
     */
    private val events = HashMap<CalendarBucket, CalendarItem>()

    /**
     * A set, so registering an observer that is already present (by equals) has no effect.
     */
    private val observers: MutableCollection<TTStateObserver> = HashSet()

    /**
     * True if at least one bucket is stale. An empty collection gives false.
     */
    fun checkRangeIsStale(buckets: Collection<CalendarBucket>): Boolean =
            buckets.any(CalendarBucket::isStale)

    fun checkRangeIsStale(start: Calendar, end: Calendar): Boolean =
            checkRangeIsStale(CalendarBucketUtil.getBucketsInRange(start, end))

    fun clearData(context: Context) {
        // Resets to a fresh model with the same defaults as defaultModel, so no maps are shared.
        currentModel = TTStateModel(
            HashMap(),
            CalendarViewsCacheState(0L, null, DEFAULT_REFRESH_FREQUENCY, ArrayList<CalendarCache>(), true),
            HashMap()
        )
        persist(context)
    }

    /**
     * Buckets never written fall back to the shared empty state instead of null.
     */
    fun getBucketState(bucket: CalendarBucket): CalendarBucketState =
            currentModel.buckets.getOrElse(bucket.id) { emptyBucketState }

    /**
     * Returns "Error" when no cached view has this calType.
     */
    fun getCalendarDisplayName(calType: String): String =
            getCalendarViews().find { it.calType == calType }?.desc ?: "Error"

    fun getCalendarTypes(): Collection<String> = currentModel.calendarViews.calendars.map { it.calType }

    fun getCalendarViews(): Collection<CalendarCache> = currentModel.calendarViews.calendars

    fun getCalendarViewsLastUpdated(): Long = currentModel.calendarViews.lastUpdate

    /**
     * Staleness latches: once the flag is set this returns true early, without notifying again,
     * until setCalendarViews or updateState(views, context) clears it.
     */
    fun getIsCalendarViewsStale(): Boolean {
        if (currentModel.calendarViews.isStale) return true

        val lastUpdated = currentModel.calendarViews.lastUpdate
        val updateFrequency = getUpdateFrequency()
        // Uses the stored refresh frequency. For example, with lastUpdate 0 and the three-day
        // default, any current time exceeds 259,200,000 ms, so the views become stale.
        if (Calendar.getInstance().timeInMillis - lastUpdated > updateFrequency) {
            markCalendarViewsStale()
        }

        return currentModel.calendarViews.isStale
    }

    /**
     * Maps the time to its bucket and returns that bucket's lastUpdated as a Calendar.
     */
    fun getLastUpdated(time: Calendar): Calendar {
        val bucket = CalendarBucketUtil.fromCalendar(time)
        return Calendar.getInstance().apply {
            timeInMillis = bucket.bucketState.lastUpdated
        }
    }

    fun getLastUpdated(time: Long): Calendar {
        val calTime = Calendar.getInstance().apply {
            timeInMillis = time
        }
        return getLastUpdated(calTime)
    }

    /**
     * Selected types are the entries whose value is true, in the map's iteration order.
     */
    fun getSelectedCalTypes(): List<String> = currentModel.selectedCalendars.filter { it.value }.map { it.key }

    /**
     * Without a context, returns the stored value. With a context, reads the "CAL" service setting
     * in hours, so "6" gives 6 × 60 × 60 × 1000 = 21,600,000 ms. A missing setting stores and
     * returns the default. Any exception, such as a non-numeric string, returns the default
     * without changing the model.
     */
    fun getUpdateFrequency(context: Context? = null): Long {
        if (context == null) return currentModel.calendarViews.refreshFrequency

        val app = context.applicationContext as cmApp
        var newFrequency: Long
        try {
            val appDetails = app.getDetailsForService("CAL")
            newFrequency = (appDetails["timetableRefreshFrequency"] as String?)?.toLong()
                    ?.times((60)) // TT app config in hours
                    ?.times((60)) // TT app config var in seconds
                    ?.times((1000)) ?: DEFAULT_REFRESH_FREQUENCY // TT app config var in milliseconds

            currentModel = currentModel.copy(
                    calendarViews = currentModel.calendarViews.copy(
                            refreshFrequency = newFrequency
                    )
            )
        } catch (e: Exception) {
            newFrequency = DEFAULT_REFRESH_FREQUENCY
        }
        return newFrequency
    }

    /**
     * True as soon as any calendar view is cached, whatever the bucket states are.
     */
    fun hasData(): Boolean = getCalendarTypes().isNotEmpty()

    fun hasData(time: Long): Boolean {
        val calendar = Calendar.getInstance().apply { timeInMillis = time }
        return hasData(calendar)
    }

    /**
     * A bucket counts as having data once its lastUpdated is above zero.
     */
    fun hasData(time: Calendar): Boolean {
        val bucket = CalendarBucketUtil.fromCalendar(time)
        return bucket.bucketState.lastUpdated > 0
    }

    fun init(context: Context) {
        // The preference file and key must match the ones persist writes. If nothing is saved, the
        // current model is kept.
        val model = context.getSharedPreferences("calendarbucketstate", Context.MODE_PRIVATE)
                .getString("calenderbucketstate", null)
        if (model != null) {
            // A malformed saved string makes decodeFromString throw, and init stops before the
            // refresh and hydrate steps.
            currentModel = Json.decodeFromString(TTStateModel.serializer(), model)
        }
        // Runs after decoding, so the configured frequency overrides the saved one.
        getUpdateFrequency(context)
        TTDataSelector.hydrate(context)
    }

    /**
     * Calendar types with no entry count as not selected.
     */
    fun isCalTypeSelected(calType: String): Boolean =
            currentModel.selectedCalendars.getOrElse(calType) { false }

    /**
     * Keeps the calType's previous lastUpdated (0 if none) and clears its error. Through
     * updateState, the bucket's own lastUpdated becomes now.
     */
    fun markBucketFetching(bucket: CalendarBucket, calType: String){
        val oldBucket = bucket.bucketState.calendars[calType]
        updateState(bucket, calType, CalendarState(
                lastError = null,
                lastUpdated = oldBucket?.lastUpdated ?: 0L,
                fetching = true,
        ))
    }

    fun markBucketNotStale(bucket: CalendarBucket) {
        updateState(bucket, bucket.bucketState.copy(
                isStale = false
        ))
    }

    /**
     * Unknown buckets get a new entry copied from the empty state with the stale flag set.
     */
    fun markBucketStale(calendarBucket: CalendarBucket) {
        updateState(calendarBucket, getBucketState(calendarBucket).copy(
                isStale = true
        ))
    }

    /**
     * Each bucket triggers its own observer notification with a one-item list.
     */
    fun markBucketsNotStale(buckets: Collection<CalendarBucket>) {
        buckets.forEach {
            markBucketNotStale(it)
        }
    }

    fun markCalendarViewsStale(){
        currentModel = currentModel.copy(
                calendarViews = currentModel.calendarViews.copy(
                        isStale = true
                )
        )
        observers.forEach(TTStateObserver::onCalTypesUpdated)
    }

    /**
     * SharedPreferences.apply writes asynchronously, so the data may not be on disk when this
     * returns.
     */
    fun persist(context: Context) {
        val model = Json.encodeToString(TTStateModel.serializer(), currentModel)
        context.getSharedPreferences("calendarbucketstate", Context.MODE_PRIVATE)
                .edit()
                .putString("calenderbucketstate", model)
                .apply()
    }

    fun add(observer: TTStateObserver) {
        observers.add(observer)
    }

    fun remove(observer: TTStateObserver) {
        observers.remove(observer)
    }

    /**
     * Replaces the views and clears the stale flag, keeping the refresh frequency. The selection
     * is untouched and observers are not notified.
     */
    fun setCalendarViews(calendarViews: Collection<CalendarCache>) {
        currentModel = currentModel.copy(
                calendarViews = CalendarViewsCacheState(
                        lastUpdate = Calendar.getInstance().timeInMillis,
                        lastError = null,
                        refreshFrequency = currentModel.calendarViews.refreshFrequency,
                        calendars = calendarViews,
                        isStale = false
                )
        )
    }

    fun setCalendarViewsError(error: CalendarViewsCacheError){
        currentModel = currentModel.copy(
                calendarViews = currentModel.calendarViews.copy(
                        lastError = error
                )
        )
    }

    /**
     * Only calTypes already in the selection change. For example, {A:true, B:true} with [B, C]
     * becomes {A:false, B:true}, and C is not added.
     */
    fun setSelectedCalTypes(calTypes: Collection<String>) {
        val newSelection = currentModel.selectedCalendars.toMutableMap()
        newSelection.forEach {
            newSelection[it.key] = calTypes.contains(it.key)
        }
        currentModel = currentModel.copy(
                selectedCalendars = newSelection
        )
        observers.forEach(TTStateObserver::onSelectedCalTypesUpdated)
    }

    /**
     * Replaces the entry with the same calType or appends a new one, so a replaced entry moves to
     * the end. lastUpdate, the stale flag and the selection are unchanged.
     */
    fun updateState(calendarCache: CalendarCache){
        val oldCalendarViews = currentModel.calendarViews
        val oldCalendars = oldCalendarViews.calendars.filter { it.calType != calendarCache.calType }
        val newCalendars: MutableList<CalendarCache> = oldCalendars.toMutableList()
        newCalendars.add(calendarCache)
        currentModel = currentModel.copy(
                calendarViews = oldCalendarViews.copy(
                        calendars = newCalendars
                )
        )
        observers.forEach(TTStateObserver::onCalTypesUpdated)
    }

    /**
     * For example, old views [A, B] with selection {A:false, B:true} and new views [B, C] give
     * removed [A] and selection {B:true, C:true}.
     */
    fun updateState(calendarViews: Collection<CalendarCache>, context: Context) {
        val selectedCalendars: MutableMap<String, Boolean> = currentModel.selectedCalendars.toMutableMap()

        // Entries are compared by calType, so only calTypes missing from the new list count as
        // old here and are removed from the selection below.
        val oldCalendarViews = currentModel.calendarViews.calendars.filter { old ->
            calendarViews.none { it.calType == old.calType }
        }

        // New calTypes start selected, and existing ones keep the user's choice.
        calendarViews.forEach {
            if (!selectedCalendars.keys.contains(it.calType)) {
                selectedCalendars[it.calType] = true
            }
        }

        oldCalendarViews.forEach {
            selectedCalendars.remove(it.calType)
        }

        // getUpdateFrequency() without a context returns the stored frequency, so the configured
        // value carries over.
        currentModel = currentModel.copy(
                calendarViews=CalendarViewsCacheState(
                        lastUpdate=Calendar.getInstance().timeInMillis,
                        lastError = null,
                        refreshFrequency=getUpdateFrequency(),
                        calendars=calendarViews,
                        isStale = false
                ),
                selectedCalendars=selectedCalendars
        )
        // Cached timetable data is cleared for every calType judged old above, that is, calTypes
        // no longer in the new list.
        TTDataSelector.clearData(context, oldCalendarViews.map { it.calType })
        // Both callbacks fire for each observer, because the views and the selection can both
        // change here.
        observers.forEach {
            it.onCalTypesUpdated()
            it.onSelectedCalTypesUpdated()
        }
    }

    fun updateState(calendarViewsCacheError: CalendarViewsCacheError){
        currentModel = currentModel.copy(
                calendarViews=currentModel.calendarViews.copy(
                        lastError = calendarViewsCacheError
                )
        )
    }

    /**
     * The bucket's existing calendar map is changed in place and reused in the new state. Every
     * call clears the bucket's stale flag and sets its lastUpdated to now.
     */
    fun updateState(bucket: CalendarBucket, calendar: String, state: CalendarState){
        val now = Calendar.getInstance().timeInMillis
        val calendars: HashMap<String, CalendarState> = currentModel.buckets[bucket.id]?.calendars ?: HashMap()
        calendars[calendar] = state
        updateState(bucket,
                (currentModel.buckets[bucket.id] ?: CalendarBucketState(false, calendars, now, false)).copy(
                        isStale = false,
                        calendars = calendars,
                        lastUpdated = now
                )
        )
    }

    /**
     * Writes into the model's bucket map directly instead of copying the model, then notifies with
     * a one-bucket list.
     */
    fun updateState(bucket: CalendarBucket, data: CalendarBucketState) {
        currentModel.buckets[bucket.id] = data
        observers.forEach {
            it.onBucketStateChange(listOf(bucket))
        }
    }

    /**
     * Returns the live map, so callers read and change the same instance.
     */
    fun getEvents(): HashMap<CalendarBucket, CalendarItem> {
        return events
    }

}
