/*
 * Shows a week-by-week timetable pager centred on a focus date, and coordinates its data loading
 * and re-authentication. The adapter builds 105 week pages from focusTime, and currentPage tracks
 * the selected one; both survive recreation through the saved state bundle. Pages call
 * getDataFromNetwork, which throttles itself with fetchStarted and hands results to
 * CalendarFetchCallback. reload runs the full startup refresh on its own thread and then rebuilds
 * the pager. When sign-in is needed, navigateToReauth or startReauthentication picks a path by the
 * service's profile type, and every successful route ends in reload.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.AuthorizingFragmentListener;
import com.pelnobex.campusm.fragment.CMAUTHAuthoriseWebFragment;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketExtensionsKt;
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketUtil;
import com.pelnobex.campusm.util.timetable.data.TTResponse;
import com.pelnobex.campusm.util.timetable.main.TTMain;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;
import com.pelnobex.campusm.util.timetable.services.TTService;
import com.pelnobex.campusm.util.timetable.services.TTServiceCreator;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import java.util.Calendar;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Blended calendar (screen 47): a pager of weeks, each a CombiCalendarListFragment, around the
 * focus date (today, or the date picked from the speed dial). The speed dial also opens the
 * calendar filter sheet. The pages ask this fragment to fetch; a fetch that needs the user to sign
 * in again is answered with the web, OAuth or password re-authentication of the CAL service.
 */
