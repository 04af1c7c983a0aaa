/*
 * Screen where a guest enters first name, surname, email and a new password to update their person
 * record on the server, plus helpers that select or set up a profile and carry startup through to
 * the home screen. onClick checks input and connectivity, then sends an updatePerson XML request
 * on a background thread and posts result tasks to the UI thread. selectProfile and setupAndStart
 * prepare app state and either open home directly or start setup work. Successful startup leads to
 * showSetupDialogRunnable, which starts doPreSeed on another thread, and doPreSeed ends by posting
 * openHomeRunnable. startupDialog is shared across these steps.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

import app.helpers.AppHelpers;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class RegisterAnonUser extends AppCompatActivity implements View.OnClickListener {

    public static final int DEFAULT_INDEX = 0;
    /**
     * Startup and pre-seed progress dialog; set by selectProfile and showSetupDialogRunnable, and
     * cleared after dismissal so later checks skip it.
     */
    private ProgressDialog startupDialog = null;
    /**
     * Shown while the updatePerson request runs; package-private, so classes in this package can
     * reach it.
     */
    ProgressDialog registerDialog = null;
    boolean isForSwitchingGuestProfile = false;
    String selectProfileId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_register_anon_user);

        ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());
		
		// The extra key must match, letter for letter, the key TermAndConditionUse puts into its
		// intent.
		isForSwitchingGuestProfile = getIntent().getBooleanExtra("isForSwithchingGuestProfile",false);
		selectProfileId = getIntent().getStringExtra("selectProfileID");
		Button myButton = (Button) findViewById(R.id.register);
		// This activity is the click listener only for the register button, so onClick needs no
		// check of which view was pressed.
		myButton.setOnClickListener(this);
		((TextView)findViewById(R.id.tvFirstName)).setText(DataHelper.getDatabaseString(getString(R.string.lp_firstName)));
		((TextView)findViewById(R.id.tvLastName)).setText(DataHelper.getDatabaseString(getString(R.string.lp_lastName)));
		((TextView)findViewById(R.id.emaillabel)).setText(DataHelper.getDatabaseString(getString(R.string.lp_emailAddress)));
		((TextView)findViewById(R.id.passwordlabel)).setText(DataHelper.getDatabaseString(getString(R.string.lp_new_password)));
	}	

	@Override
	public void onClick(View v) {
		
		String firstName = ((EditText) findViewById(R.id.firstname)).getText().toString();
		String surname = ((EditText) findViewById(R.id.lastname)).getText().toString();
		String email = ((EditText) findViewById(R.id.email)).getText().toString();
		String password = ((EditText) findViewById(R.id.newpassword)).getText().toString();
		if(firstName==null || surname==null || email==null || password==null)
		{
			 new AlertDialog.Builder(this)
            .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_enterValue_inEveryBox)))
            .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
           .show();
			return;
		}
		// Connectivity is checked before the thread starts, so when offline, neither a request nor
		// the progress dialog is created.
		if (NetworkHelper.isNetworkConnected(this) == false) {
			new AlertDialog.Builder(this)
            .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_not_Connected)))
            .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBeOnline_toUpdatProfile)))
            .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
           .show();
			return;
		}
		//run in a separate thread
		Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				int i = DEFAULT_INDEX; 			
				cmApp app = ((cmApp)(getApplication()));
				// The text fields are read again inside the task rather than reusing the values
				// read in onClick.
				try {
					EditText firstnameText = (EditText) findViewById(R.id.firstname);
					String firstname = firstnameText.getText().toString();
					
					EditText surnameText = (EditText) findViewById(R.id.lastname);
					String surname = surnameText.getText().toString();
					
					EditText emailText = (EditText) findViewById(R.id.email);
					String username = emailText.getText().toString();
					
					EditText newPasswordText = (EditText) findViewById(R.id.newpassword);
					String newPassword = newPasswordText.getText().toString();
					
					ServiceConnect connector = new ServiceConnect();

					Document request = DocumentHelper.createDocument();
					Namespace dfNS = new Namespace("", "http://campusm.gw.com/campusm");
					// The root element carries the service namespace; personId and the stored
					// current password are always included.
					Element updatePerson = request.addElement( new QName( "updatePerson", dfNS ) );
					NetworkHelper.createdom4jElementWithContent(updatePerson, "personId", app.personId);
					NetworkHelper.createdom4jElementWithContent(updatePerson, "currentPassword", app.password);
					// An empty box leaves its element out rather than sending it blank. Example:
					// typing only an email sends personId, currentPassword and emailAddress.
					if(!newPassword.equals(""))
					{
						NetworkHelper.createdom4jElementWithContent(updatePerson, "newPassword", newPassword);
					}
					if(!username.equals(""))
					{
						NetworkHelper.createdom4jElementWithContent(updatePerson, "emailAddress", username);
					}
					if(!firstname.equals(""))
					{
						NetworkHelper.createdom4jElementWithContent(updatePerson, "firstName", firstname);
					}
					if(!surname.equals(""))
					{
						NetworkHelper.createdom4jElementWithContent(updatePerson, "surname", surname);
					}
					connector.app = app;
					connector.dom4jpayload = request;
					// The endpoint is the baseURL default with /updatePerson appended.
					connector.url = ((cmApp) app).defaults.getProperty("baseURL")
							+ "/updatePerson";

					// The response comes back as a map; the fault check and the returnStatus check
					// are independent, so both result tasks can be posted for one response.
					HashMap receivedData = connector.callService();
					
					if (receivedData.get("faultstring") != null) {						
						//display server error
						runOnUiThread(new ShowRegisterFaultDialog(RegisterAnonUser.this, receivedData));

					}
					
					if (receivedData.get("returnStatus") != null) {
						// returnStatus is itself a map: type E posts an error dialog, type S posts
						// SaveRegistrationTask with the new values and their fields, and any other
						// type posts nothing.
						if (((HashMap) receivedData.get("returnStatus")).get("type").equals("E")) {
							
								//display error
							runOnUiThread(new ShowRegisterStatusDialog(RegisterAnonUser.this,receivedData));

						} else if (((HashMap) receivedData.get("returnStatus"))	.get("type").equals("S")) {
							
							runOnUiThread(new SaveRegistrationTask(RegisterAnonUser.this, newPassword,app,newPasswordText,username,emailText,firstname,firstnameText,surname,surnameText));
						}
					}
				} catch (Exception e) {
					// Exceptions are only logged; the dismiss task below is still posted.
					e.printStackTrace();
				}
				runOnUiThread(new DismissProgressTask(RegisterAnonUser.this));
			}
		};

		// The thread starts before registerDialog is assigned, but its results go through
		// runOnUiThread, which queues them behind this click handler, so they run after the dialog
		// field is set.
		Thread thread = new Thread(null, updateRunnable, "updateBackground");
		thread.start();

		registerDialog = ProgressDialog.show(this,
				DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_registering)),
				true);

	}
	
	
	/**
	 * Makes profileID the current profile, records it as recent, shows its splash image if one
	 * exists, reloads startup data and the language pack, clears cached feeds and logs a session
	 * hit. It then opens home or starts background setup.
	 */
	static void selectProfile(RegisterAnonUser context,String profileID, boolean skipCache) {

        cmApp app = (cmApp) context.getApplication();
		app.profileId = profileID;
    	RecentProfile recentP = new RecentProfile();
    	AppHelpers.setProfileAndDate(recentP, app.profileId);
    	recentP.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
    	app.getRecentManager().insertRecentProfile(recentP);
    	
	   	  cmApp activityApp =  (cmApp) context.getApplication();
       	  String splashUrl = activityApp.getSplashURLByProfileID(activityApp.profileId);
       	  // The splash is loaded only when the profile has a non-empty splash URL.
       	  if(splashUrl!=null && !splashUrl.equals(""))
       	  {
       		ImageLoader imgLoader = new ImageLoader(context,320);
       		ImageView image = (ImageView) context.findViewById(R.id.splash);
    		image.setTag(splashUrl);
    		imgLoader.DisplayImage(splashUrl, context,image);
    	  	
           	image.requestLayout();
       	  }

		app.startupData = app.dh.getStartupData(app.profileId);
		//switch language pack
		app.switchLanguagePack();
		//wipe feeds so we have to load them again
		app.availableFeeds = null;
		app.availableFeedsLUD = 0;
        app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION, cmApp.INSIGHT_HIT_SESSION);

        // startupDialog is shown before branching; on the direct path, openHomeRunnable dismisses
        // it.
        context.startupDialog = ProgressDialog.show(context, DataHelper.getDatabaseString(context.getString(R.string.lp_pleaseWait)),
        DataHelper.getDatabaseString(context.getString(R.string.lp_loading)), true);

        //Background refresh
		if(app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId))
		{
			
			app.refreshState();
			app.saveState();
		}
		
		// Example: if the profile started before and skipCache is false, home opens directly; if
		// skipCache is true or this is the first startup, SubmitAnonRegistrationTask runs on the
		// setupStartupBackground thread.
		if(app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId)  && skipCache ==false)
		{	

            // runOnUiThread runs the action at once when called on the UI thread and queues it
            // otherwise.
            context.runOnUiThread(context.openHomeRunnable);
		}
		else {
			SubmitAnonRegistrationTask runnable = new SubmitAnonRegistrationTask(context, app,skipCache);
				
			Thread thread = new Thread(null, runnable, "setupStartupBackground");
    		thread.start();
		}
	}

	/**
	 * Needs a connection and a successful doSetup; then it posts the splash and runs doStartup,
	 * posting the setup dialog on success or the dismissal on failure. Otherwise it falls back to
	 * the current profile's stored startup data and language pack.
	 */
	static void setupAndStart(RegisterAnonUser context, String firstName, String surname, String email, String password,boolean isSwitchingProfile) 
	{
		cmApp app = (cmApp)( (AppCompatActivity) context).getApplication();
		// Short-circuit evaluation: doSetup is not called while offline.
		if (NetworkHelper.isNetworkConnected(context)
			   &&app.doSetup(context,firstName, surname, email,password,isSwitchingProfile,false)) 
		{
			context.runOnUiThread(context.showSplashRunnable);
	    	if(app.doStartup(context, true, true))
	    	{
                context.runOnUiThread(context.showSetupDialogRunnable);
	    	}
	    	else
	    	{
                context.runOnUiThread(context.dismissDialogRunnable);
	    	}
		}
		else
		{
			app.startupData = app.dh.getStartupData(app.profileId);
			app.switchLanguagePack();
			// Connectivity is checked again, so when online but doSetup returned false, only the
			// dialog is dismissed, with no alert.
			if (NetworkHelper.isNetworkConnected(context) == false) 
			{
				context.runOnUiThread(new ShowNotConnectedDialog(context));
			}
			context.runOnUiThread(context.dismissDialogRunnable);
		}
	}
	/**
	 * Runs on the preSeedImages thread: it pre-seeds images with this activity and startupDialog,
	 * waits for the tutorial flag, then posts openHomeRunnable.
	 */
	public void doPreSeed() 
	{
	    cmApp app = (cmApp) ( getApplication());
	    app.doPreSeedImages(this,this.startupDialog);
	    // Waits only while the tutorial page has not been shown; the bounded wait re-reads the
	    // flag, so it ends once the flag is set.
	    if(!cmApp.hasShowTutorialPage)
	    {	
	    	final Boolean tutorialLock = cmApp.hasShowTutorialPage;
	    	// wait may be called only while holding the same object's monitor, hence the
	    	// synchronized block on tutorialLock.
	    	synchronized (tutorialLock)
	    	{
	    		try {
					while (!cmApp.hasShowTutorialPage) tutorialLock.wait(100);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early; home is still opened below.
					e.printStackTrace();
				}
	    	} 
		}
		runOnUiThread(openHomeRunnable);
	}

	/**
	 * Posted by setupAndStart on failure paths; it dismisses and clears startupDialog, ignoring
	 * any exception from dismiss.
	 */
	private Runnable dismissDialogRunnable = new Runnable() {

		@Override
		public void run() {
			// Dismiss the progress dialog if its still showing.
				if(RegisterAnonUser.this.startupDialog != null) {
					try {
						RegisterAnonUser.this.startupDialog.dismiss();
						RegisterAnonUser.this.startupDialog = null;
						
					} catch(Exception e) {
						// Do nothing
					}
				}
			
		}
	};

	/**
	 * Replaces startupDialog with a non-cancelable horizontal progress dialog starting at 0, then
	 * runs doPreSeed on a new thread so the UI thread stays free.
	 */
	private Runnable showSetupDialogRunnable = new Runnable() {

		@Override
		public void run() {
			// Create the setup progress dialog and show it

			RegisterAnonUser.this.startupDialog = new ProgressDialog(RegisterAnonUser.this);
			RegisterAnonUser.this.startupDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			RegisterAnonUser.this.startupDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
			RegisterAnonUser.this.startupDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
			RegisterAnonUser.this.startupDialog.setCancelable(false);
			RegisterAnonUser.this.startupDialog.setProgress(0);
			RegisterAnonUser.this.startupDialog.show();

	        Runnable preseedRunnable = new Runnable() {

	            @Override
	            public void run() {
	            	RegisterAnonUser.this.doPreSeed();   
	            }
	        };

	        Thread thread = new Thread(null, preseedRunnable, "preSeedImages");
            thread.start();
		}
	};
	/**
	 * Posted by setupAndStart just before doStartup; it hides the action bar and reveals the
	 * splash container from the layout.
	 */
	private Runnable showSplashRunnable = new Runnable() {

		@Override
		public void run() {
			// hide the action bar and show the splash screen

				RegisterAnonUser.this.getSupportActionBar().hide();

				RelativeLayout splashContainer = (RelativeLayout) RegisterAnonUser.this.findViewById(R.id.rlSplashContainer);
				splashContainer.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Dismisses startupDialog if present, stores this activity in app.tbd under AVAILABLEPROFILE,
	 * clears the global history and starts FragmentHolder.
	 */
	private Runnable openHomeRunnable = new Runnable() {
		@Override
		public void run() {

			cmApp app = (cmApp) getApplication();
			if (startupDialog != null) {
				try {
					startupDialog.dismiss();
					startupDialog = null;
				} catch (Exception e) {
					// Do nothing
				}
			}

			app.tbd.put("AVAILABLEPROFILE", RegisterAnonUser.this);

			// Clear the global history
			app.clearHistoryList();
			Intent newIntent = new Intent(RegisterAnonUser.this, FragmentHolder.class);
			// This activity is not finished here; FragmentHolder starts with
			// FLAG_ACTIVITY_NEW_TASK.
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newIntent);
		}
	};
}
