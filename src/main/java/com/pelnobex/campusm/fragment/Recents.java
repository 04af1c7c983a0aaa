/*
 * Shows recently used menu items for a chosen profile and relaunches them. A spinner lists the
 * recent profiles with the current one first. Selecting a profile reloads its items into a grid
 * behind a Home entry, in reverse of the order the manager returns them. Grid clicks go to
 * RecentsItemClickListener. The static selectProfile and startRecentItem helpers switch the
 * application to a profile and show a progress dialog. They then either launch the item directly
 * or hand off to RecentsLoginRunnable on a background thread, after which startRecentItem posts
 * the launch to the UI handler.
 */
package com.pelnobex.campusm.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.recent.RecentMenuItem;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Show recent pages/menu item with profiles
 *
 */
public class Recents extends Fragment {
	
	private View rootView;
	
	/**
	 * Created once per view creation and shared by all grid cells for their background image
	 * loads.
	 */
	private ImageLoader imageLoader;
	/**
	 * Set at the end of onCreateView from the fragment's context. Both adapters inflate their rows
	 * with it once the views are laid out.
	 */
	private LayoutInflater inflater;
	private SidebarGridAdapter gridAdapter;
	
	private RecentManager recentManager;
	private ProfileSpinnerAdapter profileAdapter;
	
	private GridView gridView;
	Spinner profileSpinner;
	private ImageButton discardButton;
	
	/**
	 * Replaced wholesale by loadRecentProfiles. The spinner adapter keeps its own reference, so
	 * refreshItems must reassign that reference after reloading.
	 */
	ArrayList<RecentProfile> recentProfiles = new ArrayList<RecentProfile>();
	/**
	 * Backing list of the grid adapter; refreshMenuItems replaces it, and getCount and getView
	 * read it.
	 */
	ArrayList<RecentMenuItem> recentMenuItems = new ArrayList<RecentMenuItem>();
	
	/**
	 * refreshItems sets this to true, and a spinner selection sets it to false once the grid has
	 * been refreshed.
	 */
	private boolean pendingRefresh = true;
	
