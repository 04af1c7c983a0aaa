/*
 * Shows a bottom-sheet dialog that lists the cached calendar types with a tick for each one shown
 * in the combined calendar. newInstance stores the start time in the arguments field, and onCreate
 * reads it back, so the sheet must be built through newInstance. onCreate loads the calendar
 * buckets for the date range, fills calendarItems from TTStateManager's calendar views with their
 * current selection, and attaches the adapter. Tapping a row changes its CalendarItem2 in place
 * through CalendarItemClickListener. The done button gathers the selected types, writes them to
 * TTStateManager and shared preferences, tells the listener and closes the dialog.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucket;
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketExtensionsKt;
import com.pelnobex.campusm.util.timetable.bucket.CalendarBucketUtil;
import com.pelnobex.campusm.util.timetable.main.CalendarCache;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;
import com.pelnobex.campusm.view.CollapsingView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class CombiCalendarSelectSheet extends Dialog {

  private CollapsingView collapseView;

  private LinearLayoutManager layoutManager;
  private RecyclerView recyclerView;
  private CalendarAdapter adapter;
  private LayoutInflater inflater;
  /**
   * Holds only the "startTime" millis that newInstance puts in; it is a plain field and onCreate
   * reads it without a null check.
   */
  private Bundle arguments;

  private OnCalendarsSelectedListener selectedListener;

  /**
   * Filled in onCreate; onBindViewHolder reads it for every row's last-updated text and error
   * icon.
   */
  private Collection<CalendarBucket> calendarBuckets;


  private SharedPreferences preferences;

  public CombiCalendarSelectSheet(@NonNull Context context, int themeResID) {
    super(context, themeResID);
  }

  /**
   * onCreate dereferences arguments, so a sheet built with the plain constructor fails when it is
   * created.
   */
  public static CombiCalendarSelectSheet newInstance(@NonNull Context context, Calendar startTime) {

    CombiCalendarSelectSheet sheet = new CombiCalendarSelectSheet(context, R.style.BottomSheetStyle);

    Bundle args = new Bundle();
    args.putLong("startTime", startTime.getTimeInMillis());
    sheet.arguments = args;

    return sheet;
  }


  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.dialog_combi_calendar_select_sheet);

    collapseView = findViewById(R.id.cvCollapse);

    recyclerView = findViewById(R.id.rvItems);
    recyclerView.setContentDescription("calendarType_table");
    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

    //set up title
    TextView title = findViewById(R.id.tvTitle);
    title.setText(DataHelper.getDatabaseString(getContext().getString(R.string.lp_selectCalendar)));

    Window window = getWindow();
    if (window != null) {
      window.setGravity(Gravity.BOTTOM);
    }

    layoutManager = new LinearLayoutManager(getContext());
    adapter = new CalendarAdapter();

    // Full width with wrapped height, so the collapsing view is only as tall as its content within
    // the window size set below.
    collapseView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // A collapse gesture closes the dialog without saving, so changes made by tapping rows are
    // kept only if the done button is pressed.
    collapseView.setCollapseListener(
      new CollapsingView.CollapseListener() {
        @Override
        public void onCollapse() {
          dismiss();
        }
      });

    collapseView.setEnabled(true);

    // The end time is built from the start by two getDateNextWeek steps and then getEndOfWeek. The
    // buckets in that range supply the last-updated time and the error state for each type.
    Calendar startTime = TTCalendarUtilKt.toCalendar(arguments.getLong("startTime"));
    Calendar endTime = TTCalendarUtilKt.getDateNextWeek(startTime);
    endTime = TTCalendarUtilKt.getDateNextWeek(endTime);
    endTime = TTCalendarUtilKt.getEndOfWeek(endTime);

    calendarBuckets = CalendarBucketUtil.INSTANCE.getBucketsInRange(startTime, endTime);

    // The cast needs the application object to be cmApp. Its profileId is part of the preference
    // key used below.
    final cmApp app = (cmApp) getContext().getApplicationContext();

    //set up done button, which saves the selected calendar types
    Button done = findViewById(R.id.btnDone);
    done.setText(DataHelper.getDatabaseString(getContext().getString(R.string.lp_done)));
    done.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Types are collected in list order. If nothing is selected, an empty list is still
          // stored, saved and sent to the listener.
          ArrayList<String> selected = new ArrayList<>();
          for (CalendarItem2 item : calendarItems) {
            if (item.isSelected()) {
              selected.add(item.getCalType());
            }
          }

          // The selection is set before persist is called, so the state that gets persisted
          // includes this selection.
          TTStateManager.INSTANCE.setSelectedCalTypes(selected);
          TTStateManager.INSTANCE.persist(getContext());

          Gson gson = new Gson();
          // The key is profileId + ":_combiSelectedCalendars", so each profile keeps its own
          // selection. The value is a JSON array such as ["a","b"]. apply() writes in the
          // background.
          preferences.edit().putString(app.profileId + ":" + "_combiSelectedCalendars", gson.toJson(selected)).apply();


          // The listener is optional; without one, the selection is only stored and the dialog
          // closes.
          if (selectedListener != null) {
            selectedListener.onCalendarsSelected(selected.toArray(new String[selected.size()]));
          }
          dismiss();
        }
      });
    done.setContentDescription("btn_done");

    // If the width dimension is zero or less, setLayout is skipped, and the computed height is not
    // applied either.
    int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.combi_bottom_sheet_width);
    if (getWindow() != null) {

      DisplayMetrics metrics = new DisplayMetrics();
      getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

      // In portrait the height is capped at half the screen, otherwise at three quarters. For
      // example, 1080x1920 portrait gives 960 px, and 1920x1080 landscape gives 810 px.
      double heightFactor = metrics.heightPixels > metrics.widthPixels ? 0.5 : 0.75;
      int maxHeight = (int) (metrics.heightPixels * heightFactor);

      if (maxWidth > 0) {
        getWindow().setLayout(maxWidth, maxHeight);
      }
    }

    //set up calendar types
    Collection<CalendarCache> caches = TTStateManager.INSTANCE.getCalendarViews();
    // One row per cached calendar view, in the collection's order, with its colour from
    // CombiCalendarHelper and its tick from the state manager's current selection.
    for (CalendarCache cache : caches) {
      String calType = cache.getCalType();
      int colour = CombiCalendarHelper.getCalendarColor(getContext(), calType);
      boolean selected = TTStateManager.INSTANCE.isCalTypeSelected(calType);
      calendarItems.add(new CalendarItem2(calType, cache.getDesc(), colour, selected));
    }

    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }

    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
  }

  public void setOnCalendarSelectedListener(OnCalendarsSelectedListener listener) {
    this.selectedListener = listener;
  }

  public abstract static class OnCalendarsSelectedListener {

    public abstract void onCalendarsSelected(String[] calendars);
  }

  /**
   * Shared by the adapter, CalendarItemClickListener and the done button. Rows refer to the same
   * CalendarItem2 objects, so a tap changes the data the done button reads.
   */
  List<CalendarItem2> calendarItems = new ArrayList<>();

  /**
   * Looks up each row's subviews once per inflated row so they can be reused when the row is bound
   * again.
   */
  class CalendarViewHolder extends RecyclerView.ViewHolder {

    public View colourView;
    public ImageView checkIcon;
    public TextView titleView;
    public FrameLayout checkContainer;
    public TextView lastUpdatedView;
    public ImageView lastUpdatedIcon;

    public CalendarViewHolder(View view) {
      super(view);

      colourView = view.findViewById(R.id.vColour);
      checkIcon = (ImageView) view.findViewById(R.id.ivCheck);
      titleView = (TextView) view.findViewById(R.id.tvTitle);
      checkContainer = (FrameLayout) view.findViewById(R.id.fvCheck);
      lastUpdatedView = (TextView) view.findViewById(R.id.tvLUD);
      lastUpdatedIcon = (ImageView) view.findViewById(R.id.ivLUD);
    }

  }

  class CalendarAdapter extends RecyclerView.Adapter {

    /**
     * Gives CalendarItemClickListener access to the sheet's calendarItems through the adapter.
     */
    final CombiCalendarSelectSheet sheet = CombiCalendarSelectSheet.this;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      // attachToRoot is false because RecyclerView adds the row to the parent itself.
      View view = inflater.inflate(R.layout.listitem_combi_calendar_select, parent, false);

      return new CalendarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {

      final CalendarViewHolder viewHolder = (CalendarViewHolder) vh;

      final CalendarItem2 item = calendarItems.get(position);
      viewHolder.titleView.setText(item.getDescription());
      viewHolder.titleView.setContentDescription("calendar_type_name_" + position);

      //generate background drawable colouring
      viewHolder.checkContainer.setBackground(generateCirclePaddedBackground(item.getColor()));

      viewHolder.colourView.setBackgroundColor(item.getColor());
      viewHolder.colourView.setContentDescription("calendar_type_color_" + position);


      viewHolder.checkIcon.setImageResource(R.drawable.ic_combi_tick);

      // A zero-duration animation sets the rotation at once and the alpha is set directly, so a
      // recycled holder drops the tick state of its previous item.
      if(item.isSelected()) {
        viewHolder.checkIcon.animate().setDuration(0l).rotation(0).start();
        viewHolder.checkIcon.setAlpha(1f);
      } else {
        viewHolder.checkIcon.animate().setDuration(0l).rotation(-30).start();
        viewHolder.checkIcon.setAlpha(0f);
      }
      viewHolder.checkIcon.setContentDescription("tick_" + position);


      TTStateManager stateManager = TTStateManager.INSTANCE;
      // With data loaded, every row shows the same last-updated text taken from all buckets, but
      // the hazard icon depends only on that row's type having an error. Without data, each row
      // shows the service-unavailable text and the hazard icon.
      if(stateManager.hasData()) {
        viewHolder.lastUpdatedView.setText(DateHelper.getDateDiff(CalendarBucketExtensionsKt.lastUpdated(calendarBuckets), false, getContext().getApplicationContext()));
        String error = CalendarBucketExtensionsKt.lastError(calendarBuckets, item.getCalType());
        if (error != null) {
          //show an error icon if the calendars source had an error
          viewHolder.lastUpdatedIcon.setImageResource(R.drawable.ic_hazard);
        } else {
          viewHolder.lastUpdatedIcon.setImageResource(R.drawable.ic_lastrefresh);
        }
      } else {
        //no data loaded
        viewHolder.lastUpdatedView.setText(DataHelper.getDatabaseString(getContext().getString(R.string.lp_calServiceUnavailable)));
        viewHolder.lastUpdatedIcon.setImageResource(R.drawable.ic_hazard);
      }

      viewHolder.itemView.setContentDescription("calendar_type_cell_" + position);


      // A new listener is attached on each bind. It reads the adapter position when the tap
      // happens, not the position passed in here.
      viewHolder.itemView.setOnClickListener(new CalendarItemClickListener(this, viewHolder));
    }


    @Override
    public int getItemCount() {
      return calendarItems.size();
    }
  }

  /**
   * SRC_ATOP paints the colour only where the circle drawable already has pixels, so the circle
   * keeps its shape and takes the calendar's colour.
   */
  private Drawable generateCirclePaddedBackground(int color) {
    Resources resources = getContext().getResources();
    Drawable drawable = resources.getDrawable(R.drawable.bg_combi_calendar_circle);
    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    return drawable;
  }


  /**
   * Row model for one calendar type. Only the selected flag can change after construction.
   */
  class CalendarItem2 {

    private String calType;
    private String description;
    private int color;
    private boolean selected;

    public CalendarItem2(String calType, String description, int color, boolean selected) {
      this.calType = calType;
      this.description = description;
      this.color = color;
      this.selected = selected;
    }


    public String getCalType() {
      return calType;
    }

    public int getColor() {
      return color;
    }

    public String getDescription() {
      return description;
    }

    public boolean isSelected() {
      return selected;
    }

    public void setSelected(boolean selected) {
      this.selected = selected;
    }
  }
}
