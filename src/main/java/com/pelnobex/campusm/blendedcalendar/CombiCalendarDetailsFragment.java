/*
 * Shows the full details of one calendar item, passed in as a serialized argument together with an
 * accent colour. onCreateView builds a header text (start and end in device time, the event's own
 * time zone when it differs, the duration, the calendar name and extra descriptions). It also
 * fills the shared items list with location, online meeting, phone and lecturer rows and an
 * optional add-to-calendar row, which DetailAdapter renders in a RecyclerView. Taps on rows or
 * their icon buttons all go through performAction2, which maps an action code to an intent, the
 * action broker or in-app navigation. Scroll distance is summed into scrollOffset to show or hide
 * a shadow view.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.ContentDescriptionHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CombiCalendarDetailsFragment extends Fragment
{
  /**
   * Argument keys: the calendar item is read with getSerializable and the colour with getInt, both
   * in onCreateView.
   */
  public static final String ARG_CALENDAR_ITEM = "_calendarItem";
  public static final String ARG_COLOUR = "_colour"; 
  
  /**
   * RecyclerView view types returned by the two DisplayItem classes; onCreateViewHolder and
   * onBindViewHolder branch on them.
   */
  private final static int DETAIL_ITEM = 1; 
  private final static int ACTION_ROWITEM = 2; 
  
  /**
   * Action codes stored in Action and ActionRowItem and dispatched by the switch in
   * performAction2.
   */
  private final static int ACTION_MAP = 1; 
  private final static int ACTION_PHONE = 2; 
  private final static int ACTION_SMS = 3; 
  private final static int ACTION_EMAIL = 4; 
  private final static int ACTION_ADD_TO_CALENDER = 5;
  private final static int ACTION_GO_TO_MEETING = 6;
  
  /**
   * Detail kinds used in onBindViewHolder to pick accessibility labels; DET_TYPE_MEETING has no
   * label branch there.
   */
  private final static int DET_TYPE_LOCATION = 1;
  private final static int DET_TYPE_MEETING = 4;
  private final static int DET_TYPE_PHONE = 2;
  private final static int DET_TYPE_LECTURER = 3;
  
  //Name of this class for tagging debug messages.
  private static final String TAG = CombiCalendarDetailsFragment.class.getSimpleName();   
  
  private CalendarItem calendarItem;
  /**
   * Stays black when no colour argument is supplied; tints row titles, action icons and the colour
   * strip.
   */
  private int colour = Color.BLACK;
  /**
   * Kept on the fragment rather than the view, so when the view is recreated the list is still
   * filled and populateDetails is told to skip rebuilding it.
   */
  private ArrayList<DisplayItem> items = new ArrayList<DisplayItem>();
  private RecyclerView recyclerView;
  private View shadowView;
  private CombiLinearLayoutManager layoutManager;
  private DetailAdapter adapter;
  /**
   * Sum of vertical scroll deltas since the view was created, compared with minTouchArea to toggle
   * the shadow.
   */
  private int scrollOffset = 0;
  /**
   * Dimension in pixels, reused as the shadow threshold, the square size of each action button and
   * the top inset of the first row.
   */
  private float minTouchArea;
  /**
   * Resource id resolved from the theme's selectableItemBackground attribute, used as the
   * background of each icon button.
   */
  private int selectableBackgroundRes;
  
  private ContentDescriptionHelper contentDescriptionHelper = null;
  /**
   * Built in onCreateView from the app default "timeDateFormat" passed through
   * CombiCalendarHelper, in the device's default locale.
   */
  private SimpleDateFormat dateFormat;

  TextView showMoreButton;
  TextView descriptionView;

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Re-reads the offset from the view after a configuration change and then re-applies the
    // shadow rule.
    scrollOffset = recyclerView.getScrollY();
    updateShadowVisibility();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.fragment_combi_detail, container, false);
    // Without arguments calendarItem stays null and colour keeps its default.
    if (getArguments() != null) {
      calendarItem = (CalendarItem) getArguments().getSerializable(ARG_CALENDAR_ITEM);
      colour = getArguments().getInt(ARG_COLOUR, colour);
    }
    
    cmApp app = (cmApp) getActivity().getApplication();
    contentDescriptionHelper = new ContentDescriptionHelper(app);
    // Must be created before populateDetails runs, because the header text formats every time with
    // it.
    dateFormat = new SimpleDateFormat(
          CombiCalendarHelper.makeDateFormatStringTakeUser24hPref(getActivity(),
              app.defaults.getProperty("timeDateFormat")), Locale.getDefault());
    
    recyclerView = (RecyclerView) view.findViewById(R.id.rvItems);
    shadowView = view.findViewById(R.id.vShadow);
    
    layoutManager = new CombiLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    adapter = new DetailAdapter();
    minTouchArea = getResources().getDimension(R.dimen.min_touch_area);
    TypedValue typedValue = new TypedValue();
    // resolveAttribute with resolveRefs true yields the drawable's resource id in resourceId,
    // which setBackgroundResource needs later.
    getActivity().getTheme().resolveAttribute(androidx.appcompat.R.attr.selectableItemBackground, typedValue, true);
    selectableBackgroundRes = typedValue.resourceId;
    
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
    recyclerView.addItemDecoration(new EdgeSpacingDecoration());
    // Reset because a recreated view starts scrolled to the top while this field survives on the
    // fragment.
    scrollOffset = 0;
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView rv, int dx, int dy) {
        super.onScrolled(rv, dx, dy);
        // dy is positive when scrolling down and negative when scrolling up, so the running sum
        // tracks the distance from the top.
        scrollOffset += dy;
        updateShadowVisibility();
      }
    });
    
    View v = view.findViewById(R.id.vColour);
    v.setBackgroundColor(colour);
    
    // The accessibility label joins a fixed prefix string with the calendar's position number from
    // CombiCalendarHelper.
    contentDescriptionHelper.setContentDescriptionValue(v, getString(R.string.id_calendar_type_color_) + CombiCalendarHelper.getCalendarPositionForType(getActivity(), calendarItem.getCalendarName()), null);
    
    // An empty list means the details have not been built yet; otherwise only the header text is
    // rebuilt and the existing rows are reused.
    if(items.size() == 0)
    {
      //Load the details first time
      populateDetails(view, false); 
    }
    else 
    {
      //Skip reloading the details we already have the details.
      populateDetails(view, true);
    }
    if (calendarItem != null) {
      // Add Insight Hits Here 
      cmApp campusmApp = (cmApp) getActivity().getApplication();
      // Records a page hit named after the item's first description.
      campusmApp.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, calendarItem.getDesc1());
    }
    return view;
  }
  
  
  @Override
  public void onResume()
  {
    super.onResume();
    ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(""); 
  }
  
  /**
   * Static, taking the fragment explicitly, so the click listeners created in the adapter can call
   * it with CombiCalendarDetailsFragment.this. Each action reads its data from c.calendarItem at
   * tap time, not from the row that was tapped.
   */
  static void performAction2(CombiCalendarDetailsFragment c, int actionType2)
  {
    Intent goToBrowser;
    
    switch (actionType2)
    {
      case ACTION_MAP:
        //Open up a mapsfrag with the related code
        //first check if a url has been provided to be used as a map action
        //if not then proceed with using the posCode
        try {
          String action = c.calendarItem.getLocUrl();
          // A non-empty location URL wins over the location code; the code is only consulted when
          // the URL is null or empty.
          if(action!=null && !action.equals(""))
          {
            //if our action is using campusm:// then use the action broker otherwise attempts to use an external action keyword
            if(action.contains("campusm://"))
            {
              //use the action broker
              ActionBroker myAB = new ActionBroker(c.getActivity());
              ActionBroker.ActionInstance myActionInstance = myAB.parseUrlAction(action);
              // When the current parser returns null the legacy parser is tried; its exception is
              // only logged, and the null result then falls through to the toast.
              if(myActionInstance==null)
              {
                try {
                  myActionInstance = myAB.parseUrlActionLegacy(action);
                }catch(Exception ee) {
                  Dbg.e("CombiCalendarDetailsFragment : case ACTION_MAP : ",""+ee.getMessage());
                }
              }

              if(myActionInstance!=null)
              {
                FragmentHolder fragmentHolder = (FragmentHolder) c.getActivity();
                fragmentHolder.performAction(myActionInstance);
              }
              else
              {
                Toast.makeText(c.getActivity(), "Couldn't find this location", Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              // URLs without the in-app scheme are opened with ACTION_VIEW by whatever app handles
              // them.
              goToBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
              c.startActivity(goToBrowser);
            }
          }
          else
          {
            if(c.calendarItem.getLocCode()!=null)
            {
              cmApp theApp = (cmApp) c.getActivity().getApplication();
              String posCode = c.calendarItem.getLocCode();
              // Only the first segment before "%,%" is used, e.g. "A12%,%B7" gives "A12"; a code
              // without the separator is used whole. A string made only of separators splits to an
              // empty array, so the length check keeps the original value.
              String[] tmpPosCode = posCode.split("%,%");
              if(tmpPosCode.length>0)
              {
                posCode = tmpPosCode[0];
              }

              // A null result means the code has no known location for the current profile.
              HashMap<String, String> locDetails = theApp.dh.getLocFromPosCode(posCode, theApp.profileId);
              if(locDetails!=null)
              {
                // The looked-up posCode and mapCode are handed on in a Bundle to the holder's
                // navigate call.
                Bundle data = new Bundle();
                data.putString("posCode", locDetails.get("posCode"));
                data.putString("mapCode", locDetails.get("mapCode"));
                
                FragmentHolder fragmentHolder = (FragmentHolder) c.getActivity();
                fragmentHolder.navigate(22, data);
              }
              else
              {
                Toast.makeText(c.getActivity(), "Couldn't find this location", Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(c.getActivity(), "Couldn't find this location", Toast.LENGTH_LONG).show();
            }
          }
        }catch(Exception ee) {
          Toast.makeText(c.getActivity(), "Couldn't find this location", Toast.LENGTH_LONG).show();
          Dbg.e("CombiCalendarDetailsFragment : catch : ", "" + ee.getMessage());
        }
        break;

      case ACTION_PHONE:
        if(c.calendarItem.getLocWorkTel()!=null)
        {
          String uri = "tel:" + c.calendarItem.getLocWorkTel();
          
          Intent checkIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
          // Checks again at tap time that some activity resolves ACTION_DIAL, even though the Dial
          // button is only added when one did at build time.
          if (c.hasIntentHandler(checkIntent)) {          

            try {
              goToBrowser = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
              c.startActivity(goToBrowser);
            } catch (Exception ee) { ee.printStackTrace(); }
          }
          
        }
        break;

      case ACTION_SMS:
        if(c.calendarItem.getLocWorkTel()!=null)
        {
          goToBrowser = new Intent(Intent.ACTION_VIEW);
          // The number goes both in the sms: URI and in EXTRA_PHONE_NUMBER.
          goToBrowser.setData(Uri.parse("sms:" + c.calendarItem.getLocWorkTel()));
          goToBrowser.putExtra(Intent.EXTRA_PHONE_NUMBER, c.calendarItem.getLocWorkTel());
          try{
            c.startActivity(goToBrowser);
          }catch (Exception ee) { ee.printStackTrace(); }
        }
        break;

      case ACTION_EMAIL:
        if(c.calendarItem.getTeacherEmail()!=null)
        {
          goToBrowser = new Intent(Intent.ACTION_SEND);                
          // Like the other actions, this startActivity is wrapped, so a device with no send
          // handler does not throw here.
          goToBrowser.setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[] {c.calendarItem.getTeacherEmail()});
          try {
            c.startActivity(goToBrowser);
          } catch (ActivityNotFoundException ee) { ee.printStackTrace(); }
        }
        break;
        
      case ACTION_ADD_TO_CALENDER:
        Calendar beginTime = Calendar.getInstance();
        beginTime.setTime(c.calendarItem.getStart());
        // setTimeZone after setTime keeps the same instant, so getTimeInMillis returns the item's
        // own epoch milliseconds.
        beginTime.setTimeZone(TimeZone.getDefault());
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(c.calendarItem.getEnd());
        endTime.setTimeZone(TimeZone.getDefault());
        // Passes the title, the lecturer as the second text and the first address line with the
        // start and end millis.
        DateHelper.pushAppointmentsToCalender(c.getActivity(), c.calendarItem.getDesc1(), c.calendarItem.getTeacherName(), c.calendarItem.getLocAdd1(), beginTime.getTimeInMillis(), endTime.getTimeInMillis());
        // Add Insight Hits Here 
        cmApp campusmApp = (cmApp) c.getActivity().getApplication();
        campusmApp.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "AddToCalendar");
        break;

      case ACTION_GO_TO_MEETING:
      {
        String methodTag = Dbg.getMethodTag(TAG, "goToMeeting");
        String meetingURL = c.calendarItem.getMeetingURL();
        // Nothing happens for a null or empty meeting URL, though the meeting row is only given
        // this action when a URL exists.
        if (meetingURL != null && !meetingURL.isEmpty()) {
          goToBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(meetingURL));
          try {
            c.startActivity(goToBrowser);
          } catch (ActivityNotFoundException ee) {
            Dbg.w(methodTag, "could not open activity for url: " + meetingURL);
          }
        }
        break;
      }
    }
    
  }
  
  private boolean hasIntentHandler(Intent intent) 
  {
    // True when at least one installed activity resolves the intent (flags 0).
    PackageManager packageManager = getActivity().getPackageManager();
    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
    return activities.size() > 0;
  }

  private void updateShadowVisibility() 
  {
    // E.g. with minTouchArea 48px the shadow shows from 48px of scroll and hides again once the
    // user scrolls back above that.
    if(scrollOffset >= minTouchArea)
    {
      shadowView.setVisibility(View.VISIBLE);
    }
    else 
    {
      shadowView.setVisibility(View.GONE);
    }
  }
  
  /**
   * A full-width tappable row with a title that triggers a single action code when tapped.
   */
  private class ActionRowItem implements DisplayItem 
  {
    private int type;
    private String title;

    public ActionRowItem(int actionType, String title) 
    {
      this.type = actionType;
      this.title = title;
    }

    public int getActionType2() 
    {
      return type;
    }

    public String getTitle() 
    {
      return title;
    }
    
    @Override
    public int getViewType() 
    {
      return ACTION_ROWITEM;
    }
  }

  /**
   * A titled value row with zero or more icon actions; type is one of the DET_TYPE_ codes and only
   * affects accessibility labels.
   */
  private class DetailItem implements DisplayItem 
  {
    private String title;
    private String description;
    private List<Action> actions;
    private int type; 

    public DetailItem(String title, String description, List<Action> actions, int type) 
    {
      this.title = title;
      this.description = description;
      this.actions = actions;
      this.type = type;
    }

    public List<Action> getActions() 
    {
      return actions;
    }

    public int getType() 
    {
      return this.type;
    }

    public String getDescription() 
    {
      return description;
    }

    public String getTitle() 
    {
      return title;
    }

    @Override
    public int getViewType() 
    {
      return DETAIL_ITEM;
    }
  }

  /**
   * One icon button: the action code it dispatches, the hint used as its content description and
   * the drawable shown.
   */
  public class Action 
  {
    private int actionType;
    private int drawableRes;
    private String hint;

    public Action(int actionType, String hint, int drawableRes) 
    {
      this.actionType = actionType;
      this.hint = hint;
      this.drawableRes = drawableRes;
    }
    public int getActionType() 
    {
      return actionType;
    }

    public int getDrawableRes() 
    {
      return drawableRes;
    }

    public String getHint() 
    {
      return hint;
    }
  }

  /**
   * Always rewrites the title and description views; skipDetailItems true leaves the row list as
   * it is so rows are not added twice on view recreation.
   */
  private void populateDetails(View view, Boolean skipDetailItems) 
  {
    if(calendarItem != null) 
    {
      ((TextView) view.findViewById(R.id.tvTitle)).setText(calendarItem.getDesc1());
      StringBuilder description = new StringBuilder();
      if(calendarItem.getStart() != null) 
      {
        // Both offsets are in milliseconds for the start instant, so daylight saving at that date
        // is taken into account on the device side.
        long deviceOffset = TimeZone.getDefault().getOffset(calendarItem.getStart().getTime());
        long eventOffset = calendarItem.getStartOffset();  
        // A heading is added above the device-time lines only when the two zones differ.
        if(deviceOffset != eventOffset) 
        {
          description.append(DataHelper.getDatabaseString(getString(R.string.lp_yourTimeZone))).append(":\n");
        }
        description.append(DataHelper.getDatabaseString(getString(R.string.lp_start))).append(": ").append(dateFormat.format(calendarItem.getStart()));
        if(calendarItem.getEnd() != null) {
          description.append("\n").append(DataHelper.getDatabaseString(getString(R.string.lp_end))).append(": ").append(dateFormat.format(calendarItem.getEnd()));
        }
        if(deviceOffset != eventOffset)
        {            
          // The label is built from integer hours: an offset of -18000000 gives "-5" with no plus
          // sign, 0 gives "+0", and a fraction of an hour is dropped, e.g. 19800000 gives "+5".
          description.append("\n\n").append(DataHelper.getDatabaseString(getString(R.string.lp_eventTimezone))).append(" (").append(DataHelper.getDatabaseString(getString(R.string.lp_UTC))).append((eventOffset >= 0 ? "+" : "")).append((eventOffset / 3600000)).append(")").append(":");
          description.append("\n").append(DataHelper.getDatabaseString(getString(R.string.lp_start))).append(": ");              
          // Shifts the instant so the device-zone formatter prints the event's wall clock, e.g.
          // device +1h, event 0: 10:00 device time prints as 09:00.
          description.append(dateFormat.format(new Date(calendarItem.getStart().getTime()-deviceOffset+eventOffset)));              
          if(calendarItem.getEnd() != null)
          {
            description.append("\n").append(DataHelper.getDatabaseString(getString(R.string.lp_end))).append(": ").append(dateFormat.format(new Date(calendarItem.getEnd().getTime()-deviceOffset+eventOffset)));
          }
        }
        
        if(calendarItem.getEnd() != null) 
        {
          // E.g. a 90-minute event is 5400000 ms, so differenceHours is 1 and the singular hour
          // label is chosen.
          long difference = calendarItem.getEnd().getTime() -calendarItem.getStart().getTime();
          long differenceHours = TimeUnit.MILLISECONDS.toHours(difference);
          if(differenceHours >= 1) 
          {
            String duration = "";
            if(differenceHours == 1) 
            {
              duration = DataHelper.getDatabaseString(getString(R.string.lp_hour));
            }
            else 
            {
              duration = DataHelper.getDatabaseString(getString(R.string.lp_hours));
            }            
            if(1 * differenceHours > 0) 
            {
              // Removes the whole hours so only the remainder is turned into minutes: 5400000
              // minus 3600000 leaves 1800000, giving "1 hour 30 minutes".
              difference = difference - (1000*60*60 * differenceHours);
            }              
            long differenceMinutes = TimeUnit.MILLISECONDS.toMinutes(difference);
            if(differenceMinutes > 0) 
            {
              String minuteString = "";
              if(differenceMinutes == 1) 
              {
                minuteString = DataHelper.getDatabaseString(getString(R.string.lp_minute));
              }
              else 
              {
                minuteString = DataHelper.getDatabaseString(getString(R.string.lp_minutes));
              }
              description.append("\n\n").append(DataHelper.getDatabaseString(getString(R.string.lp_Duration))).append(": ").append(differenceHours).append(" ").append(duration).append(" ").append(differenceMinutes).append(" ").append(minuteString);
            }
            else 
            {
              description.append("\n\n").append(DataHelper.getDatabaseString(getString(R.string.lp_Duration))).append(": ").append(differenceHours).append(" ").append(duration);            
            }
          }
          else 
          {
            // Under one hour the duration is given in minutes only, e.g. 45 minutes; a zero-length
            // event gives "0" with the plural label.
            long differenceMinutes = TimeUnit.MILLISECONDS.toMinutes(difference);
            String minuteString = "";
            if(differenceMinutes == 1) 
            {
              minuteString = DataHelper.getDatabaseString(getString(R.string.lp_minute));
            }
            else 
            {
              minuteString = DataHelper.getDatabaseString(getString(R.string.lp_minutes));
            }
            description.append("\n\n").append(DataHelper.getDatabaseString(getString(R.string.lp_Duration))).append(": ").append(differenceMinutes).append(" ").append(minuteString);        
          }
        }
      }
      // The calendar name is shown through TTStateManager's display-name lookup, on its own line.
      description.append("\n").append(TTStateManager.INSTANCE.getCalendarDisplayName(calendarItem.getCalendarName())).append("\n");
      if (calendarItem.getDesc2() != null) 
      {
        description.append("\n").append(calendarItem.getDesc2());
      }
      if (calendarItem.getDesc3() != null) 
      {
        description.append("\n").append(calendarItem.getDesc3());
      }
      try {
          descriptionView = (TextView) view.findViewById(R.id.tvDescription);
          showMoreButton = (TextView) view.findViewById(R.id.tvShowMoreOrLess);
          String calDesText = description.toString();
          // Caps the text at 2000 characters and adds " ..." after the cut.
          if(calDesText.length() > 2000)
            {
              calDesText = calDesText.substring(0, 2000) + " ..."; 
            }

          // The text is posted to the view's message queue instead of being set at once, so it is
          // applied on a later pass of the UI thread.
          descriptionView.post(new DescriptionUpdater(this, calDesText));
          
          showMoreButton.setOnClickListener(new ShowMoreListener(this));
      } catch (Exception ex) {
          Dbg.e("CombiCalendarDetailsFrament : setEventDescriptionText : ", "" + ex.getMessage());
      }

      if(!skipDetailItems)
      {
        //Only add the detail items to the list once.        
        String locationText = "";
        // Joins the non-null, non-empty address parts with ", ", e.g. {"Room 1", null, "Main St",
        // "", "AB1"} gives "Room 1, Main St, AB1".
        String[] locations = new String[] 
                        {
          calendarItem.getLocAdd1(), calendarItem.getLocAdd2(), calendarItem.getLocAdd3(), calendarItem.getLocAdd4(), calendarItem.getLocAddPostCode(),
                        };
       
        String separator = "";    
        for(String s : locations) 
        {
          if(s != null && !s.isEmpty()) 
          {
            locationText = locationText + separator + s;
            separator = ", ";
          }
        }
       
        if(!locationText.isEmpty()) 
        {
          List<Action> actions = new ArrayList<Action>();
          // The map button needs either a location code or a location URL, matching the two ways
          // ACTION_MAP can resolve a place.
          if(
              (calendarItem.getLocCode() != null && calendarItem.getLocCode().length() > 0)
              || 
              (calendarItem.getLocUrl() != null && calendarItem.getLocUrl().length() > 0)
            )
          {
            actions.add(new Action(ACTION_MAP, DataHelper.getDatabaseString(getString(R.string.lp_showOnMap)), R.drawable.ic_combi_location));
          }
          items.add(new DetailItem(DataHelper.getDatabaseString(getString(R.string.lp_location)), locationText, actions, DET_TYPE_LOCATION)); 
        }
        if(calendarItem.isMeeting())
        {
          List<Action> actions = new ArrayList<Action>();
          String meetingProvider = calendarItem.getMeetingDescription();
          String emptyText = DataHelper.getDatabaseString(getString(R.string.lp_joinOnlineMeeting));
          // The provider text falls back to the join-online label and is used both as the row
          // value and as the button hint.
          if((meetingProvider == null) || meetingProvider.isEmpty()) {
            meetingProvider = emptyText;
          }
          if((calendarItem.getMeetingURL() != null) && !calendarItem.getMeetingURL().isEmpty()) {
            Action meetingAction = new Action(ACTION_GO_TO_MEETING, meetingProvider, R.drawable.ic_group);
            actions.add(meetingAction);
          }
          DetailItem meetingDetailItem = new DetailItem(DataHelper.getDatabaseString(getString(R.string.lp_onlineMeeting)), meetingProvider, actions, DET_TYPE_MEETING);
          items.add(meetingDetailItem);
        }

        //If we have a phone number show the message button, and the dial button when a dialer is available
        if(calendarItem.getLocWorkTel() != null && !calendarItem.getLocWorkTel().equals("")) {
          String uri = "tel:" + calendarItem.getLocWorkTel();
          Intent checkIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
          List<Action> wActions = new ArrayList<Action>(); 
          // The SMS button is always added for a non-empty number, and Dial only when a dialer
          // resolves.
          wActions.add(new Action(ACTION_SMS, DataHelper.getDatabaseString("Send SMS"), R.drawable.ic_combi_message));
          if(hasIntentHandler(checkIntent))
          {
            wActions.add(new Action(ACTION_PHONE, DataHelper.getDatabaseString("Dial"), R.drawable.ic_combi_phone));
          }
          items.add(new DetailItem(DataHelper.getDatabaseString("Phone"), calendarItem.getLocWorkTel(), wActions, DET_TYPE_PHONE));
        }      

        String lecturer = "";
        if(calendarItem.getTeacherName() != null) 
        { 
          lecturer = lecturer + calendarItem.getTeacherName();
        }
        if(calendarItem.getTeacherEmail() != null) 
        { 
          if(!lecturer.isEmpty()) 
          {
            lecturer = lecturer + "\n";
          }            
          lecturer = lecturer + calendarItem.getTeacherEmail();            
        }
        if(!lecturer.equals("") ) {
          List<Action> teacherActions = new ArrayList<Action>();
          // An empty email string gives no button, though it can still form part of the lecturer
          // text.
          if(calendarItem.getTeacherEmail() != null && !calendarItem.getTeacherEmail().isEmpty())
          {
            teacherActions.add(new Action(ACTION_EMAIL, DataHelper.getDatabaseString(getString(R.string.lp_sendEmail)), R.drawable.ic_combi_email));
          }
          items.add(new DetailItem(DataHelper.getDatabaseString(getString(R.string.lp_lecturer)), lecturer, teacherActions, DET_TYPE_LECTURER));            
        }
         
        //Check if the client should have an add to device calender option at the end
        cmApp theClientApp = (cmApp) getActivity().getApplication();
        // The add-to-calendar row is placed last, after all detail rows, when the app default
        // "showAddToCalendar" is "Y".
        if(theClientApp.defaults.getProperty("showAddToCalendar").equals("Y")){
          items.add(new ActionRowItem(ACTION_ADD_TO_CALENDER, DataHelper.getDatabaseString(getString(R.string.lp_addToCalendar1))));
        }               
      }
    }
  }

  private class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
  {
    @Override
    public int getItemCount() 
    {
      return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
    {
      // Only DETAIL_ITEM and ACTION_ROWITEM are ever returned by getItemViewType, since those are
      // the only values the two DisplayItem classes give.
      if(viewType == DETAIL_ITEM) 
      {
        View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_combi_detail_item, parent, false);
        DetailViewHolder holder = new DetailViewHolder(view);
        return holder;
      }
      else if(viewType == ACTION_ROWITEM)
      {
        View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_combi_detail_action, parent, false);
        ActionViewHolder holder = new ActionViewHolder(view);
        return holder;
      }
      return null;
    }

    @Override
    public int getItemViewType(int position) 
    {
      return items.get(position).getViewType();
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) 
    {
      int viewType = items.get(position).getViewType();
      
      int divider = View.VISIBLE;
      // The last row hides its divider so the list does not end with a line.
      if(position ==(items.size()-1))
      {
        divider = View.GONE;
      }
      
      if(viewType == DETAIL_ITEM) 
      {
        final DetailViewHolder detailHolder = (DetailViewHolder) holder;
        final DetailItem detailItem = (DetailItem) items.get(position);
       
        detailHolder.title.setText(detailItem.getTitle());
        detailHolder.description.setText(detailItem.getDescription());
        detailHolder.divider.setVisibility(divider);
        
        cmApp theApp = (cmApp) getActivity().getApplication();
        if(detailItem.getType() == DET_TYPE_LOCATION)
        {
          contentDescriptionHelper.setContentDescriptionValue(detailHolder.title, getString(R.string.id_lbl_location), null);
          contentDescriptionHelper.setContentDescriptionValue(detailHolder.description, getString(R.string.id_event_location), null);          
        }
        else if(detailItem.getType() == DET_TYPE_PHONE)
        {
          contentDescriptionHelper.setContentDescriptionValue(detailHolder.title, getString(R.string.id_lbl_phone), null);
          contentDescriptionHelper.setContentDescriptionValue(detailHolder.description, getString(R.string.id_phone), null);
        }
        else if(detailItem.getType() == DET_TYPE_LECTURER)
        {
          contentDescriptionHelper.setContentDescriptionValue(detailHolder.title, getString(R.string.id_lbl_lecturer), null);
          contentDescriptionHelper.setContentDescriptionValue(detailHolder.description, getString(R.string.id_event_lecturer), null);
        }
       
        // Holders are recycled, so the old row click listener and any icon buttons from a previous
        // binding are cleared before this item's actions are added.
        detailHolder.itemView.setOnClickListener(null);
        detailHolder.actions.removeAllViews();
       
        if(detailItem.getActions() != null)
        {
          int detailSize = detailItem.getActions().size();
          // With exactly one action the whole row is also tappable and runs that action; with
          // several only the icon buttons are.
          if(detailSize == 1) 
          {
            detailHolder.itemView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v)
              {
                performAction2(CombiCalendarDetailsFragment.this, detailItem.getActions().get(0).getActionType());              
              }
            });
          }           
          for(int i = 0; i < detailItem.getActions().size(); i++) 
          {
            final Action action = detailItem.getActions().get(i);
            ImageButton actionButton = new ImageButton(getActivity());
            // Each button is a square of minTouchArea pixels with the theme's ripple or highlight
            // background.
            actionButton.setLayoutParams(new ViewGroup.LayoutParams((int)minTouchArea, (int)minTouchArea));
            actionButton.setBackgroundResource(selectableBackgroundRes);
            Drawable icon = getResources().getDrawable(action.getDrawableRes());
            // SRC_ATOP tints the icon's opaque pixels with the item colour.
            icon.setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
            actionButton.setImageDrawable(icon);
            actionButton.setContentDescription(action.getHint());
            actionButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                performAction2(CombiCalendarDetailsFragment.this, action.getActionType());              
              }
            });
            detailHolder.actions.addView(actionButton);
          }
        }
      }
      else if(viewType==ACTION_ROWITEM)
      {
        final ActionViewHolder actionHolder = (ActionViewHolder) holder;
        final ActionRowItem actionRow = (ActionRowItem) items.get(position);

        actionHolder.title.setText(actionRow.getTitle());
        actionHolder.divider.setVisibility(divider);
        actionHolder.itemView.setOnClickListener(new View.OnClickListener() 
        {
          @Override
          public void onClick(View v) 
          {
            performAction2(CombiCalendarDetailsFragment.this, actionRow.getActionType2());              
          }
        });
       
        switch (actionRow.getActionType2())
        {
          case ACTION_ADD_TO_CALENDER:
            contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_btn_add_to_calendar), null);
            contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_Dial), null);
            contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_Send_Email), null);
            contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_Show_on_Map), null);
            contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_Send_SMS), null);
          break;
          
          case ACTION_EMAIL:
            contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_Send_Email), null);
            contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_Show_on_Map), null);
            contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_Send_SMS), null);
          break;

        case ACTION_MAP:
          contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_Show_on_Map), null);
          contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_Send_SMS), null);
          break;
          
        case ACTION_PHONE:
          contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_Dial), null);
          contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_Send_Email), null);
          contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_Show_on_Map), null);
          contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_Send_SMS), null);
          break;
          
        case ACTION_SMS:
          contentDescriptionHelper.setContentDescriptionValue(actionHolder.title, getString(R.string.id_Send_SMS), null);
          break;
          
        }
        actionHolder.title.setContentDescription("");
      }
      
    }

    public class DetailViewHolder extends RecyclerView.ViewHolder 
    {
      public TextView title;
      public TextView description;
      public LinearLayout actions;
      public View divider;
      public DetailViewHolder(View itemView) 
      {
        super(itemView);
        this.title = (TextView) itemView.findViewById(R.id.tvTitle);
        this.description = (TextView) itemView.findViewById(R.id.tvDescription);
        this.actions = (LinearLayout) itemView.findViewById(R.id.llActions);
        this.divider = itemView.findViewById(R.id.vDivider);
        title.setTextColor(colour);
      }
    }
    
    public class ActionViewHolder extends RecyclerView.ViewHolder 
    {
      public TextView title;
      public View divider;
      public ActionViewHolder(View itemView) 
      {
        super(itemView);
        this.title = (TextView) itemView.findViewById(R.id.tvTitle);
        this.divider = itemView.findViewById(R.id.vDivider);
        title.setTextColor(colour);
      }
    }
  }

  private interface DisplayItem 
  {
    int getViewType();
  }

  /**
   * Adds a top inset of minTouchArea above the first row so the list starts clear of the header.
   */
  private class EdgeSpacingDecoration extends RecyclerView.ItemDecoration
  {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      super.getItemOffsets(outRect, view, parent, state);
      int position = parent.getLayoutManager().getPosition(view);
      if(position == 0) {
        outRect.top = (int)minTouchArea;
      }
      if(position == (items.size())) {
        outRect.bottom = (int)minTouchArea;
      }
    }
  }
}
