/*
 * Runs a people-directory search from the action-bar search box, shows the matches in a grid and
 * opens a detail screen when one is tapped. A submitted query is stored in searchQuery and starts
 * a DirectorySearchTask, whose background step calls runSearchRequest. That routine hands the
 * query to the SSO helper or the CMAUTH helper, or sends its own directorySearch XML request,
 * depending on the service details. The direct request posts its work back through handlerDir, so
 * results, the adapter and the notice change only on the UI thread, and the grid adapter shares
 * the results list by reference.
 */
package com.pelnobex.campusm.fragment;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.directory.DirectoryListAdapter;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.util.CMAUTHWebServiceHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SSOWebServiceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class Directory extends Fragment implements Serializable{
	private static final long serialVersionUID = 1L;
	cmApp app;
	/**
	 * Created in onCreateView on the main thread, so every post from the search thread runs on the
	 * UI thread.
	 */
	Handler handlerDir;
	private GridView gridView;
	private DirectoryListAdapter directoryAdapter;
	private ProgressBar loadingBar;
	private TextView noticeView;
	/**
	 * Sent as the maxList element of the direct request, as text.
	 */
	public static final String MAX_LIST = "50";
	private View rootView;
	private Runnable searchThread;
	private HashMap<String, String> credentials;
	String pendingQuery;
	private String searchQuery="";
	/**
	 * This is the same list object the adapter displays, so it is only changed on the UI thread
	 * and each change is followed by notifyDataSetChanged.
	 */
	ArrayList<Object> results = new ArrayList<Object>();
    private ProgressDialog progressDialog=null;
	private DirectorySearchTask searchTask;
	private SearchManager searchManager;

	void executeSearchTask()
	{
	    searchTask = new DirectorySearchTask();
	    // The thread-pool executor lets a new search start even while an earlier, cancelled one is
	    // still blocked on the network, rather than waiting in the serial queue.
	    searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 *	Runs the directory search for the current query through SSO, CMAUTH
	 *	or the directorySearch web service and posts the results to the UI thread.
	 */
	static void runSearchRequest(Directory that, cmSearchManager.InterruptHandler interruptHandler)
	{
		// The keys read here decide the route: ssoHost wins, then accessType CMAUTH, and otherwise
		// the service is called directly.
		HashMap<String, String> details = that.app.getDetailsForService("DIRSEARCH");
		
		if(details.containsKey("ssoHost"))
		{
			new SSOWebServiceHelper(new DirectorySearchListener(that),that.getActivity()).callSSOGetDirectoryList(that.searchQuery,"DIRSEARCH");
		}
		else if (details.containsKey("accessType") && (details.get("accessType")).equals("CMAUTH")) {
			// The helper paths return straight away without checking the query or the interrupt
			// flag; their listeners deliver the results.
			new CMAUTHWebServiceHelper(new DirectoryCmauthListener(that,details),that.getActivity()).callCMAUTHGetDirectoryList(that.searchQuery,"DIRSEARCH");
		}
		else
		{
			// Calls from startDirectorySearch pass null, so they get a fresh handler that nothing
			// ever interrupts.
			if(interruptHandler == null)
			{
				interruptHandler  = new cmSearchManager.InterruptHandler();
			}
			
			
			// An empty or null query ends the direct path silently, and the loading bar is left to
			// DirectorySearchTask to hide.
			if
			(
				that.searchQuery == null || that.searchQuery.equals("")
			)
				return;
				

			if(!interruptHandler.interrupted)
			{
				// Credentials entered in the prompt since the screen opened are picked up here.
				if(that.credentials==null)
				{
					that.credentials = that.app.getCredentialsForService("DIRSEARCH");
				}
				if(that.credentials==null)
				{
					// With no stored credentials the password prompt is queued first and the
					// no-results notice after it, since the handler runs posts in order.
					that.handlerDir.post(new DirectoryPasswordPromptRunnable(that));
					that.handlerDir.post(that.noResultsRunnable);
				}
				else
				{
					if(!interruptHandler.interrupted)
					{
						try{
							ServiceConnect sc = new ServiceConnect();
							Document payloadDoc = DocumentHelper.createDocument();
							// An empty prefix makes this the default namespace, so the child
							// elements added below belong to it too.
							Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
							Element request = payloadDoc.addElement (new QName("directorySearch", ns));
							NetworkHelper.createdom4jElementWithContent(request, "username", (String)that.credentials.get("username"));
							NetworkHelper.createdom4jElementWithContent(request, "password", (String)that.credentials.get("password"));
							NetworkHelper.createdom4jElementWithContent(request, "maxList", MAX_LIST );
							NetworkHelper.createdom4jElementWithContent(request, "searchPerson", that.searchQuery );
							sc.app = that.app;
							sc.dom4jpayload = payloadDoc;
							// Proxy settings come straight from the service details; uniProxy
							// forces the request through that proxy path.
							sc.proxyAddress = (String)details.get("proxyAddress");
							sc.proxyKey = (String)details.get("proxyKey");
							sc.proxyUrl = (String)details.get("proxyUrl");
							sc.uniProxy = true;
	
							// Basic auth is set only when both the user and the password are
							// present; one alone is ignored.
							if(((String)details.get("authUser")!=null)&&((String)details.get("authPass")!=null))
							{
								sc.basicAuthUser = (String)details.get("authUser");
								sc.basicAuthPassword = (String)details.get("authPass");
							}
							
							// A non-empty serviceURL is used as is; otherwise baseURL gets the
							// suffix, so a baseURL of B gives B/directorySearch.
							if(details.containsKey("serviceURL")&&!((String)details.get("serviceURL")).equals(""))
							{
								sc.url = (String)details.get("serviceURL");
							}
							else
							{
								sc.url = that.app.defaults.getProperty("baseURL")+"/directorySearch";
							}
							
							HashMap payloadResponse = sc.callService();
	
							// A fault is only logged, and the run then falls through to the notice
							// post below.
							if(payloadResponse.get("faultstring")!=null)
							{
								Dbg.e("DIRECTORY","Error: "+(String)payloadResponse.get("faultstring"));
	
							}
							else
							{
								// A returnStatus entry means the service refused the search, and
								// its desc text is shown as a toast.
								if(payloadResponse.get("returnStatus")!=null)
								{
									String errorMessage = (String)((HashMap)payloadResponse.get("returnStatus")).get("desc");
									that.handlerDir.post(new DirectoryToastRunnable(that, errorMessage));
								}
								else if(((HashMap)payloadResponse.get("directorySearchResponse")).get("people")!=null)
								{
									HashMap dirPayload = (HashMap)payloadResponse.get("directorySearchResponse");
	
									final ArrayList<Object> found = new ArrayList<Object>();
									// Several matches arrive as a list and are copied in order, so
									// three people give three entries.
									if(dirPayload.get("people") instanceof ArrayList<?>)
									{
										ArrayList<Object> people = (ArrayList<Object>)dirPayload.get("people") ;
	
										for(int i=0;i<people.size();i++)
										{
											found.add(people.get(i));
										}
									}
									else if(dirPayload.get("people") instanceof HashMap<?,?>)
									{
										// A single match arrives as a map, and only its person
										// entry is added, giving one result.
										found.add(((HashMap<String, String>)dirPayload.get("people")).get("person"));
									}
									// Results are swapped on the UI thread, and because this is
									// posted before the notice below, the notice sees the new
									// list.
									that.handlerDir.post(new Runnable() {
										public void run() {
											that.results.clear();
											that.results.addAll(found);
											that.directoryAdapter.notifyDataSetChanged();
										}
									});
								}
							}
							
							// A search interrupted by a newer query skips the notice so it cannot
							// overwrite the newer search's state.
							if(!interruptHandler.interrupted)
							{
								that.handlerDir.post(that.noResultsRunnable);
							}
	
						}catch(Exception e)
						{
							// Any exception, including a response without directorySearchResponse,
							// still ends in the notice so the screen does not stay blank.
							e.printStackTrace();
							that.handlerDir.post(that.noResultsRunnable);
						}
					}
				}
			}
		}
	}

   /**
	*	Starts the directory search on a background thread when the device is online.
	*/
	final void startDirectorySearch()
	{
		if (NetworkHelper.isNetworkConnected(getActivity()))
	    {
			searchThread = new Runnable(){
				public void run() {
					runSearchRequest(Directory.this, null);
				}
			};
			// This plain thread runs outside DirectorySearchTask, so the loading bar is not shown
			// and the run cannot be interrupted.
			Thread t = new Thread(null,
					searchThread,
			"DirectorySearchBackground");
			t.start();
	    }
	    else
		{
			Toast.makeText(getActivity(), "You must be online to search the directory", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Restarts the search for the current searchQuery on a background thread.
	 */
	public void doDialogReturn()
	{
		startDirectorySearch();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.generic_search, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		searchView.setQueryHint(DataHelper.getDatabaseString(getString(R.string.lp_search)));
        
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {

				// The earlier task is cancelled and flagged; runSearchRequest checks that flag
				// before the request and before posting the notice.
				if(searchTask!=null)
				{
					searchTask.cancel(true);
					searchTask.interruptHandler.interrupted = true;
					loadingBar.setVisibility(View.GONE);
				}
				
				if(!query.equals(""))
				{
					searchQuery = query;
					executeSearchTask();
				} else {
					
					// An empty submission clears the grid without any network call.
					results.clear();
					directoryAdapter.notifyDataSetChanged();
				}
	
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}
		});

		// Expanding the item opens the search field as soon as the menu is built.
		MenuItemCompat.expandActionView(searchItem);

		if(searchQuery!=null || !searchQuery.equals(""))
		{
			searchView.setQuery(searchQuery, false);
		}
        
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

			rootView = inflater.inflate(R.layout.fragment_directory, null);
	
			handlerDir = new Handler();

			app = (cmApp) getActivity().getApplication();
			
			String desc="";
			
			if(getArguments()!=null && getArguments().containsKey("desc"))
			{
				desc = getArguments().getString("desc");
			}
			
			FragmentHolder act = (FragmentHolder) getActivity();
			act.getSupportActionBar().setTitle(desc);
			
			gridView = (GridView) rootView.findViewById(R.id.gvItems);
	
			searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			
			searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
				
				@Override
				public void onCancel() {
					// The search is only stopped when there is nothing to show; with results
					// present the cancel is ignored.
					if(results.size()==0 )
					{
						searchManager.stopSearch();
					}
				}
			});
			
			directoryAdapter = new DirectoryListAdapter(getActivity(), R.layout.listitem_directory, results);
	
			gridView.setAdapter(directoryAdapter);
	
	
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tapped person map is handed over through app.dirPass, because the
					// navigation bundle passed here is null.
					app.dirPass = (HashMap) results.get(position);
	
	                FragmentHolder act = (FragmentHolder) getActivity();
					act.navigate(5, null);
					
				}
			});
	
			loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
			
			noticeView = (TextView) rootView.findViewById(R.id.tvNotice);
			noticeView.setText(DataHelper.getDatabaseString(getString(R.string.lp_enterSearchTerm)));
	
			// A task exists before the first submit, so the cancel step in onQueryTextSubmit
			// always has one to cancel.
			searchTask = new DirectorySearchTask();
			// These credentials are loaded once; runSearchRequest fetches them again only while
			// they are still null.
			credentials = app.getCredentialsForService("DIRSEARCH"); 
            
			Dbg.d("Directory: onItemClick", "Sending a hit to insight with this hit type:" + cmApp.INSIGHT_HIT_PAGE + "and desc: " + desc);
            app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,desc);
		return rootView;
	}

	@Override
	public void onResume() {

		super.onResume();
		// The list survives while the view is rebuilt, so the grid is refreshed to show the
		// earlier matches again.
		if(results.size()>0 )
		{
			Dbg.d("DIRECTORY", "Resumed with search results!");

			directoryAdapter.notifyDataSetChanged();
		}
		// The menu is requested on every resume, so the search view is built again, and that code
		// restores searchQuery into it.
		setHasOptionsMenu(true);
	}
	/**
	 * Each task carries its own interrupt handler, so cancelling one search never flags the next
	 * one.
	 */
	private class DirectorySearchTask extends AsyncTask<Void, Void, Void>
	{
		cmSearchManager.InterruptHandler interruptHandler=new cmSearchManager.InterruptHandler();

		@Override
		protected Void doInBackground(Void... params) {
			runSearchRequest(Directory.this, interruptHandler);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the background step returns; the helper paths may still
			// deliver results after this.
			loadingBar.setVisibility(View.GONE);

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingBar.setVisibility(View.VISIBLE);
		}
	
	}

	/**
	 * The notice text is always set to no-results but is visible only for an empty list: zero
	 * matches show it, and three hide it.
	 */
	Runnable noResultsRunnable = new Runnable()
	{
		@Override
		public void run() {
			// The dialog is dismissed and cleared only once, and a failing dismiss is swallowed so
			// the notice update still happens.
			if(progressDialog != null)
			{
				try
				{
					progressDialog.dismiss();
				    progressDialog = null;
				}
				catch(Exception ie)
				{
				}
			}

			noticeView.setText(DataHelper.getDatabaseString(getString(R.string.lp_no_results_found)));

			if(results==null||results.size()==0)
			{
				noticeView.setVisibility(View.VISIBLE);
			}
			else
			{
				noticeView.setVisibility(View.INVISIBLE);
			}
			
			if (results != null) directoryAdapter.notifyDataSetChanged();
		}
	};
}
