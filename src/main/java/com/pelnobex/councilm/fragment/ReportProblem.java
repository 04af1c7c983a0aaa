/*
 * Shows the profile's report categories as a single list, with a header row for each category
 * followed by its entries. Items are built into a shared list by a background task while a
 * progress bar is shown; the list is then rebuilt on the main thread and the adapter refreshed. A
 * tapped entry is handled by its type: NATIVE opens a ReportItDialog, LINK navigates to
 * destination 17 with the entry's link as "url", and AEK parses the link into an action for the
 * host to perform. The instance is retained across configuration changes.
 */
package com.pelnobex.councilm.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.dialog.ReportItDialog;
import com.pelnobex.councilm.object.ReportItCategory;
import com.pelnobex.councilm.object.ReportItEntry;

import java.util.ArrayList;

public class ReportProblem extends Fragment
{

  private View               rootView;
  private ProgressBar        progressBar;
  private cmApp              app;
  private ListView           listView;
  private ListAdapter2       adapter;
  private LayoutInflater     inflater;

  private ArrayList<ListItem> items = new ArrayList<ListItem>();

  /**
   * A list row. Its getViewType must return 0 or 1 to fit the adapter's two view types.
   */
  private abstract class ListItem
  {
      public abstract int getViewType();
      public abstract View getView2(LayoutInflater inflater, View convertView);
  }

  /**
   * View holders are stored as view tags so recycled rows skip findViewById.
   */
  private class HeaderHolder
  {
      public TextView titleView;
  }
  
  private class EntryHolder
  {
      private TextView titleView;
  }

  private class CategoryItem extends ListItem
  {
    private String title;

    /**
     * Header row for a category. Headers do nothing when clicked.
     */
    CategoryItem(String title)
    {
      this.title = title;
    }

    @Override
    public int getViewType()
    {
      return 0;
    }

    @Override
    public View getView2(LayoutInflater inflater, View convertView)
    {
      View view;
      HeaderHolder holder;
      // A recycled view is reused only if it has the same view type, so its tag is always a
      // HeaderHolder here.
      if (convertView == null)
      {
        holder = new HeaderHolder();
        view = inflater.inflate(R.layout.listitem_reportit_header, null);
        holder.titleView = (TextView) view.findViewById(R.id.tvTitle);
        view.setTag(holder);
      }
      else
      {
        holder = (HeaderHolder) convertView.getTag();
        view = convertView;
      }
      holder.titleView.setText(title);

      return view;
    }

  }
  
  private class EntryItem extends ListItem
  {
    private ReportItEntry entry;

    public EntryItem(ReportItEntry entry){
      this.entry = entry;
    }

    @Override
    public int getViewType()
    {
      return 1;
    }

    @Override
    public View getView2(LayoutInflater inflater, View convertView)
    {
      View view;
      EntryHolder holder;
      if(convertView == null){
        holder = new EntryHolder();
        view = inflater.inflate(R.layout.listitem_reportit_item, null);
        holder.titleView = (TextView) view.findViewById(R.id.tvTitle);
        holder.titleView.setText(DataHelper.getDatabaseString(getString(R.string.lp_receive_notification)));
        view.setTag(holder);
      }else{
        holder = (EntryHolder)convertView.getTag();
        view = convertView;
      }
      // Recycled rows reach here with another entry's text, so the description is set on every
      // call.
      holder.titleView.setText(entry.getDescription());
      return view;
    }

    public ReportItEntry getEntry()
    {
      return entry;
    }
    
  }
  
  private class ListAdapter2 extends BaseAdapter
  {

    @Override
    public int getCount()
    {
      return items.size();
    }

    @Override
    public Object getItem(int position)
    {
      return items.get(position);
    }

    @Override
    public int getItemViewType(int position)
    {
      return items.get(position).getViewType();
    }

    @Override
    public int getViewTypeCount()
    {
      // Must match the distinct values returned by getViewType, which are 0 for headers and 1 for
      // entries.
      return 2;
    }

    @Override
    public long getItemId(int position)
    {
      // Rows have no stable IDs, so the position is used.
      return (long)position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ListItem i = items.get(position);

      return i.getView2(inflater, convertView);
    }
    
  }
  
  /**
   * Clears the list first, so calling this again does not add duplicates. With categories holding
   * 2 and 1 entries, the result is header, entry, entry, header, entry, which is five rows.
   */
  static void populateItems(ReportProblem frag)
  {
    frag.items.clear();
    /*
     * Let's get a list of the categories, then get each categories entries.
     */
    ArrayList<ReportItCategory> reports = frag.app.dh.getReportCategories(frag.app.profileId);

    for (ReportItCategory s : reports)
    {
      /* Add the category */
      frag.items.add(frag.new CategoryItem(s.getDescription()));
      ArrayList<ReportItEntry> entries = s.getEntries();
      /* Add each entry */
      for(ReportItEntry e : entries){
        frag.items.add(frag.new EntryItem(e));
      }
    }
  }

  private class LoadEntriesTask extends AsyncTask<Void, Void, Void>
  {

    @Override
    protected Void doInBackground(Void... params)
    {
      populateItems(ReportProblem.this);
      return null;
    }

    @Override
    protected void onPostExecute(Void v)
    {
      super.onPostExecute(v);

      // Runs again on the main thread before the adapter is told its data changed.
      populateItems(ReportProblem.this);

      adapter.notifyDataSetInvalidated();

      progressBar.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();

      // The list stays hidden until onPostExecute swaps it back with the progress bar.
      progressBar.setVisibility(View.VISIBLE);
      listView.setVisibility(View.GONE);
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    this.inflater = inflater;
    
    rootView = inflater.inflate(R.layout.fragment_reportit, null);

    progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
    listView = (ListView) rootView.findViewById(R.id.lvList);
    adapter = new ListAdapter2();
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The position indexes the same items list that the adapter shows.
        ListItem item = items.get(position);
        
        if(item instanceof EntryItem){
          EntryItem i = (EntryItem)item;
          Dbg.e("REPORTIT", "Item type: " + i.getEntry().getType());
          // The type is compared by calling equals on it, so each entry needs a non-null type
          // here.
          if(i.getEntry().getType().equals("NATIVE")){
            ReportItDialog rid = new ReportItDialog();
            // The report dialog cannot be dismissed by tapping outside it or pressing back.
            rid.setCancelable(false);
            rid.setReportEntry(i.getEntry());
            rid.show(getChildFragmentManager(),"_REPORTIT");
          }
          if(i.getEntry().getType().equals("LINK")){
            Bundle b = new Bundle();
            b.putString("url", i.getEntry().getLink());
            ((FragmentHolder)getActivity()).navigate(17, b);
          }
          if(i.getEntry().getType().equals("AEK")){
            ActionBroker ab = new ActionBroker(getActivity());
            ActionBroker.ActionInstance act = ab.parseUrlAction(i.getEntry().getLink(), false);
            ((FragmentHolder)getActivity()).performAction(act);
          }
        }
      }      
    });

    // Set before the task starts, because populateItems reads app.dh and app.profileId.
    app = (cmApp) getActivity().getApplication();

    LoadEntriesTask let = new LoadEntriesTask();
    let.execute();

    // Keeps this fragment object, and so its items list, when the activity is recreated.
    setRetainInstance(true);

    return rootView;
  }

  @Override
  public void onResume()
  {
    // The title is set on each resume, so it returns after another screen has changed it.
    super.onResume();

    ((FragmentHolder) getActivity()).getSupportActionBar().setTitle("Report It");
  }

}