	cmApp app;
	ProgressDialog progressDialog;
	/**
	 * Created in onCreateView, so it posts to the main thread. Background image loads and
	 * startRecentItem use it to touch views.
	 */
	private Handler handler;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_recents, null);
		
		Dbg.d("RECENTS","Starting recents...");
		
		handler = new Handler();
		
		recentManager = ((cmApp) getActivity().getApplication()).getRecentManager();
		
		app = ((cmApp) getActivity().getApplication());
		
		imageLoader = new ImageLoader(getActivity(),100);
		
		// Any exception from spinner setup is printed, and the rest of the view is still built.
		try {
			setupProfileSpinner();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		gridView = (GridView) rootView.findViewById(R.id.gvItems);;
		
		gridAdapter = new SidebarGridAdapter();
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new RecentsItemClickListener(this));
		
		// Runs before the first refresh, while the item list is still empty, so the no-recents
		// text shows until refreshMenuItems repopulates the list and hides it.
		updateEmptyView();
		
		refreshMenuItems();
		
		//required for the inner-classes
		this.inflater = LayoutInflater.from(getContext());;
		
		return rootView;
	}
	
	//update the emtpy view to show "no recents" when there aren't any to show.
	private void updateEmptyView(){
		// refreshMenuItems always prepends a Home entry, so this list is empty only before the
		// first successful refresh.
		if(recentMenuItems.size() <= 0){
			((TextView) rootView.findViewById(R.id.tvEmpty)).setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.tvEmpty)).setText(DataHelper.getDatabaseString(getString(R.string.lp_no_recent_items)));
		}else{
			((TextView) rootView.findViewById(R.id.tvEmpty)).setVisibility(View.GONE);
		}
	}
	
	//Run this when we've selected an item to launch
	final void launchMenuItem(RecentMenuItem item){
		// Closes any progress dialog left open by selectProfile before leaving the screen.
		dismissProgress();
		
		((cmApp) getActivity().getApplication()).updateUserAppRoles();

		Intent intent;
		// Launch works by menu code: FragmentHolder receives the item's code in the launchCode
		// extra. The current activity is then finished, so back does not return to this screen.
		intent = new Intent(getActivity(), FragmentHolder.class);
		intent.putExtra("launchCode", item.getMCode());
		getActivity().startActivity(intent);
		getActivity().finish();	
	}
	
	private void setupProfileSpinner(){
		
		discardButton = ((ImageButton) rootView.findViewById(R.id.ibDiscard));
		
		profileSpinner = (Spinner) rootView.findViewById(R.id.spnProfile);
		
		loadRecentProfiles();
		profileAdapter = new ProfileSpinnerAdapter(recentProfiles);
		profileSpinner.setAdapter(profileAdapter);
		
		profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Any selection hides the discard button and rebuilds the grid for the newly
				// selected profile.
				discardButton.setVisibility(View.GONE);
				refreshMenuItems();
				pendingRefresh = false;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}});
		
	}
	
	private void loadRecentProfiles(){
		ArrayList<RecentProfile> allProfiles = recentManager.getAllRecentProfiles();
		
		String currentProfile = this.app.profileId;
		
		RecentProfile profileInFirstPosition = null;
		
		//Find the current profile and move it to the start of the list
		for(int index = 0; index < allProfiles.size(); index++){
			if(allProfiles.get(index).getProfileID().equals(currentProfile)){
				profileInFirstPosition = allProfiles.get(index);
				allProfiles.remove(index);
			}
		}
		
		// When the current profile has no recent entry, the list keeps the manager's order.
		if(profileInFirstPosition != null){
			allProfiles.add(0, profileInFirstPosition);
		}
		
		
		this.recentProfiles = allProfiles;
	}
	
	//refresh the menu items for the currently selected profile
	final void refreshMenuItems(){
		try{
			// getSelectedItemPosition returns -1 when the spinner is empty. The resulting
			// exception is caught below, and updateEmptyView is skipped.
			RecentProfile profileInView = (RecentProfile) profileAdapter.getItem(profileSpinner.getSelectedItemPosition());
			if(profileInView != null){
				recentManager.replaceRecentProfileDate(profileInView.getProfileID());
				recentMenuItems = recentManager.getRecentMenuItemByProfileID(profileInView.getProfileID());
				
				// For example, items A, B, C from the manager become Home, C, B, A after the
				// reverse and the insert at index 0.
				Collections.reverse(recentMenuItems);
				
				RecentMenuItem home = new RecentMenuItem();
				home.setDesc(DataHelper.getDatabaseString(getString(R.string.lp_home)));
				// getView checks the _HOME code to draw the built-in home icon instead of loading
				// a grid image.
				home.setMCode("_HOME");
				recentMenuItems.add(0, home);
				
				// Tells the grid that its data was replaced, so it redraws from the new list.
				gridAdapter.notifyDataSetInvalidated();
				
			}
			updateEmptyView();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private class SpinnerItemHolder{
		public TextView title;
	}
	private class GridItemHolder{
		public ImageView icon;
		public TextView title;
	}
	
	private class SidebarGridAdapter extends BaseAdapter{
		
		SidebarGridAdapter(){}
		
		@Override
		public int getCount() {
			return recentMenuItems.size();
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position is printed and returns null instead of throwing.
			try{
				return recentMenuItems.get(position);
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}


        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RecentMenuItem menuItem = recentMenuItems.get(position);
			
			View rootView;
			
			final GridItemHolder gridHolder;
			
			// New cells cache their icon and title in a GridItemHolder tag, and recycled cells
			// reuse that holder.
			if(convertView == null){
				gridHolder = new GridItemHolder();
				rootView = inflater.inflate(R.layout.griditem_sidebar, null);
				
				gridHolder.icon = (ImageView) rootView.findViewById(R.id.ivImage);

                gridHolder.title = (TextView) rootView.findViewById(R.id.tvTitle);
				
				rootView.setTag(gridHolder);
				
			}else{
				gridHolder = (GridItemHolder) convertView.getTag();
				rootView = convertView;
			}
			
			gridHolder.title.setText(menuItem.getDesc());
			
			if(menuItem.getMCode().equals("_HOME")){
				((ImageView) gridHolder.icon).setImageDrawable(getResources().getDrawable(R.drawable.ic_home_default));
				
			}else if(menuItem.getGridImage() != null && !menuItem.getGridImage().isEmpty()){
				// Each bind starts a new thread to load the grid image. The bitmap is posted back
				// through the handler because views may only be changed on the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final Bitmap bitmap = imageLoader.LoadImage(menuItem.getGridImage(),100);
						handler.post(new Runnable() {
							@Override
							public void run() {
								gridHolder.icon.setImageBitmap(bitmap);
							}
						});
					}
				}).start();
			}else{
				// Items without a grid image show a placeholder.
				gridHolder.icon.setImageResource(R.drawable.recents_item_placeholder);
			}
			
			return rootView;
		}
	}
	
	private class ProfileSpinnerAdapter extends BaseAdapter{
		
		ArrayList<RecentProfile> profiles = new ArrayList<RecentProfile>();
		
		public ProfileSpinnerAdapter(ArrayList<RecentProfile> profiles){
			this.profiles = profiles;
		}
		
		@Override
		public int getCount() {
			return profiles.size();
		}

		@Override
		public Object getItem(int position) {
			return profiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RecentProfile profile = profiles.get(position);
			
			View rootView;
			
			final SpinnerItemHolder spinnerHolder;
			
			if(convertView == null){
				spinnerHolder = new SpinnerItemHolder();
				// The collapsed spinner uses the white layout; getDropDownView uses the plain one
				// for the open list.
				rootView = inflater.inflate(R.layout.spinneritem_simple_white, null);
				
				spinnerHolder.title = (TextView) rootView.findViewById(R.id.tvTitle);
				
				rootView.setTag(spinnerHolder);
			}else{
				spinnerHolder = (SpinnerItemHolder) convertView.getTag();
				rootView = convertView;
			}
			
			spinnerHolder.title.setText(profile.getDesc());
			
			return rootView;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			final RecentProfile profile = profiles.get(position);
			
			View rootView;
			
			final SpinnerItemHolder spinnerHolder;
			
			if(convertView == null){
				spinnerHolder = new SpinnerItemHolder();
				rootView = inflater.inflate(R.layout.spinneritem_simple, null);
				
				spinnerHolder.title = (TextView) rootView.findViewById(R.id.tvTitle);
				
				rootView.setTag(spinnerHolder);
			}else{
				spinnerHolder = (SpinnerItemHolder) convertView.getTag();
				rootView = convertView;
			}
			
			spinnerHolder.title.setText(profile.getDesc());
			
			return rootView;
		}
	}

	
	public void refreshItems(){
		// The flag is set just before the check below, so the grid is rebuilt every time profiles
		// are reloaded here.
		pendingRefresh = true;
		loadRecentProfiles();
		// loadRecentProfiles replaced the list object, so the adapter is pointed at the new list
		// before it is notified.
		profileAdapter.profiles = this.recentProfiles;
		profileAdapter.notifyDataSetChanged();
		
		if(pendingRefresh)
			refreshMenuItems();
	}

	
	private void dismissProgress(){
		if (this.progressDialog != null) {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
		}
	}
	
	static void startRecentItem(Recents recentsFragment, String username, String password, String serverAddress, String profile,boolean setupStartup, RecentMenuItem menuItem){
		// Setup is tried only when a network is connected. If there is no network or setup fails,
		// the profile's startup data is loaded from the local database instead.
		if(NetworkHelper.isNetworkConnected(recentsFragment.getActivity()) && recentsFragment.app.doSetup(recentsFragment.getActivity(),username,password,serverAddress,profile,setupStartup,false))
		{
			// A successful startup posts the item launch to the UI handler. If startup fails,
			// nothing is posted and only the progress dialog is closed.
			if(recentsFragment.app.doStartup(recentsFragment.getActivity(),true, true)){
				recentsFragment.handler.post(new RecentItemRunnable(recentsFragment, menuItem));
			}
			
		}
		else{
			//load data from database
			recentsFragment.app.startupData = recentsFragment.app.dh.getStartupData(recentsFragment.app.profileId);
			recentsFragment.app.switchLanguagePack();
			//show error dialog if data connection not working
			if(!NetworkHelper.isNetworkConnected(recentsFragment.getActivity())){
				// The not-connected dialog appears only when there is no network, not when setup
				// failed while online.
				recentsFragment.handler.post(new NotConnectedDialogRunnable(recentsFragment));
			}
		}
		// Runs on every path and closes the dialog shown by selectProfile.
		recentsFragment.dismissProgress();
	}
	
	static void selectProfile(Recents recentsFragment, String profile, boolean profileSelected, RecentMenuItem menuItem){
		// The application-wide profileId is updated first because every following call reads it.
		recentsFragment.app.profileId = profile;
		
    	RecentProfile recentProfile = new RecentProfile();
        AppHelpers.setProfileAndDate(recentProfile, recentsFragment.app.profileId);
        recentProfile.setDesc(recentsFragment.app.getProfileDescriptionByProfileID(recentsFragment.app.profileId));
        recentsFragment.app.getRecentManager().insertRecentProfile(recentProfile);
        recentsFragment.app.startupData = recentsFragment.app.dh.getStartupData(recentsFragment.app.profileId);
        recentsFragment.app.switchLanguagePack();
        
		// Clears the cached feeds and their timestamp so that no feeds from the previous profile
		// remain.
		recentsFragment.app.availableFeeds = null;
		recentsFragment.app.availableFeedsLUD = 0;
		
		//insight
		recentsFragment.app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION, cmApp.INSIGHT_HIT_SESSION);
		
        //show progress dialog
        recentsFragment.progressDialog = ProgressDialog.show(recentsFragment.getActivity(), 
				DataHelper.getDatabaseString(recentsFragment.getString(R.string.lp_pleaseWait)), 
				DataHelper.getDatabaseString(recentsFragment.getString(R.string.lp_loading)), true);
		
		//profile already started up: refresh and save its state
		if(recentsFragment.app.profileDoneStartup != null && recentsFragment.app.profileDoneStartup.containsKey(recentsFragment.app.profileId))
		{
			// A profile that already ran startup in this session only has its state refreshed and
			// saved, and is then launched straight away below.
			recentsFragment.app.refreshState();
			recentsFragment.app.saveState();
		}
		
		//moving user on to their next chosen profile//
		if(recentsFragment.app.profileDoneStartup != null && recentsFragment.app.profileDoneStartup.containsKey(recentsFragment.app.profileId))
		{
			recentsFragment.dismissProgress();
			recentsFragment.launchMenuItem(menuItem);
			
		}else{
		
			//else startup is async so run background login
			RecentsLoginRunnable recentsLoginRunnable = new RecentsLoginRunnable(recentsFragment,profileSelected,menuItem);
			// Profiles not yet started are handled by RecentsLoginRunnable on a named background
			// thread, and the progress dialog stays up meanwhile.
			Thread thread =  new Thread(null, recentsLoginRunnable, "setupStartupBackground");
			thread.start();
		}
	}
}
