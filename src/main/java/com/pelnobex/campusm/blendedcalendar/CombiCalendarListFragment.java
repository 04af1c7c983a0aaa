/*
 * Shows one week of calendar events as a scrolling list: each day gets a header row followed by
 * that day's events, with optional attendance check-in icons on the events. The week starts at the
 * time given in the arguments. rebuildItems reads each day's events for the selected calendar
 * types from TTDataSelector, replaces the shared items list and then scrolls to a focus time or a
 * restored position. The fragment is registered with TTStateManager between onResume and onPause,
 * and on bucket or calendar-type changes it rebuilds on the UI thread. Network fetches, whether
 * from swipe-to-refresh, stale buckets or token callbacks, go to a parent CombiCalendarFragment,
 * and the inner adapter draws rows from the same items list.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.combicalendarviewmodels.CombiCalendarHeaderItem;
import com.pelnobex.campusm.blendedcalendar.combicalendarviewmodels.CombiCalendarListItem;
import com.pelnobex.campusm.blendedcalendar.combicalendarviewmodels.EventItem;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.fragment.beacons.BeaconCheckinHistroyFragment;
import com.pelnobex.campusm.object.AttendanceCheckin;
import com.pelnobex.campusm.object.AttendanceCheckinRef;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.util.ContentDescriptionHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ModuleSettingHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket;
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketExtensionsKt;
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketUtil;
import com.pelnobex.campusm.util.timetable.data.TTDataSelector;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;
import com.pelnobex.campusm.util.timetable.main.TTStateObserver;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CombiCalendarListFragment extends Fragment implements OAuthHelper.oAuthRefreshHelperListener,
		OAuthHelper.OAuthLoginListener, SwipeRefreshLayout.OnRefreshListener, TTStateObserver {

	/**
	 * Argument keys read in onCreateView: ARG_START_TIME and ARG_FOCUS_TIME hold epoch
	 * milliseconds, and ARG_SHOW_CHECKIN holds a boolean.
	 */
	public static final String ARG_FOCUS_TIME = "_focusTime";
	public static final String ARG_SHOW_CHECKIN = "_showCheckin";
	public static final String ARG_START_TIME = "_startTime";
	private static final String TAG = CombiCalendarListFragment.class.getSimpleName();
	private CalendarAdapter adapter;
	private Calendar endTime;
	/**
	 * Starts as the current time, which is positive, so rebuildItems takes the
	 * scrollFocusTimeHeader branch unless focusTime is later set to the epoch or earlier.
	 */
	private Calendar focusTime = Calendar.getInstance();
	/**
	 * -1 means no pending scroll target; every path that scrolls to it resets it to -1 afterwards.
	 */
	private int focusPosition = -1;
	/**
	 * Only used by rebuildItems, and only when positive and when no focus time or focus position
	 * applies.
	 */
	private int restoredScrollPosition = -1;
	private CombiLinearLayoutManager layoutManager;
	/**
	 * Shared with CalendarAdapter, which reads it for counts, view types and binding, so each
	 * change is followed by notifyDataSetChanged.
	 */
	private List<CombiCalendarListItem> items = new ArrayList();
	private Calendar startTime;
	private RecyclerView recyclerView;
	private SharedPreferences preferences;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Set between onPause and onResume; while true, rebuildItems returns without touching the
	 * list.
	 */
	private boolean paused = false;
	/**
	 * When true, event rows show check-in icons and onRefresh also starts the upload queue.
	 */
	private boolean showCheckin = false;
	private AttendanceCheckinRef attendanceCheckinRef = null;
	ContentDescriptionHelper contentDescriptionHelper = null;

	/**
	 * Covers the same range as refreshIfStale, from startTime to the end of that week, so the
	 * observer callbacks compare against the buckets this list shows.
	 */
	private static Collection<CalendarBucket> getWeekBuckets(CombiCalendarListFragment fragment) {
		return CalendarBucketUtil.INSTANCE.getBucketsInRange(fragment.startTime, TTCalendarUtilKt.getEndOfWeek(fragment.startTime));
	}

	/**
	 * Static and guarded so callbacks that arrive after the fragment is detached or before its
	 * view exists do nothing; the spinner is changed only when its state differs from isFetching.
	 */
	static void setRefreshingState(final CombiCalendarListFragment fragment, final boolean isFetching) {
		if (fragment.getContext() == null || !fragment.isAdded() || fragment.swipeRefreshLayout == null) return;
		if (fragment.swipeRefreshLayout.isRefreshing() != isFetching) {
			fragment.swipeRefreshLayout.setRefreshing(isFetching);
		}
	}

	/**
	 * Asks the parent for fresh data only when the buckets for this week report themselves stale;
	 * otherwise the cached events are enough.
	 */
	private void refreshIfStale() {
		Collection<CalendarBucket> buckets = CalendarBucketUtil.INSTANCE.getBucketsInRange(this.startTime, TTCalendarUtilKt.getEndOfWeek(this.startTime));
		if (CalendarBucketExtensionsKt.isStale(buckets)) {
			this.fetchFromNetwork();
		}
	}

	/**
	 * Builds the full list in a temporary list first, then swaps it into items, so the adapter
	 * never sees a half-built week.
	 */
	private void rebuildItems() {
		if (this.paused || this.getContext() == null) return;

		Collection<Calendar> datesCollection = TTCalendarUtilKt.getWeekViewAsList(startTime);
		List<CombiCalendarListItem> tempItems = new ArrayList<CombiCalendarListItem>();

		// Day ordinal within the week (0 for the first day); it is passed to both headers and
		// events for their content-description ids.
		int i = 0;

		for (Calendar date : datesCollection) {
			CombiCalendarHeaderItem header = new CombiCalendarHeaderItem(date, i);

			//GET ALL EVENTS FOR START AND END TIMES FOR CALENDAR TYPES
			Collection<CalendarItem> days = TTDataSelector.INSTANCE
					.getEventsInRangeForCalTypes(TTCalendarUtilKt.getMidnight(date),
							TTCalendarUtilKt.getEndOfDay(date),
							TTStateManager.INSTANCE.getSelectedCalTypes());

			// The header is added even when the day has no events, so every day of the week gets a
			// row.
			tempItems.add(header);

			if (!days.isEmpty()) {
				// Position of the event within its own day, starting again at 0 for each day.
				int index = 0;
				for (CalendarItem calendarItem : days) {
					EventItem eventItem = new EventItem(this.getContext(), calendarItem, index, i);
					tempItems.add(eventItem);
					index++;
				}
				// Records the first day on or after focusTime that has events. tempItems.size() is
				// then the position just past that day's last event, which is the next day's
				// header if one follows.
				if (this.focusTime.getTimeInMillis() > 0 && date.getTimeInMillis() >= this.startTime.getTimeInMillis()
						&& this.focusPosition == -1 && date.getTimeInMillis() >= this.focusTime.getTimeInMillis()) {
					// Example: Monday header and two events occupy positions 0 to 2, so if Monday
					// matches, focusPosition becomes 3.
					this.focusPosition = tempItems.size();
				}
			}
			i++;
		}

		// Mutated in place rather than replaced, because the adapter reads this same list object.
		this.items.clear();
		this.items.addAll(tempItems);

		this.adapter.notifyDataSetChanged();

		// With a positive focus time the position is found again by anchor time in
		// scrollFocusTimeHeader, which overwrites the focusPosition computed in the loop above.
		if (this.focusTime.getTimeInMillis() > 0) {
			this.scrollFocusTimeHeader(this.focusTime);
		} else if (this.focusPosition > 0) {
			this.recyclerView.smoothScrollToPosition(this.focusPosition);
			this.focusPosition = -1;
		} else if (restoredScrollPosition > 0){
			Dbg.e(TAG, "Restored position: " + this.restoredScrollPosition);
			this.recyclerView.smoothScrollToPosition(this.restoredScrollPosition);
		} else {
			Dbg.e(TAG, "Did not scroll");
		}
	}

	/**
	 * This fragment never fetches on its own; without a CombiCalendarFragment parent the request
	 * is only logged and no data is loaded.
	 */
	private void fetchFromNetwork() {

		Fragment frag = this.getParentFragment();

		if (frag instanceof CombiCalendarFragment) {
			((CombiCalendarFragment) frag).getDataFromNetwork();
		} else {
			Dbg.e(TAG, "Parent fragment should be instance of CombiCalendarFragment");
		}
	}

	public void authComplete(String token, String authConfig) {
		cmApp app = ((cmApp)this.getActivity().getApplication());
		HashMap<String, String> settings = app.getDetailsForServiceId(authConfig);
		Activity act = this.getActivity();
		String callbackType = settings.get("oAuthCallbackType");
		// the callback handling always ends in a NullPointerException
		throw null;
	}

	public Calendar getEndTime() {
		return this.endTime;
	}

	public Calendar getFocusTime() {
		return this.focusTime;
	}

	/**
	 * Returns -1 before the fragment is added or its layout manager exists; otherwise it returns
	 * the first fully visible row, which RecyclerView also reports as -1 when no row is fully
	 * visible.
	 */
	public int getScrollPosition() {
		if (this.isAdded() && this.layoutManager != null) {
			return this.layoutManager.findFirstCompletelyVisibleItemPosition();
		}
		return -1;
	}

	public Calendar getStartTime() {
		return this.startTime;
	}

	public void oAuthTokenComplete(String token) {
		this.fetchFromNetwork();
	}

	public void oAuthTokenFailed(String error) {
		Dbg.d(TAG, "Couldn't get a new token");
	}

	/**
	 * May be called off the main thread, so the work is posted to the UI thread; it is dropped
	 * when the fragment has no activity.
	 */
	@Override public void onBucketStateChange(@NotNull final Collection<CalendarBucket> buckets) {
		Runnable updateFragment = new Runnable() {
			@Override public void run() {
				Collection<CalendarBucket> cachedBuckets = getWeekBuckets(CombiCalendarListFragment.this);
				if(!Collections.disjoint(cachedBuckets, buckets) ){
					// only rebuild when the changed buckets belong to this week
					setRefreshingState(CombiCalendarListFragment.this, CalendarBucketExtensionsKt.isFetching(cachedBuckets));
					rebuildItems();
				}
			}
		};

		// runOnUiThread runs the task at once when already on the UI thread and otherwise queues
		// it.
		Activity mainActivity = this.getActivity();
		if(mainActivity != null){
			mainActivity.runOnUiThread(updateFragment);
		}
	}

	/**
	 * The rebuild runs every time, while the network fetch happens only when the calendar views
	 * changed after this week's buckets were last updated.
	 */
	@Override public void onCalTypesUpdated() {
		Runnable updateFragment = new Runnable() {
			@Override public void run() {
				Collection<CalendarBucket> cachedBuckets = getWeekBuckets(CombiCalendarListFragment.this);
				long calViewUpdateTime = TTStateManager.INSTANCE.getCalendarViewsLastUpdated();
				// refetch when the calendar views changed after this week's buckets were last updated
				if( calViewUpdateTime > CalendarBucketExtensionsKt.lastUpdated(cachedBuckets)){
					fetchFromNetwork();
				}
				rebuildItems();
			}
		};

		Activity mainActivity = this.getActivity();
		if(mainActivity != null){
			mainActivity.runOnUiThread(updateFragment);
		}
	}

	public void onCompleteRefresh() {
		if(this.getContext() == null){
			return;
		}
	}

	/**
	 * Order matters here: the date formats are set before any item is built, and the adapter and
	 * layout manager are attached before rebuildItems calls notifyDataSetChanged.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Handler handler = new Handler();
		this.swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_combi_calendar_list, container, false);

		final cmApp app = (cmApp) this.getContext().getApplicationContext();
		this.recyclerView = (RecyclerView) this.swipeRefreshLayout.findViewById(R.id.rvItems);
		this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		this.contentDescriptionHelper = new ContentDescriptionHelper(app);

		//check the dateformat
		String dateFormat = app.defaults.getProperty("dateFormat");

		CombiCalendarHeaderItem.Companion.setDateFormat(dateFormat);

		// Event times use the calendarTimeFormat default adjusted by CombiCalendarHelper for the
		// user's 24-hour preference.
		EventItem.Companion.setDateFormat(CombiCalendarHelper.makeDateFormatStringTakeUser24hPref(getActivity(),
				app.defaults.getProperty("calendarTimeFormat")));

		// Without arguments startTime stays unset and only a debug message is logged.
		if (this.getArguments() != null) {

			// getLong returns 0 when the key is absent, which would start the week at the epoch.
			long startTime = this.getArguments().getLong(ARG_START_TIME);

			this.startTime = Calendar.getInstance();
			this.startTime.setTimeInMillis(startTime);
			this.endTime = TTCalendarUtilKt.getEndOfWeek(this.startTime);

			// Checked with containsKey so a missing focus argument keeps the current-time default
			// instead of becoming 0.
			if (this.getArguments().containsKey(ARG_FOCUS_TIME)) {
				long focusTime = this.getArguments().getLong(ARG_FOCUS_TIME);
				this.focusTime = Calendar.getInstance();
				this.focusTime.setTimeInMillis(focusTime);
			}

			if (this.getArguments().containsKey(ARG_SHOW_CHECKIN)) {
				this.showCheckin = this.getArguments().getBoolean(ARG_SHOW_CHECKIN);
				// The attendance reference is loaded only when check-ins are shown; when it stays
				// null, events show no recorded check-in.
				if(this.showCheckin){
					this.attendanceCheckinRef = app.dh.getAttendanceRef(app.profileId);
				}
			}
		} else {
			Dbg.d(TAG, "NO DATA!");
		}

		this.adapter = new CalendarAdapter();
		this.layoutManager = new CombiLinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false);

		this.recyclerView.setAdapter(this.adapter);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// May start a fetch before the first build; the cached items are shown at once and the
		// list rebuilds later through onBucketStateChange.
		this.refreshIfStale();

		this.rebuildItems();

		this.swipeRefreshLayout.setOnRefreshListener(this);
		this.swipeRefreshLayout.setContentDescription("week_table");
		return this.swipeRefreshLayout;
	}

	/**
	 * Unregisters from TTStateManager so no callbacks arrive while paused, and stops the refresh
	 * spinner along with its animation.
	 */
	public void onPause() {
		super.onPause();
		TTStateManager.INSTANCE.remove(this);
		this.paused = true;
		this.swipeRefreshLayout.setRefreshing(false);
		this.swipeRefreshLayout.clearAnimation();
	}

	/**
	 * With check-ins shown, pending queue items are uploaded before the refetch, and the retry
	 * length is reset to 1 before the upload queue starts.
	 */
	public void onRefresh() {
		if (this.showCheckin) {
			if(this.getContext() == null){
				return;
			}

			final cmApp app = (cmApp) this.getContext().getApplicationContext();
			ArrayList<QueueItem> queueItems = app.dh.getQueueItems();
			if (queueItems != null && queueItems.size() > 0) {
				app.currentBgRetryTimeLength = 1;
				app.getUploadQueueService().startUploadQueue();
			}
		}
		this.fetchFromNetwork();
	}

	/**
	 * Registers again, clears paused so rebuilds can run, refetches if the week has gone stale and
	 * removes the _combiCalActivityPaused preference.
	 */
	public void onResume() {
		super.onResume();
		TTStateManager.INSTANCE.add(this);
		this.paused = false;
		this.refreshIfStale();
		this.preferences.edit().remove("_combiCalActivityPaused").apply();
	}

	@Override public void onSelectedCalTypesUpdated() {
		Runnable updateFragment = new Runnable() {
			@Override public void run() {
				rebuildItems();
			}
		};

		Activity mainActivity = this.getActivity();
		if(mainActivity != null){
			mainActivity.runOnUiThread(updateFragment);
		}
	}

	public void refreshComplete(String token) {
		this.fetchFromNetwork();
	}

	public void refreshFailed(String error, int code) {
		Dbg.d(TAG, "Couldn't refresh token");
	}

	/**
	 * Scrolls one row above the first item whose anchor time is at or after the given time.
	 * Example: anchor times 09:00, 10:00 and 11:00 at positions 0 to 2 with time 10:30 give
	 * focusPosition 1.
	 */
	public void scrollFocusTimeHeader(final Calendar time) {

		this.focusTime = time;
		this.focusPosition = -1;

		for (int i = 0; i < this.items.size(); ++i) {

			CombiCalendarListItem item = this.items.get(i);
			// The first match wins, so items must be in time order for this to find the earliest
			// row.
			if (item.getAnchorTime().getTimeInMillis() >= time.getTimeInMillis()) {
				this.focusPosition = i - 1;
				break;
			}
		}

		// No scroll when nothing matches, or when the match is at position 0, since i - 1 is then
		// -1.
		if (this.focusPosition < 0) return;

		this.recyclerView.smoothScrollToPosition(this.focusPosition);
		this.focusPosition = -1;
	}

	public void setEndTime(final Calendar endTime) {
		this.endTime = endTime;
	}

	/**
	 * Converts epoch milliseconds to a Calendar and hands it to the Calendar overload.
	 */
	public void setFocusTime(final Long time) {
		Calendar timeCal = Calendar.getInstance();
		timeCal.setTimeInMillis(time);
		this.setFocusTime(timeCal);
	}

	public void setRestoredScrollPosition(final int scrollPosition) {
		this.restoredScrollPosition = scrollPosition;
	}

	/**
	 * Keeps endTime in step with startTime by always setting it to the end of the new start's
	 * week.
	 */
	public void setStartTime(final Calendar startTime) {
		this.startTime = startTime;
		this.setEndTime(TTCalendarUtilKt.getEndOfWeek(startTime));
	}

	/**
	 * Unlike scrollFocusTimeHeader, this scrolls to the matching row itself, not the one above it,
	 * and it skips the scroll when the view has not been created yet.
	 */
	public void setFocusTime(final Calendar time) {

		this.focusTime = time;
		this.focusPosition = -1;

		for (int i = 0; i < this.items.size(); ++i) {

			CombiCalendarListItem item = this.items.get(i);
			if (item.getAnchorTime().getTimeInMillis() >= time.getTimeInMillis()) {
				this.focusPosition = i;
				break;
			}
		}

		if (this.focusPosition >= 0 && this.recyclerView != null) {
			this.recyclerView.smoothScrollToPosition(this.focusPosition);
		}

		// Cleared whether or not a scroll happened, so a later rebuildItems does not reuse this
		// position.
		this.focusPosition = -1;
	}

	/**
	 * Maps items to rows: headers use view type 1, EventItems use 2 and any other item uses the
	 * loading row, type 3.
	 */
	private class CalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Maps a check-in type code to an icon: -1 and unlisted codes give a grey tick, 1 gives
		 * auto check-in, 2 to 8 a green tick, 9 a yellow tick, 10 a web tick and 11 no icon.
		 * Returns null when the fragment has no context.
		 */
		private Drawable getCheckInIcon(int typeOfCheckIn) {

			if (CombiCalendarListFragment.this.getContext() == null) {
				return null;
			}

			cmApp app = (cmApp) CombiCalendarListFragment.this.getContext().getApplicationContext();

			if (typeOfCheckIn == -1) {

				return CombiCalendarListFragment.this.getResources().getDrawable(R.drawable.ic_grey_tick);

			} else if (typeOfCheckIn == 1) {

				return CombiCalendarListFragment.this.getResources().getDrawable(R.drawable.ic_auto_check_in);

			} else if (2 <= typeOfCheckIn && typeOfCheckIn <= 8) {

				return CombiCalendarListFragment.this.getResources().getDrawable(R.drawable.ic_green_tick);

			} else if (typeOfCheckIn == 9){

				return CombiCalendarListFragment.this.getResources().getDrawable(R.drawable.ic_yellow_tick);

			} else if (typeOfCheckIn == 0) { //Not checked in

				// Code 0 shows a red cross only when the attendance module setting
				// history_not_checked_in_visible is "Y" (case ignored); otherwise no icon.
				String visible = ModuleSettingHelper.getModuleSetting(app, app.profileId, "attendance", "history_not_checked_in_visible");
				if ("Y".equalsIgnoreCase(visible)) {
					return CombiCalendarListFragment.this.getResources().getDrawable(R.drawable.ic_red_cross);
				} else {
					return null;
				}
			} else if (typeOfCheckIn == 10) {

				return CombiCalendarListFragment.this.getResources().getDrawable(R.drawable.ic_web_tick);

			} else if (typeOfCheckIn == 11) {

				return null;

			} else {

				return CombiCalendarListFragment.this.getResources().getDrawable(R.drawable.ic_grey_tick);
			}
		}

		public int getItemCount() {
			return CombiCalendarListFragment.this.items.size();
		}

		/**
		 * These numbers must match the type checks in onCreateViewHolder.
		 */
		public int getItemViewType(int position) {

			CombiCalendarListItem item = CombiCalendarListFragment.this.items.get(position);

			if (item instanceof CombiCalendarHeaderItem) {
				return 1;
			} else if (item instanceof EventItem) {
				return 2;
			} else {
				return 3;
			}
		}

		/**
		 * Headers get their title and a day-cell content-description id made from the day index.
		 * Events get their text, colour, meeting line, accessibility ids, click handling and, when
		 * enabled, a check-in icon.
		 */
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

			CombiCalendarListItem item = CombiCalendarListFragment.this.items.get(position);

			if (item instanceof CombiCalendarHeaderItem) {

				CombiCalendarListFragment.HeaderViewHolder headerVH = (CombiCalendarListFragment.HeaderViewHolder) vh;
				CombiCalendarHeaderItem header = (CombiCalendarHeaderItem) item;

				headerVH.titleView.setText(header.getTitle());


				CombiCalendarListFragment.this.contentDescriptionHelper.setContentDescriptionValue(headerVH.titleView, CombiCalendarListFragment.this.getString(R.string.id_day_cell_) + header.getIndex(), null);

			} else if (item instanceof EventItem) {

				CombiCalendarListFragment.EventViewHolder eventVH = (CombiCalendarListFragment.EventViewHolder) vh;
				final EventItem eventItem = (EventItem) CombiCalendarListFragment.this.items.get(position);
				String locationNotSpecified = DataHelper.getDatabaseString(CombiCalendarListFragment.this.getString(R.string.lp_onlineMeeting));
				String location = ((EventItem) item).getCalendarItem().getMeetingDescription();
				eventVH.dateView.setText(eventItem.getDate());
				eventVH.titleView.setText(eventItem.getTitle());
				eventVH.descriptionView.setText(eventItem.getDescription());
				eventVH.colourView.setBackgroundColor(eventItem.getColor());
				// Falls back to the online-meeting string when the calendar item has no meeting
				// description; the line is visible only for meeting items.
				eventVH.meetingView.setText(location != null ? location : locationNotSpecified);
				eventVH.meetingView.setVisibility(eventItem.getCalendarItem().isMeeting() ? View.VISIBLE : View.GONE);

				// Each id is a resource prefix plus the item's section id and index, for example
				// prefix + "2_0" for the first event of section 2.
				CombiCalendarListFragment.this.contentDescriptionHelper.setContentDescriptionValue(eventVH.dateView,
						CombiCalendarListFragment.this.getString(R.string.id_event_time_) + eventItem.getSectionId() + "_" + eventItem.getIndex(), null);
				CombiCalendarListFragment.this.contentDescriptionHelper.setContentDescriptionValue(eventVH.titleView,
						CombiCalendarListFragment.this.getString(R.string.id_event_name_) + eventItem.getSectionId() + "_" + eventItem.getIndex(), null);
				CombiCalendarListFragment.this.contentDescriptionHelper.setContentDescriptionValue(eventVH.descriptionView,
						CombiCalendarListFragment.this.getString(R.string.id_event_detail_) + eventItem.getSectionId() + "_" + eventItem.getIndex(), null);
				CombiCalendarListFragment.this.contentDescriptionHelper.setContentDescriptionValue(eventVH.colourView,
						CombiCalendarListFragment.this.getString(R.string.id_calendar_type_color_) + CombiCalendarHelper.getCalendarPositionForType(CombiCalendarListFragment.this.getActivity(), eventItem.getCalendarItem().getCalendarName()), null);

				CombiCalendarListFragment.this.contentDescriptionHelper.setContentDescriptionValue(eventVH.itemView, CombiCalendarListFragment.this.getString(R.string.id_btn_event_details_) + eventItem.getSectionId(), null);

				// The click passes the calendar item and its colour under _calendarItem and
				// _colour to whichever parent kind hosts the list; any other parent ignores the
				// click.
				eventVH.itemView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						CalendarItem c = eventItem.getCalendarItem();
						if (c != null) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("_calendarItem", c);
							bundle.putInt("_colour", eventItem.getColor());

							if (CombiCalendarListFragment.this.getParentFragment() instanceof CombiCalendarFragment) {
								((CombiCalendarFragment) CombiCalendarListFragment.this.getParentFragment())
										.
												showDetails(bundle);
							} else if (CombiCalendarListFragment.this.getParentFragment() instanceof BeaconCheckinHistroyFragment) {
								((BeaconCheckinHistroyFragment) CombiCalendarListFragment.this.getParentFragment())
										.showDetail(bundle);
							}
						}
					}
				});

				// Both checks are needed: without check-ins the icon area is left untouched, and
				// without a context the application object cannot be reached.
				if (CombiCalendarListFragment.this.showCheckin && CombiCalendarListFragment.this.getContext() != null) {

					cmApp app = (cmApp) CombiCalendarListFragment.this.getContext().getApplicationContext();
					Drawable drawable = null;

					// Any attendanceExclude value other than "false" (case ignored) hides the
					// check-in area; a null value counts as not excluded.
					if (eventItem.getCalendarItem().getAttendanceExclude() != null && !eventItem.getCalendarItem().getAttendanceExclude().equalsIgnoreCase("false")) {
						eventVH.checkInTypeLayout.setVisibility(View.GONE);
					} else {
						eventVH.checkInTypeLayout.setVisibility(View.VISIBLE);

						// A missing event reference becomes an empty string for the check-in
						// lookup.
						String linksrc = eventItem.getCalendarItem().getEventRef() == null ? "" : eventItem.getCalendarItem().getEventRef();

						if (app == null) {
							app = (cmApp) CombiCalendarListFragment.this.getActivity().getApplication();
						}

						AttendanceCheckin checkIn = null;

						// With no attendance reference, checkIn stays null and the event falls
						// through to the queue and time checks.
						if (CombiCalendarListFragment.this.attendanceCheckinRef != null) {
							checkIn = app.dh.getAttendanceCheckinItems(CombiCalendarListFragment.this.attendanceCheckinRef.getId(), linksrc);
						}

						if (checkIn != null) { //It has been checked in

							try {
								// A type code that is not a number is only logged, leaving
								// drawable null so no icon is shown.
								drawable = this.getCheckInIcon(Integer.parseInt(checkIn.getTypeOfCheckIn()));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						} else {
							//Check if there is a queue item
							if (eventItem.getCalendarItem().getEventRef() != null && app.dh.getAttendanceQueueItem(app.profileId, eventItem.getCalendarItem().getEventRef()) != null) {
								// A check-in still waiting in the upload queue shows an hourglass
								// in place of a result.
								drawable = CombiCalendarListFragment.this.getResources().getDrawable(R.drawable.ic_hourglass);
							}

							// Only events with neither a recorded nor a queued check-in reach the
							// past or future test.
							if (drawable == null) {
								//Next check if it is in the future or past

								long currentTimeInMillis = System.currentTimeMillis();
								long padding = 0;

								try {
									// The padding setting is in seconds. A missing or non-numeric
									// value is caught and leaves a padding of 0.
									padding = Long.parseLong((String) app.defaults.get("attendanceEndPadding")) * 1000;
								} catch (Exception e) {
									e.printStackTrace();
								}

								// An event counts as past from its end minus the padding. Example:
								// end 10:00 and padding 900 give a cutoff of 09:45, so from 09:45
								// on it gets icon 0, and before that icon 11, which shows nothing.
								if (currentTimeInMillis >= eventItem.getCalendarItem().getEnd().getTime() - padding) { //It is in the past

									drawable = this.getCheckInIcon(0);

								} else { //It is in the future.

									drawable = this.getCheckInIcon(11);
								}
							}
						}

						// A null drawable clears any icon left on a recycled row.
						eventVH.checkInTypeImage.setImageDrawable(drawable);
					}
				}
			}
		}

		/**
		 * Inflates the row layout for the view type chosen in getItemViewType, with type 3 and any
		 * other type using the loading layout.
		 */
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
			if (type == 1) {

				View view = CombiCalendarListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.listitem_combi_calendar_header, viewGroup, false);
				return new CombiCalendarListFragment.HeaderViewHolder(view);

			} else if (type == 2) {

				View view = CombiCalendarListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.listitem_combi_calendar_item, viewGroup, false);
				return new CombiCalendarListFragment.EventViewHolder(view);

			} else {

				View view = CombiCalendarListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.listitem_combi_calendar_loading, viewGroup, false);
				return new CombiCalendarListFragment.LoadingViewHolder(view);
			}
		}
	}

	/**
	 * Caches the event row's views once per inflated row so binding avoids repeated lookups.
	 */
	private class EventViewHolder extends RecyclerView.ViewHolder {

		public TextView dateView;
		public TextView descriptionView;
		public View colourView;
		public TextView titleView;
		public TextView meetingView;
		public LinearLayout checkInTypeLayout;
		public ImageView checkInTypeImage;

		public EventViewHolder(View view) {

			super(view);

			this.dateView = (TextView) view.findViewById(R.id.tvDate);
			this.titleView = (TextView) view.findViewById(R.id.tvTitle);
			this.descriptionView = (TextView) view.findViewById(R.id.tvDescription);
			this.colourView = view.findViewById(R.id.vColour);
			this.checkInTypeLayout = (LinearLayout) view.findViewById(R.id.llCheckInType);
			this.checkInTypeImage = (ImageView) view.findViewById(R.id.ivCheckInType);
			this.meetingView = (TextView) view.findViewById(R.id.meetingDescription);

		}
	}

	/**
	 * Holds only the day title of a header row.
	 */
	private class HeaderViewHolder extends RecyclerView.ViewHolder {

		public TextView titleView;

		public HeaderViewHolder(View view) {

			super(view);

			this.titleView = (TextView) view.findViewById(R.id.tvTitle);
		}
	}

	/**
	 * Holds no views; the loading layout is shown as is.
	 */
	private class LoadingViewHolder extends RecyclerView.ViewHolder {

		public LoadingViewHolder(View view) {
			super(view);
		}
	}
}
