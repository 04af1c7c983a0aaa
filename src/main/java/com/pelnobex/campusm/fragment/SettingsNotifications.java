/*
 * Loads the user's alert subscriptions from the server, shows them as a list of group headers with
 * checkbox rows, and sends the edited set back. onCreateView opens a progress dialog and starts a
 * worker running loadSubscriptions. That worker keeps the parsed groups in subscriptionGroups,
 * builds one header item per group and one NotificationItem per subscription, and posts them to
 * the UI thread. Checkbox changes write "true" or "false" into the same subscription maps. The
 * Done action bar button runs saveSubscriptions on another worker, which walks those maps, posts
 * them to the server and then goes back. Every step that touches the UI goes through the handler
 * created in onCreateView.
 */
package com.pelnobex.campusm.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fragment serves as the click listener that triggers a save and as the one checked-change
 * listener shared by every row checkbox.
 */
public class SettingsNotifications extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	private cmApp                              app;
  private View                               rootView;
  
  /**
   * Groups as parsed from the server; the subscription maps inside are the same objects the rows
   * hold, so this list is both the display source and the save payload.
   */
  private ArrayList<Object>                  subscriptionGroups;
  /**
   * Created on the UI thread in onCreateView; worker threads post every UI change through it.
   */
  private Handler                            handler;

	/**
	 * Kept from onCreateView because the adapter's items inflate their rows with it.
	 */
	private LayoutInflater                     inflater            = null;
  private ProgressDialog                     progressDialog      = null;
  
  private ListView                           listView            = null;
  /**
   * The same list object the adapter wraps, so appending to it and then refreshing shows new rows.
   */
  private ArrayList<AdapterItem>             items               = new ArrayList<>();

  NotificationAdapter    adapter;
  
  /**
   * Hands each row to its AdapterItem, which picks the header or checkbox layout and fills it.
   */
  protected class NotificationAdapter extends ArrayAdapter<AdapterItem> {
    private ArrayList<AdapterItem> items;
 
    public NotificationAdapter(Context context, int textViewResourceId, ArrayList<AdapterItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
    }
    @Override
    public int getViewTypeCount() {
        // Two view types, 0 for subscription rows and 1 for headers, so ListView only gives an
        // item a recycled view of its own kind and the holder cast in getView matches that view's
        // tag.
        return 2;
    }
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      return items.get(position).getView(inflater, convertView);
    }
    @Override
    public int getCount()
    {
        // Reports zero rows if the list is null.
        return items != null ? items.size() : 0;
    }
  }
  
  
  /**
   * Row child views cached as the view's tag so recycled rows skip findViewById.
   */
  private class NotificationHolder
  {
    public com.pelnobex.campusm.control.TextView titleView;
    public CheckBox                            checkBox;
  }
  private class HeaderHolder
  {
    public com.pelnobex.campusm.control.TextView titleView;
  }
  /**
   * A list row that builds its own view and names its view type for recycling.
   */
  private interface AdapterItem {
    public View getView(LayoutInflater inflater, View convertView);
    public int getViewType();
  }
  private class HeaderItem implements AdapterItem {
    String title;
    public HeaderItem(String _heading)
    {
      this.title = _heading;
    }
    @Override
    public int getViewType() {
        return 1;
    }
    @Override
    public View getView(LayoutInflater inflater, View convertView) {
      View view;
      HeaderHolder holder ;
      // A fresh header row is inflated and its holder cached; a recycled one reuses the holder
      // from its tag.
      if (convertView == null)
      {
        holder = new HeaderHolder();
        view = inflater.inflate(R.layout.listitem_holo_header, null);
        holder.titleView = (com.pelnobex.campusm.control.TextView)view.findViewById(R.id.tvTitle);
        view.findViewById(R.id.vDivider);
        view.setTag(holder);
      } 
      else 

      {
        view = convertView;
        holder = (HeaderHolder)view.getTag();
      }
      holder.titleView.setText(title);

      return view;
    }
  }
  private class NotificationItem implements AdapterItem {
    HashMap<String,Object> subscription;
    public NotificationItem(HashMap<String,Object> _subscription)
    {
      this.subscription = _subscription;
    }
    @Override
    public int getViewType() {
        return 0;
    }
    @Override
    public View getView(LayoutInflater inflater, View convertView) {
      View view;
      NotificationHolder holder ;
      if (convertView == null)
      {
        holder = new NotificationHolder();
        view = inflater.inflate(R.layout.listitem_notification, null);
        holder.titleView = (com.pelnobex.campusm.control.TextView)view.findViewById(R.id.profiletitle);
        holder.checkBox = (CheckBox)view.findViewById(R.id.subscrtiption);
        view.setTag(holder);
      } 
      else 
  
      {
        view = convertView;
        holder = (NotificationHolder)view.getTag();
      }
      // Row text is the subscription's description from the server response.
      holder.titleView.setText((String)subscription.get("description"));
      if(holder.checkBox != null)
      {
        // Listener and tag are set before setChecked, so if reuse changes the checkbox state the
        // listener fires with this row's map and writes back the value just read from it.
        holder.checkBox.setOnCheckedChangeListener(SettingsNotifications.this);
        holder.checkBox.setTag(subscription);
        // parseBoolean gives true only for "true" in any case; a null or other value shows the box
        // unchecked.
        boolean b = Boolean.parseBoolean((String)subscription.get("subscribed"));
        holder.checkBox.setChecked(b);
      }
      
      return view;
    }
  }
  
  /**
   * Runs on a worker thread and is passed the fragment explicitly; every UI change is posted
   * through that.handler.
   */
  static void loadSubscriptions(SettingsNotifications that)
  {
    try
    {
      
      ServiceConnect connection = new ServiceConnect();
      org.dom4j.Document servicePayload = org.dom4j.DocumentHelper.createDocument();
      //dom4j version of namespace object for parent node
      org.dom4j.Namespace ns = new org.dom4j.Namespace("", "http://campusm.gw.com/campusm");
      //lets add the service name bound to namespace
      org.dom4j.Element serviceo = servicePayload.addElement(new org.dom4j.QName("retrieveAlertSubscriptions", ns));
      // The request carries only personId and password from the application object.
      NetworkHelper.createdom4jElementWithContent(serviceo, "personId", that.app.personId);
      NetworkHelper.createdom4jElementWithContent(serviceo, "password", that.app.password);

      connection.app = that.app;
      connection.dom4jpayload = servicePayload;
      connection.url = that.app.defaults.getProperty("baseURL")+"/retrieveAlertSubscriptions";
      HashMap<String, Object> result = connection.callService();
      // A fault shows an error dialog; if the response holds neither a fault nor the expected
      // element, only the progress dialog is dismissed.
      if(result.get("faultstring") != null)
      {
        that.handler.post(new SettingsNotificationsErrorDialog(that, result));
      }
      else if(result.get("retrieveAlertSubscriptionsResponse") != null)
      {
        that.subscriptionGroups = new ArrayList<>();
        Object groups = ((HashMap<String,Object>)result.get("retrieveAlertSubscriptionsResponse")).get("alertSubscriptionGroups");
        // The parsed response gives a list when there are several groups and a map wrapping a
        // single alertSubscriptionGroup when there is one, so one group becomes a list of one; any
        // other value leaves the list empty.
        if(groups instanceof ArrayList<?>)
        {
          that.subscriptionGroups = (ArrayList<Object>)groups;
        }
        else if(groups instanceof HashMap<?,?>)
        {
          Object group = ((HashMap<String,Object>)groups).get("alertSubscriptionGroup");
          that.subscriptionGroups.add(group);
        }
        // Built in a local list off the UI thread so the adapter's list is changed only on the UI
        // thread.
        final ArrayList<AdapterItem> newItems = new ArrayList<>();
        for(int j = 0; j < that.subscriptionGroups.size(); j++)
        {
          HashMap<String, Object> group = (HashMap<String, Object>)that.subscriptionGroups.get(j);
          ArrayList<Object> subscriptions = new ArrayList<>();
          if(group.get("alertSubscriptions") instanceof ArrayList<?>)
          {
            subscriptions = (ArrayList<Object>)group.get("alertSubscriptions");
          }
          else if(group.get("alertSubscriptions") instanceof HashMap<?,?>)
          {
            Object subscription = ((HashMap<String,Object>)group.get("alertSubscriptions")).get("alertSubscription");
            subscriptions.add(subscription);
          }
          // Each group gives one header followed by one row per subscription, so a group with
          // three alerts gives four rows.
          newItems.add(that.new HeaderItem((String)group.get("description")));
          for(Object o : subscriptions)
          {
            HashMap<String, Object> subscription = (HashMap<String, Object>)o;
            newItems.add(that.new NotificationItem(subscription));
          }
        }
        // Items are built on the worker thread and appended on the UI thread, followed by this
        // posted refresh.
        that.handler.post(new Runnable(){
          public void run()
          {
            that.items.addAll(newItems);
          }
        });
        // Posted after the addAll runnable, and Handler runs posts in order, so the refresh sees
        // the new items.
        that.handler.post(new SettingsNotificationsRefresher(that));
      }
      // Dismissed on the success and fault paths alike, directly from this worker thread.
      that.progressDialog.dismiss();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      that.progressDialog.dismiss();
      // getMessage may be null; it is passed on as is.
      final String errorText = e.getMessage();
      that.handler.post(new ShowErrorDialogRunnable(that, errorText));
    }
  }
  
  /**
   * Runs on a worker thread; when closeWhenDone is true it also posts a runnable that leaves the
   * screen.
   */
  static void saveSubscriptions(SettingsNotifications that, boolean closeWhenDone)
  {
    try
    {
      
      ServiceConnect connection = new ServiceConnect();
      org.dom4j.Document servicePayload = org.dom4j.DocumentHelper.createDocument();
      //dom4j version of namespace object for parent node
      org.dom4j.Namespace ns = new org.dom4j.Namespace("", "http://campusm.gw.com/campusm");
      //lets add the service name bound to namespace
      org.dom4j.Element serviceo = servicePayload.addElement(new org.dom4j.QName("updateAlertSubscriptions", ns));
      NetworkHelper.createdom4jElementWithContent(serviceo, "personId", that.app.personId);
      NetworkHelper.createdom4jElementWithContent(serviceo, "password", that.app.password);
      // Subscriptions from all groups go flat under one alertSubscriptions element; group
      // boundaries are not sent.
      org.dom4j.Branch subscriptions = serviceo.addElement("alertSubscriptions");
      for(int i = 0; i < that.subscriptionGroups.size(); i++)
      {
        HashMap<String, Object> group = (HashMap<String, Object>)that.subscriptionGroups.get(i);
        ArrayList<Object> subscriptionList = new ArrayList<>();
        // Handles the same list-or-single-map shapes as loadSubscriptions.
        if(group.get("alertSubscriptions") instanceof ArrayList<?>)
        {
          subscriptionList = (ArrayList<Object>)group.get("alertSubscriptions");
        }
        else if(group.get("alertSubscriptions") instanceof HashMap<?,?>)
        {
          Object subscription = ((HashMap<String,Object>)group.get("alertSubscriptions")).get("alertSubscription");
          subscriptionList.add(subscription);
        }
        for(int j = 0; j < subscriptionList.size(); j++)
        {
          HashMap<String, Object> subscription = (HashMap<String, Object>)subscriptionList.get(j);
          org.dom4j.Element item = subscriptions.addElement("alertSubscription");
          NetworkHelper.createdom4jElementWithContent(item, "id", (String)subscription.get("id"));
          NetworkHelper.createdom4jElementWithContent(item, "description", (String)subscription.get("description"));
          // subscribed holds the server's original string or the "true"/"false" written by
          // onCheckedChanged.
          NetworkHelper.createdom4jElementWithContent(item, "subscribed", (String)subscription.get("subscribed"));
        }
      }
      connection.app = that.app;
      connection.dom4jpayload = servicePayload;
      connection.url = that.app.defaults.getProperty("baseURL") + "/updateAlertSubscriptions";
      HashMap<String, Object> result = connection.callService();
      // A fault dismisses the dialog, shows the error and returns before the close step.
      if(result.get("faultstring") != null)
      {
        that.progressDialog.dismiss();
        that.handler.post(new SettingsNotificationsErrorDialog(that, result));
        return;
      }
      that.progressDialog.dismiss();
    }
    catch(Exception e)
    {
      that.progressDialog.dismiss();
      final String errorText = e.getMessage();
      that.handler.post(new ShowErrorDialogRunnable(that, errorText));
    }
    // Reached after success and after an exception, but not after a fault, whose branch returns
    // early.
    if(closeWhenDone)
    {
      that.handler.post(new SettingsNotificationsBackRunnable(that));
    }
  }
  
  private void saveInBackground()
  {
    // Shown before the worker starts because saveSubscriptions dismisses it.
    progressDialog = ProgressDialog.show(getActivity(), DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
    final SettingsNotifications that = this;
    Thread t = new Thread(new Runnable(){
      public void run()
      {
        SettingsNotifications.saveSubscriptions(that, true);
      }
    });
    t.start();

  }
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    // The tag is the subscription map attached to the checkbox in NotificationItem.getView.
    HashMap<String, Object> subscription = (HashMap<String, Object>)buttonView.getTag();
    // The change stays in memory until a save sends every map to the server.
    subscription.put("subscribed", Boolean.toString(isChecked));
  }

  @Override
  public void onClick(View view)
  {
    // Any view given this fragment as its click listener starts a save followed by closing the
    // screen.
    saveInBackground();
  }

	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflater.inflate(R.layout.fragment_notifications, null);

    this.inflater = inflater;
    handler = new Handler();
    
    app = (cmApp) getActivity().getApplication();

    // The items field outlives a destroyed view, and loading appends, so it is emptied to avoid
    // duplicate rows when the view is rebuilt.
    items.clear();

    com.pelnobex.campusm.control.TextView messageView = (com.pelnobex.campusm.control.TextView)rootView.findViewById(R.id.message);
    messageView.setText("");
    HashMap<String, String> m = app.startupData;

    // The message is shown only when startup data has a non-empty receiveAlertsMessage; otherwise
    // the view is hidden below.
    if(m != null && m.containsKey("receiveAlertsMessage") && app.startupData.get("receiveAlertsMessage") != null && !app.startupData.get("receiveAlertsMessage").equals(""))
      messageView.setText(app.startupData.get("receiveAlertsMessage"));

    if(messageView.getText().equals("")) messageView.setVisibility(View.GONE);

    // The layout id passed is -1 because every row is inflated by its item in getView.
    adapter = new NotificationAdapter(getActivity(), -1, items);

    listView = (ListView)rootView.findViewById(R.id.profilenotificationslist);

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
         // Header rows have no such checkbox, so tapping them does nothing; toggling a row fires
         // onCheckedChanged like a direct tap.
         CheckBox subscribed = (CheckBox)view.findViewById(R.id.subscrtiption);
         if(subscribed != null)
         {
           subscribed.setChecked(!subscribed.isChecked());
         }
      }
    });
    // Opened before the worker starts because loadSubscriptions dismisses it on every path.
    progressDialog = ProgressDialog.show(getActivity(), DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
    final SettingsNotifications that = this;
    Thread t = new Thread(new Runnable(){
      public void run()
      {
        // loadSubscriptions is static, so calling it through that and passing that again runs the
        // same code.
        that.loadSubscriptions(that);
      }
    });
    t.start();
    // Records a page hit for this screen.
    app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Alert Settings");
		return rootView;
  }

  @Override
  public void onPause()
  {
    // Restores the action bar that onResume replaced with Done and Discard buttons.
    super.onPause();
    ((FragmentHolder)getActivity()).resetActionBar();

  }
  @Override
  public void onResume()
  {
    super.onResume();
    // Done saves all subscriptions and then goes back once the save finishes.
    View.OnClickListener doneListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        saveInBackground();
      }
    };
    View.OnClickListener discardListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Discard goes back without sending; toggles already written into the maps are not undone.
        getActivity().onBackPressed();
      }
    };
    ((FragmentHolder)getActivity()).setDoneDiscardActionBar(doneListener, discardListener);
  }
  

}
