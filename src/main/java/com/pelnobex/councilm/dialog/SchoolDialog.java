/*
 * Dialog that fetches schools for a location from a web service and lets the user filter and pick
 * one. onCreateView configures ServiceConnect from the fragment arguments and starts
 * SchoolLoadTask, which resolves a latitude and longitude from saved preferences, the app's
 * current location or the saved postcode, sends an XML schoolfinderRequest and fills schools from
 * the response. The search button runs SchoolSearchTask, which fills filteredSchools and sets
 * filtered. The adapter and the row click handler both read whichever list that flag selects, and
 * picking a row passes the school to the listener and closes the dialog.
 */
package com.pelnobex.councilm.dialog;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.councilm.object.LocationHelper;
import com.pelnobex.councilm.object.School;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class SchoolDialog extends DialogFragment
{
	/**
	 * Bundle keys for the service endpoint and its basic-auth credentials, read in onCreateView.
	 */
	public static final String ARG_SERVICE_URL = "_serviceUrl";
	public static final String ARG_SERVICE_USER = "_serviceUser";
	public static final String ARG_SERVICE_PASS = "_servicePass";
	public static final String ARG_ORGCODE = "_orgcode";
  	public static final String ARG_ORGPASSWORD = "_orgpassword";
	
	private cmApp app;
	
	private View rootView;
	private EditText searchField;
	private ImageButton searchButton;
	private ListView listView;
	private ProgressBar progressBar;
	private TextView errorView;
	private LayoutInflater inflater;
	private SchoolAdapter adapter;
	private OnSchoolSelectedListener schoolSelectedListener;

	private Handler handler;
  	SharedPreferences	prefs;

	private SchoolLoadTask loadTask;
	private SchoolSearchTask searchTask;

	private ServiceConnect serviceConnect;
	private String serviceUrl = null, serviceUser = null, servicePass = null;

	/**
	 * schools holds the full load result; filteredSchools holds the last search's matches and is
	 * read only while filtered is true.
	 */
	private ArrayList<School> schools, filteredSchools;
	private boolean filtered;
	
	/**
	 * Lists and ServiceConnect exist from construction, so the adapter and tasks can read them
	 * before any load finishes.
	 */
	public SchoolDialog()
	{
		new Gson();
		serviceConnect = new ServiceConnect();
		schools = new ArrayList<School>();
		filteredSchools = new ArrayList<School>();
		filtered = false;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_school, null);

		app = (cmApp)getActivity().getApplication();
		// Asks the app to refresh its location early, so the load task may find
		// cmApp.currentLocation already set.
		app.updateCurrentLocation();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		handler = new Handler();
		searchField = (EditText)rootView.findViewById(R.id.etSearch);
		searchButton = (ImageButton)rootView.findViewById(R.id.ibSearch);
		listView = (ListView)rootView.findViewById(R.id.lvList);
		progressBar = (ProgressBar)rootView.findViewById(R.id.pbProgress);
		errorView = (TextView)rootView.findViewById(R.id.tvError);

		// Without arguments the three service fields stay null and ServiceConnect is configured
		// with those nulls.
		if(getArguments() != null)
		{
			serviceUrl = getArguments().getString(ARG_SERVICE_URL);
			serviceUser = getArguments().getString(ARG_SERVICE_USER);
			servicePass = getArguments().getString(ARG_SERVICE_PASS);
		}

		serviceConnect.app = (cmApp)getActivity().getApplication();
		serviceConnect.url = serviceUrl;
		serviceConnect.basicAuthUser = serviceUser;
		serviceConnect.basicAuthPassword = servicePass;

		adapter = new SchoolAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(schoolSelectedListener != null)
				{
					// The position indexes the same list the adapter shows; with no listener set,
					// taps are ignored and the dialog stays open.
					School school = filtered ? filteredSchools.get(position) : schools.get(position);
					schoolSelectedListener.onSelected(school);
					dismiss();
				}
			}
		});

		loadTask = new SchoolLoadTask();
		// Passes the saved postcode, possibly null; null makes the task use the current location
		// when no coordinates are saved.
		loadTask.execute(new String[]{prefs.getString("_postcode",null)});

		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// A new search replaces any search still running.
				if(searchTask != null) searchTask.cancel(true);
				searchTask = new SchoolSearchTask();
				searchTask.execute(new String[]{searchField.getText().toString()});
			}
		});

        this.inflater = inflater;

        return rootView;
    }

	public void setOnSchoolSelectedListener(OnSchoolSelectedListener listener)
	{
		this.schoolSelectedListener = listener;
	}

	public static abstract class OnSchoolSelectedListener
	{
		public abstract void onSelected(School school);
	}

	/**
	 * Load task whose params are a one-element array holding the postcode; results go straight
	 * into schools, not the return value.
	 */
	class SchoolLoadTask extends AsyncTask
	{
		final SchoolDialog schoolDialog = SchoolDialog.this;
		@Override
		protected Object doInBackground(Object[] params)
		{
			// The cast holds because execute receives a String[], which becomes the varargs array
			// itself.
			String[] postcodes = (String[])params;

			if(postcodes != null)
			{
				// get the current location
				LocationHelper.LatLong loc = null;

				// Saved coordinates win; with both keys present the defaults are never used, so
				// both branches read the same stored values.
				if(prefs.contains("_LAT") && prefs.contains("_LON"))
				{
					if(cmApp.currentLocation == null) loc = new LocationHelper.LatLong(prefs.getFloat("_LAT",0), prefs.getFloat("_LON",0));
					else loc = new LocationHelper.LatLong(prefs.getFloat("_LAT",(float)cmApp.currentLocation.getLatitude()), prefs.getFloat("_LON",(float)cmApp.currentLocation.getLongitude()));
				}
				else
				{
					// No saved coordinates and no postcode: use the current location, refreshing
					// once if absent, else fall back to 0,0.
					if(postcodes[0] == null) 
					{
						if(cmApp.currentLocation == null) app.updateCurrentLocation();
						if(cmApp.currentLocation != null) loc = new LocationHelper.LatLong(cmApp.currentLocation.getLatitude(),cmApp.currentLocation.getLongitude());
						else 
						{
							loc = new LocationHelper.LatLong(0,0);
						}
					}
					else
					{
						try
						{
							// Geocodes the postcode; a hit is saved as _LAT and _LON through the
							// main-thread handler so later loads take the saved branch, and any
							// exception leaves loc null.
							loc = LocationHelper.getLatLongFromAddress(postcodes[0], getActivity());
							final LocationHelper.LatLong found = loc;
							if(loc != null) handler.post( new Runnable()
							{
								@Override
								public void run()
								{
									SharedPreferences.Editor	ed	= prefs.edit();
									ed.putFloat("_LAT",(float)found.lat);
				                	ed.putFloat("_LON",(float)found.lon);
									ed.apply();
								}
							} );
						}
						catch(Exception ex)
						{
							loc = null;
						}
					}
				}

				// Last fallback: stored coordinates, or 0,0 when none are stored.
				if(loc == null) loc = new LocationHelper.LatLong(prefs.getFloat("_LAT",0), prefs.getFloat("_LON",0));

				// The root element is in the campusm namespace, while its four children orgCode,
				// orgMobilePassword, latitude and longitude carry no namespace.
				Namespace campusmns = new Namespace("","http://campusm.gw.com/campusm");
				Document dom4jPayload = DocumentHelper.createDocument();

				Element leadEle = dom4jPayload.addElement(new QName("schoolfinderRequest",campusmns));

					Namespace nons = Namespace.NO_NAMESPACE;

					Element orgCode = leadEle.addElement(new QName("orgCode",nons));
					orgCode.setText(cmApp.getOrgCode(app));

					orgCode = leadEle.addElement(new QName("orgMobilePassword",nons));
					orgCode.setText(cmApp.getOrgPassword(app));

					orgCode = leadEle.addElement(new QName("latitude",nons));
					orgCode.setText(""+loc.lat);

					orgCode = leadEle.addElement(new QName("longitude",nons));
					orgCode.setText(""+loc.lon);

				serviceConnect.dom4jpayload = dom4jPayload;
				Dbg.d("SCHOOLS", "dom4 payload: " + serviceConnect.dom4jpayload.asXML());
				Dbg.d("SCHOOLS", "payload: " + serviceConnect.payload);

				// Runs on the background thread; the reply is read as nested maps keyed by element
				// name.
				HashMap<String, Object> resp = serviceConnect.callService();
				Dbg.d("SCHOOLS", "Resp: " + resp.size());

				if(resp.get("schoolfinderResponse") != null)
				{
					HashMap<String, Object> schoolFinderResponse = (HashMap<String, Object>)resp.get("schoolfinderResponse");
					ArrayList<HashMap<String, String>> schoolList = null;
					// A single school arrives as one map rather than a list, so it is wrapped; any
					// other shape yields no schools.
					if(schoolFinderResponse.get("schools") instanceof ArrayList)
					{
						schoolList = (ArrayList<HashMap<String, String>>)schoolFinderResponse.get("schools");
					}
					else if(schoolFinderResponse.get("schools") instanceof HashMap)
					{
						schoolList = new ArrayList<HashMap<String, String>>();
						schoolList.add((HashMap<String, String>)schoolFinderResponse.get("schools"));
					}
					else
					{
						schoolList = new ArrayList<HashMap<String, String>>();
					}
					
					for(HashMap<String, String> schoolMap : schoolList)
					{
						School newSchool = new School((String)schoolMap.get("identifier"), (String)schoolMap.get("schoolName"), null);
						// Optional fields are parsed only when present; a non-numeric value throws
						// NumberFormatException out of doInBackground.
						if(schoolMap.containsKey("latitude")) newSchool.setLatitude(Double.parseDouble(schoolMap.get("latitude")));
						if(schoolMap.containsKey("longitude")) newSchool.setLongitude(Double.parseDouble(schoolMap.get("longitude")));
						if(schoolMap.containsKey("distance")) newSchool.setDistance(Double.parseDouble(schoolMap.get("distance")));
					
						// Results are appended to schools without clearing it first.
						schools.add(newSchool);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object aVoid)
		{
			super.onPostExecute(aVoid);

			// On the main thread: swaps the spinner for the list and shows the error view when no
			// school loaded, including when the reply lacked schoolfinderResponse.
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetInvalidated();

			if(schools.size() == 0) errorView.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			errorView.setVisibility(View.GONE);
		}
	}

	/**
	 * Filters by case-insensitive name substring using UK lower-casing, so "ST" matches "St Mary";
	 * an empty query turns filtering off and shows every school.
	 */
	private class SchoolSearchTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object[] params)
		{
			String[] querys = (String[])params;

			// Before any school has loaded the search does nothing, yet onPostExecute still
			// restores the list view.
			if(schools.size() <= 0) return null;
			String query = querys[0];
			if(query.equals("")) filtered = false;
			else
			{
				// Matches are rebuilt from scratch, so successive searches don't accumulate.
				filteredSchools.clear();
            	for(School school : schools)
				{
					if(school.getName().toLowerCase(Locale.UK).contains(query.toLowerCase(Locale.UK))) filteredSchools.add(school);
				}
				filtered = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object aVoid)
		{
			super.onPostExecute(aVoid);
			adapter.notifyDataSetInvalidated();
			listView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reads filteredSchools while filtered is set, otherwise schools, matching the click handler.
	 */
	private class SchoolAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return (filtered ? filteredSchools.size() : schools.size());
		}

		@Override
		public Object getItem(int index)
		{
			return (filtered ? filteredSchools.get(index) : schools.get(index));
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			SchoolItemHolder holder = null;

			if(row == null)
			{
				holder = new SchoolItemHolder();
				row = inflater.inflate(R.layout.listitem_school, null);
				holder.nameView = (TextView)row.findViewById(R.id.tvTitle);
				TextView tvidentifier = (TextView)row.findViewById(R.id.tvSubtitle);

				holder.distanceView = (TextView)row.findViewById(R.id.tvDistance);
				row.setTag(holder);
			}
			else holder = (SchoolItemHolder)row.getTag();

			// Populate row data
			School school = schools.get(position);
			// In filtered mode the row shows the match at the same position instead.
			if(filtered) school = filteredSchools.get(position);

			holder.nameView.setText(school.getName());

			double distance = school.getDistance();
			// At most two decimals plus "m": 1234.5678 shows as "1234.57m" and 12.0 as "12m".
			holder.distanceView.setText(new DecimalFormat("#.##").format(distance)+"m");

			return row;
		}

		private class SchoolItemHolder
		{
			public TextView nameView;
			public TextView distanceView;
		}
	}
}
