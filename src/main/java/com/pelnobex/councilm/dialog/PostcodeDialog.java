/*
 * Lets the user type a UK postcode, looks it up against a configured web service in the
 * background, and returns the chosen address through listeners. A search is started only when the
 * upper-cased text matches POST_CODE_PATTERN and no lookup is running. The background task
 * geocodes the postcode into preferences, sends an XML properties request, and turns the
 * map-shaped reply into CouncilAddress objects. One result goes straight to the one-result
 * listener; several are listed, and the search box then filters them. Tapping a row fires the
 * selection listener and dismisses the dialog. When the network location provider is on and
 * fine-location permission is already granted, a child AutomaticPostCodeDialog can fill in the
 * postcode and start the search.
 */
package com.pelnobex.councilm.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.dialog.AutomaticPostCodeDialog.OnPostcodeAcquiredListener;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.LocationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class PostcodeDialog extends DialogFragment{
	/**
	 * Argument key for the auto-locate flag; the same key is also written into the saved instance
	 * state.
	 */
	public static final String ARG_AUTO_POSTCODE = "_postcode";
	/**
	 * The service URL and basic-auth credentials below are read from the arguments in
	 * onCreateView; with no URL, performSearch does nothing.
	 */
	public static final String ARG_SERVICE_URL = "_serviceUrl";
	public static final String ARG_SERVICE_PASS = "_sevicepass";
	public static final String ARG_SERVICE_USER = "_serviceuser";
	/**
	 * Anchored and case-sensitive, so text must be upper-case, with at most one whitespace between
	 * the two parts; the last two letters exclude C, I, K, M, O and V by their character class.
	 * Fixed special codes and BFPO numbers of 1 to 4 digits also match.
	 */
	public static final Pattern POST_CODE_PATTERN = Pattern.compile("(^([A-PR-UWYZ]([0-9]{1,2}|([A-HK-Y][0-9]|[A-HK-Y][0-9]([0-9]|[ABEHMNPRV-Y]))|[0-9][A-HJKS-UW])\\s?[0-9][ABD-HJLNP-UW-Z]{2}|(GIR\\s0AA)|(SAN\\sTA1)|(BFPO\\s(C\\/O\\s)?[0-9]{1,4})|((ASCN|BBND|[BFS]IQQ|PCRN|STHL|TDCU|TKCA)\\s1ZZ))$)");
	private EditText searchEditText;
	private ListView resultList;
	private TextView errorText;
	private TextView filterText;
	private AddressAdapter addressAdapter;
	private ProgressBar progressBar;
	private ImageButton searchButton;
	private LayoutInflater layoutInflater;
	private OnPostcodeSelectedListener postcodeSelectedListener;
	private OnDialogDismissedListener dismissedListener;
	private OnOnePostcodeReturnListener oneReturnListener;
	/**
	 * onCancel calls the dismissed listener only while this is true; it is cleared when a row is
	 * picked.
	 */
	private boolean dismissCallbackEnabled = true;
	private cmApp app;
	private Handler handler;
	private PerformLookup lookupTask;
	/**
	 * Set in onPreExecute and cleared in onPostExecute; while it is true, performSearch refuses to
	 * start another lookup.
	 */
	private boolean lookupRunning = false;
	/**
	 * Written on the background thread in doInBackground and read on the main thread when results
	 * are handed to a listener.
	 */
	private String lastPostcode = "";
	/**
	 * The list the adapter shows, so it is the filtered view; the unfiltered copy is the adapter's
	 * allAddresses.
	 */
	private ArrayList<CouncilAddress> addresses = new ArrayList<CouncilAddress>();
	private View rootView;
	private String serviceUrl, servicePassword, serviceUser;
	private SharedPreferences preferences;
	int sdkVersion = Build.VERSION.SDK_INT;
	/**
	 * Fixed list height, set to a third of the display height in onCreateView.
	 */
	LayoutParams listLayoutParams;
	/**
	 * Starts true; arguments can override it, then it is turned off if the network location
	 * provider is disabled.
	 */
	boolean autoLocate = true;
	AutomaticPostCodeDialog autoPostcodeDialog;

	/**
	 * Results are built in a private list and copied into the shared addresses only in
	 * onPostExecute, on the main thread.
	 */
	public class PerformLookup extends AsyncTask<String, Void, Void>{
		private final ArrayList<CouncilAddress> results = new ArrayList<CouncilAddress>();

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			lookupRunning = true;
			progressBar.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.GONE);
			resultList.setVisibility(View.GONE);
		}

		public void onViewStateRestored(Bundle savedInstanceState){
			if(savedInstanceState != null && savedInstanceState.containsKey(ARG_AUTO_POSTCODE)){
				autoLocate = savedInstanceState.getBoolean(ARG_AUTO_POSTCODE);
			}
		}

		@Override
		protected Void doInBackground(String ... params){
			// The one upper-cased string is used for geocoding, for the request body and for
			// lastPostcode.
			String location = params[0].toUpperCase(Locale.UK);
			// Geocoding runs here off the main thread; the preference write is posted to the
			// main-thread handler, and coordinates are stored as floats under _LAT and _LON.
			final LocationHelper.LatLong latLong = LocationHelper.getLatLongFromAddress(location, getActivity());
			if(latLong != null){
				handler.post(new Runnable(){
					@Override
					public void run(){
						SharedPreferences.Editor edit = preferences.edit();
						edit.putFloat("_LAT", (float)latLong.lat);
						edit.putFloat("_LON", (float)latLong.lon);
						edit.apply();
					}
				});
			}

			// Builds a propertiesRequest root in the gateway namespace, with unqualified
			// searchType set to "properties" and postcode children.
			Document doc = DocumentHelper.createDocument();
			Namespace ns = new Namespace("", "http://gateway.example/ns");
			Element requestElement = doc.addElement(new QName("propertiesRequest", ns));
			QName name = new QName("searchType", Namespace.NO_NAMESPACE);
			requestElement.addElement(name).addText("properties");
			name = new QName("postcode", Namespace.NO_NAMESPACE);
			requestElement.addElement(name).addText(location);
			lastPostcode = location;
			ServiceConnect connect = new ServiceConnect();
			connect.url = serviceUrl;
			connect.basicAuthUser = serviceUser;
			connect.basicAuthPassword = servicePassword;
			connect.app = app;
			connect.dom4jpayload = doc;
			// Blocking call on this background thread; a null reply leaves results empty, which
			// later shows the error text.
			HashMap<String, Object> response = (HashMap<String, Object>)connect.callService();
			if(response != null){
				HashMap<String, Object> favSearch = (HashMap<String, Object>)response.get("propertiesResponse");
				if(favSearch != null){
					ArrayList<Object> propertiesList = null;
					// The reply's "locations" may be a single map or a list; both become a list,
					// and an absent value gives an empty one.
					if(favSearch.get("locations") instanceof ArrayList){
						propertiesList = ((ArrayList<Object>)favSearch.get("locations"));
					} else{
						propertiesList = new ArrayList<Object>();
						if(favSearch.get("locations") != null)
							propertiesList.add(favSearch.get("locations"));
					}

					if(propertiesList != null){
						propertiesList.contains("roleNames");

						for(Object loc : propertiesList){
							HashMap<String, Object> thisLocation = (HashMap<String, Object>)loc;
							HashMap<String, Object> finalNode = thisLocation;
							// An entry may wrap its fields in a "location" map; if so, the inner
							// map is read instead.
							if(thisLocation.containsKey("location"))
								finalNode = (HashMap<String, Object>)finalNode.get("location");

							// X fills lat and Y fills lon; a missing or unparsable value stays
							// 0.0, with the parse error only logged.
							double lat = 0.0;
							if(finalNode.get("X") != null){
								try{
									lat = Double.parseDouble((String)finalNode.get("X"));
								} catch(Exception ex){
									ex.printStackTrace();
								}

							}

							double lon = 0.0;
							if(finalNode.get("Y") != null){
								try{
									lon = Double.parseDouble((String)finalNode.get("Y"));
								} catch(Exception ex){
									ex.printStackTrace();
								}

							}

							CouncilAddress thisCouncilAddress;
							// A list of role names is wrapped in a map under "roleName", a map is
							// used as it is, any other type gives an empty map, and no key gives
							// null roles.
							if(finalNode.containsKey("roleNames")){
								HashMap<String, Object> roles = new HashMap<String, Object>();
								if(finalNode.get("roleNames") instanceof ArrayList<?>){
									roles.put("roleName", (ArrayList<Object>)finalNode.get("roleNames"));
								} else if(finalNode.get("roleNames") instanceof HashMap<?, ?>){
									roles = (HashMap<String, Object>)finalNode.get("roleNames");
								}

								// The fifth constructor argument is always 0.0 here.
								thisCouncilAddress = new CouncilAddress((String)finalNode.get("propertyID"),
										(String)finalNode.get("description"),
										(String)finalNode.get("category"),
										(String)finalNode.get("postcode"),
										0.0, lat, lon, roles);
							} else{
								thisCouncilAddress = new CouncilAddress((String)finalNode.get("propertyID"), (String)finalNode.get("description"),
										(String)finalNode.get("category"), (String)finalNode.get("postcode"),
										0.0, lat, lon, null);
							}
							// Results are collected here and handed to the shared list on the main thread.
							results.add(thisCouncilAddress);
						}

					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v){
			super.onPostExecute(v);
			lookupRunning = false;
			// Replaces the shown list wholesale, so rows from an earlier search never mix with new
			// ones.
			addresses.clear();
			addresses.addAll(results);
			addressAdapter.notifyDataSetChanged();
			progressBar.setVisibility(View.GONE);
			//just return the one address we have.
			if(addresses.size() == 1 && oneReturnListener != null){
				InputMethodManager inputManager = (InputMethodManager)getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(inputManager.isAcceptingText()){
					inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				}

				CouncilAddress theAddress = addresses.get(0);
				oneReturnListener.onOnPostcodeReturn(theAddress, lastPostcode);
			} else{
				// Several results: the list is shown, and a full copy goes to allAddresses so that
				// filtering can restore it.
				if(addresses.size() > 0){
					addressAdapter.notifyDataSetInvalidated();
					resultList.setVisibility(View.VISIBLE);
					errorText.setVisibility(View.GONE);
					addressAdapter.allAddresses.clear();
					addressAdapter.allAddresses.addAll(addresses);

					// From here on, typing in the search box filters the list, and that same text
					// is what the search button sends next time.
					searchEditText.addTextChangedListener(new TextWatcher(){
						@Override
						public void afterTextChanged(Editable s){
							String text;
							// An empty box resets the filter, which shows all results again
							// and hides the filter label.
							if(searchEditText.getText().toString() != null && !searchEditText.getText().toString().equals("")){
								text = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
							} else{
								text = "";
							}

							addressAdapter.filter(text);
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after){
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count){
						}
					});

					// Clearing the box fires the watcher just added, which calls filter("") and
					// shows every result.
					searchEditText.setText("");
					searchEditText.setHint(R.string.postcode_dialog_filter_text);
				} else{
					// No results, including a failed call: the list is hidden and the error text
					// shown.
					resultList.setVisibility(View.GONE);
					errorText.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Every row reads from addresses, so the list always shows the filtered view; item ids are
	 * simply positions.
	 */
	private class AddressAdapter extends BaseAdapter{
		public ArrayList<CouncilAddress> allAddresses = new ArrayList<CouncilAddress>();

		@Override
		public int getCount(){
			return addresses.size();
		}

		@Override
		public Object getItem(int position){
			return addresses.get(position);
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View theView = convertView;
			ViewHolder holder;
			// Rows are recycled: a new view gets a ViewHolder in its tag, and a reused view reads
			// its holder back.
			if(theView == null){
				holder = new ViewHolder();
				theView = layoutInflater.inflate(R.layout.listitem_address, null);
				holder.addressText = (TextView)theView.findViewById(R.id.tvAddress);
				theView.setTag(holder);
			} else{
				holder = (ViewHolder)theView.getTag();
			}

			CouncilAddress thisAddress = addresses.get(position);
			holder.addressText.setText(thisAddress.getAddress());

			return theView;
		}

		private class ViewHolder{
			public TextView addressText;
		}

		/**
		 * Case-insensitive substring match on getAddress, skipping null entries and null
		 * addresses; for example "ST" becomes "st" and keeps any address containing "St". An empty
		 * filter restores every address and hides the filter label.
		 */
		protected void filter(String filter){
			filter = filter.toLowerCase(Locale.getDefault());
			if(filter.length() > 0){
				if(addressAdapter.allAddresses != null){
					addresses.clear();
					for(CouncilAddress thisAddress : addressAdapter.allAddresses){
						if(thisAddress != null){
							if(thisAddress.getAddress() != null){
								if(thisAddress.getAddress().toLowerCase(Locale.getDefault()).contains(filter)){
									addresses.add(thisAddress);
								}
							}
						}
					}
					if(filterText.getVisibility() == View.GONE)
						filterText.setVisibility(View.VISIBLE);
				}

			} else{
				addresses.clear();
				addresses.addAll(addressAdapter.allAddresses);
				if(filterText.getVisibility() == View.VISIBLE)
					filterText.setVisibility(View.GONE);
			}
			addressAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fragments are recreated by the framework through a public no-argument constructor.
	 */
	public PostcodeDialog(){
	}

	/**
	 * Upper-cases with the default locale before matching. The same toast appears when the
	 * postcode is invalid and when a lookup is already running.
	 */
	static void performSearch(PostcodeDialog thePostcodeDialog){
		if(thePostcodeDialog.serviceUrl != null){
			String thePostcode = thePostcodeDialog.searchEditText.getText().toString().toUpperCase();
			if(!thePostcodeDialog.lookupRunning && POST_CODE_PATTERN.matcher(thePostcode).matches()){
				thePostcodeDialog.lookupTask = thePostcodeDialog.new PerformLookup();
				thePostcodeDialog.lookupTask.execute(thePostcode);
			} else{
				Toast.makeText(thePostcodeDialog.getActivity(), DataHelper.getDatabaseString(thePostcodeDialog.getString(R.string.lp_pleaseEnter_valid_postCode)), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public OnOnePostcodeReturnListener getOneReturnListener(){
		return oneReturnListener;
	}

	@Override
	public void onCancel(DialogInterface dialog){
		// cancel(false) does not interrupt doInBackground, but AsyncTask then skips onPostExecute,
		// so no results are delivered.
		if(lookupTask != null){
			lookupTask.cancel(false);
		}
		try{
			// With no dismissed listener set, the call throws, and the catch only logs it.
			if(dismissCallbackEnabled){
				dismissedListener.onDialogDismissed();
				Dbg.i("PostcodeDialog", "onDismissedCalled");
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}

		super.onCancel(dialog);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		// Kept so that the adapter can inflate rows later.
		layoutInflater = inflater;
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		app = (cmApp)getActivity().getApplication();
		// Created on the main thread, so work that doInBackground posts to it runs there.
		handler = new Handler();
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		addressAdapter = new AddressAdapter();
		rootView = inflater.inflate(R.layout.dialog_postcode, null);
		searchEditText = (EditText)rootView.findViewById(R.id.etSearch);
		searchButton = (ImageButton)rootView.findViewById(R.id.ibSearch);
		filterText = (TextView)rootView.findViewById(R.id.searchFilterText);
		errorText = (TextView)rootView.findViewById(R.id.tvError);
		resultList = (ListView)rootView.findViewById(R.id.lvList);
		resultList.setAdapter(addressAdapter);

		resultList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				if(postcodeSelectedListener != null){
					InputMethodManager inputManager = (InputMethodManager)getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if(inputManager.isAcceptingText()){
						inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(),
								0);
					}

					// Reads from the filtered addresses, so the row position matches what the user
					// sees.
					postcodeSelectedListener.onPostcodeSelected(addresses.get(position), lastPostcode);
					// Cleared before dismissing so the dismissed listener is not called for a
					// completed selection.
					dismissCallbackEnabled = false;
					PostcodeDialog.this.dismiss();
				}
			}
		});

		WindowManager manager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display dis = manager.getDefaultDisplay();
		Point disSize = new Point();
		// The list height is a third of the display height, for example 640 px on a 1920 px tall
		// screen; getSize is used above API 13 and getHeight below.
		if(sdkVersion > 13){
			dis.getSize(disSize);
			listLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, disSize.y / 3);
		} else{
			listLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, dis.getHeight() / 3);
		}

		progressBar = (ProgressBar)rootView.findViewById(R.id.pbProgress);
		searchButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				searchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_new));

				if(filterText.getVisibility() == View.VISIBLE)
					filterText.setVisibility(View.GONE);

				// The fixed list height is applied only when a search is started from the button.
				resultList.setLayoutParams(listLayoutParams);
				performSearch(PostcodeDialog.this);
			}
		});

		if(getArguments() != null)

		{
			getArguments();
			// A missing auto-postcode key leaves autoLocate at its current value.
			if(getArguments().containsKey(ARG_AUTO_POSTCODE))
				autoLocate = getArguments().getBoolean(ARG_AUTO_POSTCODE);
			serviceUrl = getArguments().getString(ARG_SERVICE_URL);
			serviceUser = getArguments().getString(ARG_SERVICE_USER);
			servicePassword = getArguments().getString(ARG_SERVICE_PASS);
		}

		if(autoLocate)
		{
			LocationManager manager2 = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
			autoLocate = manager2.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}

		// Permission is checked without prompting; if it has not been granted, no auto-locate
		// dialog is shown.
		if(autoLocate && PermissionsHelper.checkPermissionsNoPrompt(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
		{
			autoPostcodeDialog = new AutomaticPostCodeDialog();
			autoPostcodeDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
			autoPostcodeDialog.setOnPostcodeAcquiredListener(new OnPostcodeAcquiredListener(){
				@Override
				public void onPostcodeAcquired(String postcode){
					// Filling the box and searching reuses the same validation and running-lookup
					// check as the button.
					searchEditText.setText(postcode);
					performSearch(PostcodeDialog.this);
				}
			});
			// Shown on the child fragment manager, so it belongs to this dialog.
			autoPostcodeDialog.show(getChildFragmentManager(), "_AUTOPOSTCODE");
		}

		return rootView;
	}

	@Override
	public void onDestroyView(){
		// Clears the dismiss message only for a retained instance whose dialog still exists,
		// before the base class destroys the view.
		if(getDialog() != null && getRetainInstance())
		{
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		// Saved state always records false for auto-locate, whatever the current value is.
		autoLocate = false;
		outState.putBoolean(ARG_AUTO_POSTCODE, autoLocate);
		super.onSaveInstanceState(outState);
	}

	public void setOnDialogDismissedListener(OnDialogDismissedListener listener){
		this.dismissedListener = listener;
	}

	public void setOneReturnListener(OnOnePostcodeReturnListener onOnePostcodeReturnListener){
		this.oneReturnListener = onOnePostcodeReturnListener;
	}

	public void setPostcodeSelectedListener(OnPostcodeSelectedListener listener){
		this.postcodeSelectedListener = listener;
	}

	/**
	 * Called with the tapped address and the upper-cased postcode that was searched.
	 */
	public static abstract class OnPostcodeSelectedListener{
		public abstract void onPostcodeSelected(CouncilAddress address, String postcode);
	}

	/**
	 * Called only from onCancel, while dismissCallbackEnabled is true.
	 */
	public static abstract class OnDialogDismissedListener{
		public abstract void onDialogDismissed();
	}

	/**
	 * Called when a lookup returns exactly one address; the dialog stays open.
	 */
	public static abstract class OnOnePostcodeReturnListener{
		public abstract void onOnPostcodeReturn(CouncilAddress address, String postcode);
	}
}