public class CombiCalendarFragment extends Fragment implements OAuthHelper.OAuthLoginListener,
		OAuthHelper.oAuthRefreshHelperListener {

	static final String TAG = CombiCalendarFragment.class.getSimpleName();

	/**
	 * The pager reaches this many weeks before and after the focus week, which is the middle page.
	 */
	private static final int WEEKS_EACH_SIDE = 52;
	/**
	 * Saved-state keys: onSaveInstanceState writes both and onCreate reads them back.
	 */
	private static final String STATE_FOCUS_TIME = "_focusTime";
	private static final String STATE_PAGE = "_page";
	/**
	 * Ten seconds. If a refresh started at t=0 has had no answer, a call at t=4000 is dropped and
	 * one at t=10000 goes ahead.
	 */
	private static final long FETCH_GUARD_MILLIS = 10000L;

	/**
	 * Speed-dial views, animated by FabAnimationRunnable (open) and FabAnimatorListener (close).
	 */
	View speedDialLayout;
	View moreButton;
	View dateSelectLayout;
	View calendarSelectLayout;
	View gotoTodayLayout;
	/**
	 * Read by the more button only; closeSpeedDial does not check it.
	 */
	boolean animating = false;

	private ViewPager viewPager;
	private Calendar focusTime = Calendar.getInstance();
	/**
	 * Starts on the middle page, index 52, which holds the focus week.
	 */
	private int currentPage = WEEKS_EACH_SIDE;
	private String title;
	private OAuthHelper oAuthHelper;
	/**
	 * When the running week refresh started (0: none), so the pages created together ask once. A
	 * refresh whose answer never comes stops blocking new ones after FETCH_GUARD_MILLIS.
	 */
	private volatile long fetchStarted = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// If the key is absent, the current time is kept.
			focusTime.setTimeInMillis(savedInstanceState.getLong(STATE_FOCUS_TIME, focusTime.getTimeInMillis()));
			currentPage = savedInstanceState.getInt(STATE_PAGE, WEEKS_EACH_SIDE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_combi_calendar, container, false);
		cmApp app = (cmApp) getActivity().getApplication();

		// The "desc" argument wins; without arguments or without that key, the title comes from
		// the localised database string.
		title = getArguments() != null ? getArguments().getString("desc") : null;
		if (title == null) {
			title = DataHelper.getDatabaseString(getString(R.string.lp_blendedView));
		}

		viewPager = (ViewPager) view.findViewById(R.id.vpWeeks);
		speedDialLayout = view.findViewById(R.id.llSpeedDial);
		moreButton = view.findViewById(R.id.btnMore);
		gotoTodayLayout = view.findViewById(R.id.llGotoToday);
		dateSelectLayout = view.findViewById(R.id.llDateSelect);
		calendarSelectLayout = view.findViewById(R.id.llCalendarSelect);

		((TextView) view.findViewById(R.id.tvGotoToday)).setText(DataHelper.getDatabaseString(getString(R.string.lp_goToToday)));
		((TextView) view.findViewById(R.id.tvDateSelect)).setText(DataHelper.getDatabaseString(getString(R.string.lp_selectDate)));
		((TextView) view.findViewById(R.id.tvCalendarSelect)).setText(DataHelper.getDatabaseString(getString(R.string.lp_selectCalendar)));
		// Fixed identifiers, not localised, unlike the labels set just above.
		moreButton.setContentDescription("btn_more");
		gotoTodayLayout.setContentDescription("btn_goto_today");
		dateSelectLayout.setContentDescription("btn_select_date");
		calendarSelectLayout.setContentDescription("btn_select_calendar");

		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap during an animation is ignored, so open and close cannot overlap.
				if (animating) return;
				if (speedDialLayout.getVisibility() == View.VISIBLE) {
					closeSpeedDial();
				} else {
					// Opening runs the runnable directly on the UI thread, not posted.
					new FabAnimationRunnable(CombiCalendarFragment.this).run();
				}
			}
		});
		// A tap beside the options closes the speed dial.
		speedDialLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSpeedDial();
			}
		});
		gotoTodayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSpeedDial();
				// showWeekOf also resets to the middle page, so today's week is shown without
				// scrolling.
				showWeekOf(Calendar.getInstance());
			}
		});
		dateSelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSpeedDial();
				// The picker opens on the first day of the week being viewed, not on focusTime.
				// After paging two weeks right from focus 10 March, it opens 14 days after the
				// start of that week.
				Calendar shown = getWeekStart(currentPage);
				new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
						Calendar date = Calendar.getInstance();
						// DatePicker months are 0-based like Calendar's, so they pass straight
						// through. set keeps the current time of day, so the date goes through
						// getMidnight before becoming the focus.
						date.set(year, month, dayOfMonth);
						showWeekOf(TTCalendarUtilKt.getMidnight(date));
					}
				}, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		calendarSelectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSpeedDial();
				CombiCalendarSelectSheet sheet = CombiCalendarSelectSheet.newInstance(getActivity(), getWeekStart(currentPage));
				sheet.setOnCalendarSelectedListener(new CombiCalendarSelectSheet.OnCalendarsSelectedListener() {
					@Override
					public void onCalendarsSelected(String[] calendars) {
						// The pages redraw themselves for the new selection; only stale data is
						// fetched again.
						Calendar start = getWeekStart(currentPage);
						// Only the shown week is checked, although getDataFromNetwork then
						// refreshes that week and both neighbours.
						if (CalendarBucketExtensionsKt.isStale(CalendarBucketUtil.INSTANCE.getBucketsInRange(start, TTCalendarUtilKt.getEndOfWeek(start)))) {
							getDataFromNetwork();
						}
					}
				});
				sheet.show();
			}
		});

		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the saved state, the date picker, the filter sheet and fetches in step
				// with the page the user is on.
				currentPage = position;
			}
		});

		// The pager is built before the data check, so when data already exists the pages show at
		// once.
		setUpPager();

		// Without calendar views nothing can be shown yet: the full timetable refresh runs first
		// and the pager is rebuilt when it ends.
		if (!TTStateManager.INSTANCE.hasData()) {
			reload();
		}

		// Counts a page visit under the resolved title.
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(title);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong(STATE_FOCUS_TIME, focusTime.getTimeInMillis());
		outState.putInt(STATE_PAGE, currentPage);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// RefreshRunnable may still arrive; without a view there is no pager to rebuild.
		viewPager = null;
	}

	/**
	 * Builds a new set of week pages around focusTime and shows currentPage.
	 */
	void setUpPager() {
		if (viewPager == null || !isAdded()) return;
		// The old adapter removes its own pages. Pages that the child fragment manager kept (after
		// a recreation or a return from the back stack) belong to no adapter and are removed here.
		viewPager.setAdapter(null);
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction transaction = null;
		for (Fragment page : fragmentManager.getFragments()) {
			if (page instanceof CombiCalendarListFragment) {
				if (transaction == null) transaction = fragmentManager.beginTransaction();
				transaction.remove(page);
			}
		}
		// The removal completes before the new adapter adds pages. Allowing state loss avoids an
		// exception when this runs after state was saved.
		if (transaction != null) transaction.commitNowAllowingStateLoss();

		viewPager.setAdapter(new WeekPagerAdapter(fragmentManager));
		// false jumps without the scroll animation.
		viewPager.setCurrentItem(currentPage, false);
	}

	/**
	 * Refreshes the shown week and its neighbours (the pages the pager keeps), marking them stale
	 * first. The pages follow the new data through TTStateManager.
	 */
	void getDataFromNetwork() {
		// A finished fetch resets fetchStarted to 0 in CalendarFetchCallback, so the next call
		// passes at once. Only an unanswered one blocks for the guard window.
		long now = System.currentTimeMillis();
		if (!isAdded() || now - fetchStarted < FETCH_GUARD_MILLIS) return;
		fetchStarted = now;
		// The range is clamped to pages 0 and 104. At page 52 it runs from the start of week 51 to
		// the end of week 53; at page 0 it covers weeks 0 and 1 only.
		Calendar start = getWeekStart(Math.max(currentPage - 1, 0));
		Calendar end = TTCalendarUtilKt.getEndOfWeek(getWeekStart(Math.min(currentPage + 1, WEEKS_EACH_SIDE * 2)));
		TTMain.INSTANCE.refreshEventsForRange(getActivity().getApplicationContext(), start, end, new CalendarFetchCallback(this));
	}

	/**
	 * Opens the details of a tapped event ("_calendarItem", "_colour") as a screen of its own;
	 * back returns to this week.
	 */
	void showDetails(Bundle bundle) {
		if (!isAdded()) return;
		((FragmentHolder) getActivity()).navigate(48, new CombiCalendarDetailsFragment(), bundle);
	}

	/**
	 * SSO and CMAUTH sign-in pages; when the page reports success the timetable is loaded again.
	 */
	static void navigateToReauth(final CombiCalendarFragment fragment, String redirectUrl) {
		// Static with the fragment passed in, so the listener below reloads that instance.
		if (!fragment.isAdded()) return;
		cmApp app = (cmApp) fragment.getActivity().getApplication();
		FragmentHolder holder = (FragmentHolder) fragment.getActivity();
		AuthorizingFragmentListener listener = new AuthorizingFragmentListener() {
			@Override
			public void finishedWebPageAuthorising() {
				fragment.reload();
			}
		};
		TTService.ProfileType type = TTServiceCreator.getProfileType(app);
		if (type == TTService.ProfileType.CMAUTH_PROFILE) {
			// CMAUTH gets the service access id; SSO below gets null in that slot.
			CMAUTHAuthoriseWebFragment.NavigateToCMAUTHReauth(holder, redirectUrl, TTServiceCreator.getAccessId(app), listener);
		} else if (type == TTService.ProfileType.SSO_PROFILE) {
			SSOAuthoriseWebFragment.NavigateToSSOReauth(holder, redirectUrl, null, listener);
		} else {
			// Any other profile type is only logged, and nothing is shown to the user.
			Dbg.e(TAG, "No sign-in page for calendar access type " + type);
		}
	}

	/**
	 * OAuth: refresh the token, or authorise again when there is none. Stored username and
	 * password: ask for the password again. Either way the timetable is loaded again afterwards.
	 */
	static void startReauthentication(final CombiCalendarFragment fragment) {
		if (!fragment.isAdded()) return;
		Activity activity = fragment.getActivity();
		cmApp app = (cmApp) activity.getApplication();
		TTService.ProfileType type = TTServiceCreator.getProfileType(app);
		if (type == TTService.ProfileType.OAUTH_PROFILE) {
			// A new helper replaces any earlier one. Its listeners point back at this fragment, so
			// authComplete and the token and refresh callbacks arrive here.
			fragment.oAuthHelper = new OAuthHelper();
			fragment.oAuthHelper.loginListener = fragment;
			fragment.oAuthHelper.refreshListener = fragment;
			fragment.oAuthHelper.doReauthentication(TTServiceCreator.getAccessId(app), true, activity);
		} else if (type == TTService.ProfileType.SIMPLE) {
			// Simple profiles re-enter the password for the CAL service; reload runs only after
			// the dialog completes.
			app.createPasswordPromptForCalendarView("CAL", activity, new cmApp.OnAlertDialogCompleteListener() {
				@Override
				public void onComplete() {
					fragment.reload();
				}
			});
		} else {
			// SSO and CMAUTH sign in through the redirect page (navigateToReauth).
			Dbg.e(TAG, "Reauthentication required for calendar access type " + type);
		}
	}

	@Override
	public void authComplete(String code, String serviceAccessId) {
		// Ignored when detached, or when no OAuth reauthentication was started from this fragment.
		if (!isAdded() || oAuthHelper == null) return;
		HashMap<String, String> settings = ((cmApp) getActivity().getApplication()).getDetailsForServiceId(serviceAccessId);
		// The callback type comes from the settings stored for that service access id.
		oAuthHelper.doUdateTokenWithCode(getActivity(), code, serviceAccessId, settings.get("oAuthCallbackType"));
	}

	@Override
	public void oAuthTokenComplete(String serviceAccessId) {
		reload();
	}

	@Override
	public void oAuthTokenFailed(String serviceAccessId) {
		// Failures are only logged; the calendar keeps whatever data it had.
		Dbg.d(TAG, "Couldn't get a new token");
	}

	@Override
	public void refreshComplete(String serviceAccessId) {
		reload();
	}

	@Override
	public void refreshFailed(String serviceAccessId, int reason) {
		Dbg.d(TAG, "Couldn't refresh token");
	}

	private void reload() {
		// ReloadRunnable blocks until the refresh ends, so it runs on its own named thread, never
		// on the UI thread.
		new Thread(null, new ReloadRunnable(this), "combiCalendarReload").start();
	}

	private void showWeekOf(Calendar date) {
		focusTime = date;
		// Picking any date makes it the focus, so its week is always the middle page.
		currentPage = WEEKS_EACH_SIDE;
		setUpPager();
	}

	private void closeSpeedDial() {
		// No-op when already hidden, so every option can call it unconditionally.
		if (speedDialLayout.getVisibility() != View.VISIBLE) return;
		// Over 200 ms the more button turns back by 90 degrees while the dial fades out.
		// FabAnimatorListener is told when the fade ends.
		moreButton.animate().setDuration(200).rotationBy(-90f).start();
		speedDialLayout.animate().setDuration(200).alpha(0f).setListener(new FabAnimatorListener(this)).start();
	}

	/**
	 * First day of the week shown by a page; the middle page holds the week of focusTime.
	 */
	private Calendar getWeekStart(int position) {
		Calendar start = TTCalendarUtilKt.getStartOfWeek(focusTime);
		// Offset in whole weeks from the middle page. Position 50 gives (50 - 52) * 7 = -14 days;
		// position 104 gives +364.
		start.add(Calendar.DAY_OF_MONTH, (position - WEEKS_EACH_SIDE) * 7);
		return start;
	}

	/**
	 * Each getItem call builds a fresh page from the current focusTime, so changing the focus
	 * requires setUpPager to swap in a new adapter.
	 */
	private class WeekPagerAdapter extends FragmentAltPagerAdapter {

		WeekPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			// Week start as epoch milliseconds, as the page reads it.
			args.putLong(CombiCalendarListFragment.ARG_START_TIME, getWeekStart(position).getTimeInMillis());
			// Only the focus week scrolls to the focus time; the others start at their top.
			if (position == WEEKS_EACH_SIDE) {
				args.putLong(CombiCalendarListFragment.ARG_FOCUS_TIME, focusTime.getTimeInMillis());
			}
			Fragment page = new CombiCalendarListFragment();
			page.setArguments(args);
			return page;
		}

		@Override
		public int getCount() {
			// 52 weeks on each side plus the focus week: 105 pages, indexes 0 to 104.
			return WEEKS_EACH_SIDE * 2 + 1;
		}
	}

	/**
	 * Result of a fetch started here (it arrives on a background thread); ResponseRunnable handles
	 * it on the UI thread.
	 */
	static class CalendarFetchCallback implements Function1<TTResponse, Unit> {

		final CombiCalendarFragment fragment;

		CalendarFetchCallback(CombiCalendarFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public Unit invoke(TTResponse response) {
			// Reset before the activity check, so a response arriving after detachment still
			// unblocks later refreshes.
			fragment.fetchStarted = 0;
			Activity activity = fragment.getActivity();
			// With no activity the response is dropped and never reaches ResponseRunnable.
			if (activity != null) {
				activity.runOnUiThread(new ResponseRunnable(this, response));
			}
			return Unit.INSTANCE;
		}
	}

	/**
	 * Runs on a worker thread: the full timetable refresh (calendar views, then the months around
	 * today), which blocks until done; then RefreshRunnable rebuilds the pager on the UI thread.
	 */
	static class ReloadRunnable implements Runnable {

		final CombiCalendarFragment fragment;

		ReloadRunnable(CombiCalendarFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void run() {
			Context context = fragment.getContext();
			// No context means the fragment is detached, and nothing is refreshed.
			if (context == null) return;
			// Uses the same callback type as page fetches, so its responses also go through
			// ResponseRunnable.
			TTMain.INSTANCE.timeTableStartupRefresh(context.getApplicationContext(), Calendar.getInstance(), new CalendarFetchCallback(fragment));
			Activity activity = fragment.getActivity();
			if (activity != null) {
				// RefreshRunnable gets this runnable and, through it, the fragment. setUpPager
				// returns early if the view was destroyed meanwhile.
				activity.runOnUiThread(new RefreshRunnable(this));
			}
		}
	}
}
