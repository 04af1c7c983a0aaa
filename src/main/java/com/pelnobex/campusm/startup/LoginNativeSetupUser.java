/*
 * Collects a first name, last name, email and password, then registers the user on a background
 * thread and moves on to the tutorial and main screens. onClick checks the fields and the network,
 * starts a thread running performSetup and shows a spinner. If doSetup and doStartup both succeed,
 * performSetup posts startPreSeed, which shows a horizontal progress bar and runs doPreSeed on
 * another thread; that thread ends by posting launchFragmentHolder. Any failure posts
 * dismissDialog instead. The dialogShowing flag is written from both threads and kept in the saved
 * instance state, so the spinner comes back after the activity is recreated.
 */
package com.pelnobex.campusm.startup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

public class LoginNativeSetupUser extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * The dialog currently on screen. Runnables replace or clear it, and doPreSeedImages receives
	 * it so it can report progress.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * True while a setup spinner should be visible. onClick sets it, and performSetup clears it
	 * from the background thread when setup fails.
	 */
	boolean dialogShowing = false;
	private Runnable setupTask;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_loginsetupnativeuser);
		ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());
		Button setup = findViewById(R.id.setup);
		setup.setTag("SETUP");
		setup.setOnClickListener(this);
	
		// Restores the flag after recreation (for example, rotation) so onResume shows the spinner
		// again.
		if(savedInstanceState != null && savedInstanceState.containsKey("shouldBeShowingDialog")) {
			dialogShowing = savedInstanceState.getBoolean("shouldBeShowingDialog");
		}
	}

	//does nothing
	private Runnable emptyTask = new Runnable()
	{
		public void run()
		{
		}
	};

	//Create runnable for posting
	private Runnable dismissDialog = new Runnable()
	{
		public void run()
		{ 
			if(progressDialog != null ){
				try {
					progressDialog.dismiss();
					// Nulling the field stops later runnables from dismissing the same dialog
					// twice. If dismiss throws, the exception is ignored and the field keeps its
					// old dialog.
					progressDialog = null;
				} catch (Exception e) {
				}
				
			}
			
		}
	};
	
	private Runnable startPreSeed = new Runnable()
	{
		public void run()
		{ 
			if(progressDialog != null ){
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
				}
			}
			// The new bar starts at 0 and cannot be cancelled, so the user waits until
			// launchFragmentHolder dismisses it.
			progressDialog = new ProgressDialog(LoginNativeSetupUser.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
			progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
			progressDialog.setCancelable(false);
			progressDialog.setProgress(0);
			
			progressDialog.show();
			
			Runnable preSeedImagesT = new Runnable(){
				public void run()
				{
					doPreSeed();
				}
			};

			// The seeding runs on a separate thread because doPreSeed blocks while it waits for
			// the tutorial flag.
			Thread loadThread = new Thread(null, preSeedImagesT, "preSeedImages");
			loadThread.start();
		}
	};
	
	private Runnable launchFragmentHolder = new Runnable()
	{
		public void run()
		{ 
			final cmApp theApp = ((cmApp)getApplication());

			if(progressDialog != null ){
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
				}
				
			}
			// Clearing the flag stops onResume from reopening a spinner once setup is done.
			dialogShowing = false;
			//setting it has a setup item
			theApp.tbd.put("SETUP", LoginNativeSetupUser.this);
			// Before this, the activity is registered in tbd under "SETUP"; onBackPressed removes
			// the same key.
			Intent intent = new Intent(LoginNativeSetupUser.this, FragmentHolder.class);
			startActivity(intent); 
			theApp.clearHistoryList();

		}
	};

	/**
	 * Runs on the preseed thread. It seeds images while advancing progressDialog, then waits until
	 * cmApp.hasShowTutorialPage is true. Only after that does it post the switch to
	 * FragmentHolder.
	 */
	public void doPreSeed(){
		//seed images to be seen
		final cmApp theApp = ((cmApp)getApplication());
		//update progress bar as we go along
		theApp.doPreSeedImages(LoginNativeSetupUser.this, progressDialog);	
		
		//make sure has seen tutorial page
		if(!cmApp.hasShowTutorialPage){
			Boolean lock = cmApp.hasShowTutorialPage;
			// Each wait times out after 100 ms and the loop re-checks the flag, so no notify is
			// needed. An interrupt is printed and the launch still goes ahead.
			synchronized (lock) {
				try {
					while (!cmApp.hasShowTutorialPage) lock.wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		//now kick off
		runOnUiThread(launchFragmentHolder);
	}

	/**
	 * Runs on the setup thread and reads the four fields again. Every outcome except full success
	 * clears dialogShowing and posts dismissDialog.
	 */
	static void performSetup(LoginNativeSetupUser setupA)
	{
		final cmApp theApp = ((cmApp)setupA.getApplication());
		Intent intent;
		try
		{
			String strFirstName = ((EditText)setupA.findViewById(R.id.firstname)).getText().toString();
			String strLastName = ((EditText)setupA.findViewById(R.id.lastname)).getText().toString();
			String strEmailAddress = ((EditText)setupA.findViewById(R.id.email)).getText().toString();
			String strPassword = ((EditText)setupA.findViewById(R.id.password)).getText().toString();

			if(theApp.doSetup(setupA, strFirstName, strLastName, strEmailAddress, strPassword, false, false))
			{
				try
				{
					setupA.runOnUiThread(setupA.emptyTask);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					
				}
				// TutorialPage is started before doStartup runs, so the tutorial is already
				// showing while startup and image seeding continue in the background.
				intent = new Intent(setupA, TutorialPage.class);

				//Insert most recent
				RecentProfile rp = new RecentProfile();
				rp.setProfileID(theApp.profileId);
				rp.setDate(System.currentTimeMillis());
				rp.setDesc(theApp.getProfileDescriptionByProfileID(theApp.profileId));
				theApp.getRecentManager().insertRecentProfile(rp);
				
				setupA.startActivity(intent);
				
				// When this returns true, the spinner is swapped for the progress bar; when it
				// returns false, the spinner is simply dismissed.
				if(theApp.doStartup(setupA, true, true)){
					setupA.runOnUiThread(setupA.startPreSeed);

				}else{
					//dump spinner
					setupA.dialogShowing = false;

					//Update UI
					setupA.runOnUiThread(setupA.dismissDialog);
				}
			}
			else
			{
				//dump spinner
				setupA.dialogShowing = false;

				//Update UI
				setupA.runOnUiThread(setupA.dismissDialog);
			}
		}
		catch(Exception e)
		{
			// Any exception, including one from reading the fields, ends the same way as a failed
			// setup.
			e.printStackTrace();
			//dump spinner
			setupA.dialogShowing = false;

			//Update UI
			setupA.runOnUiThread(setupA.dismissDialog);
		}
	}

	public void onClick(View view)
	{
		if(view.getTag() == "SETUP")
		{
			// The fields are checked in order: first name, last name, email, password. The first
			// empty one shows an alert and stops the click.
			String strFirstName = ((EditText)findViewById(R.id.firstname)).getText().toString();
			if(strFirstName == null || strFirstName.equals(""))
			{
				new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_pleaseProvide_firstName))).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)),  null).show();
				return;
			}
			String strLastName = ((EditText)findViewById(R.id.lastname)).getText().toString();
			if(strLastName == null || strLastName.equals(""))
			{
				new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_pleaseProvide_secondName))).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)),  null).show();
				return;
			}
			EditText emailEditText = ((EditText)findViewById(R.id.email));
			String strEmailAddress = emailEditText.getText().toString();
			if(strEmailAddress == null || strEmailAddress.equals(""))
			{
				new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_pleaseProvide_emailAddress))).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)),  null).show();
				return;
			}
			String strPassword = ((EditText)findViewById(R.id.password)).getText().toString();
			if(strPassword == null || strPassword.equals(""))
			{
				new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_pleaseProvide_password))).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)),  null).show();
				return;
			}

			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			// Hides the keyboard before the spinner covers the form.
			imm.hideSoftInputFromWindow(emailEditText.getApplicationWindowToken(), 0);
			
			//registration needs a network connection
			
			if (NetworkHelper.isNetworkConnected(this)) {
					setupTask = new Runnable()
					{
						public void run()
						{
							performSetup(LoginNativeSetupUser .this);
						}
					};

					// The setup thread is started before the spinner is created on the UI thread.
					Thread thread =  new Thread(null, setupTask, "MagentoBackground");
					thread.start();
					String title = DataHelper.getDatabaseString(this,R.string.lp_pleaseWait);
					String dialogString = DataHelper.getDatabaseString(this,R.string.lp_loading);
					// Setting the flag lets onSaveInstanceState and onResume keep the spinner
					// alive across recreation.
					this.dialogShowing = true;
					progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString( title ), DataHelper.getDatabaseString( dialogString  ), true );
			}else{
					//the network is not OK, we can't continue
					new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_cannotConnectToServer_toRegisterYou))).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)),  null).show();
					
			}
		}
	}
	  
	@Override
	public void onResume() {
		super.onResume();
		// Shows the indeterminate spinner again whenever the flag is set, after onPause has
		// dismissed the old one.
		if(dialogShowing) {
			String title = DataHelper.getDatabaseString(this,R.string.lp_pleaseWait);
			String dialogString = DataHelper.getDatabaseString(this,R.string.lp_loading);
			this.dialogShowing = true;
			progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString( title ), DataHelper.getDatabaseString( dialogString  ), true );
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
	  // Saved under the same key that onCreate reads back.
	  outState.putBoolean("shouldBeShowingDialog", dialogShowing);
	  super.onSaveInstanceState(outState);
	}	

	@Override
	public void onPause() {
	  super.onPause();
	  
	  // The dialog is dismissed but the field is not cleared; onResume replaces it with a new
	  // dialog.
	  if(progressDialog != null && progressDialog.isShowing() ) {
		  progressDialog.dismiss();
	  }
	}
	
	public void onBackPressed(){
		//need to remove off activity reg as no activity
		final cmApp theApp = ((cmApp)getApplication());
		// Removes the registration added by launchFragmentHolder before leaving the screen.
		theApp.tbd.remove("SETUP");
		
		super.onBackPressed();
	}
	
}
