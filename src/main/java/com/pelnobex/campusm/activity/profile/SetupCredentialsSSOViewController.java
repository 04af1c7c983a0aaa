package com.pelnobex.campusm.activity.profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.security.BiometricActivity;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SimpleCrypto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * Initial Setup CrdentialsSSOViewController activity, web view that's used for passing the URL through SSO
 * and retrieving the user information 
 * */
public class SetupCredentialsSSOViewController extends AppCompatActivity{

	public static final int DEFAULT_STATE;

	static {
		DEFAULT_STATE = 0;
	}

	WebView webView;
	private ProgressBar progressBar = null;
	private ProgressDialog progressDialog=null;
	private HashMap<String,String> authAccess;
	private HashMap<String,String> userAttributes;
	private ArrayList<String> userRoles;
	private HashMap<String, Object> profileGroup;
	private String startupProfileId;
	private boolean forBiometricAuth = false;

	/**
	 * Shows the splash overlay and hides the action bar
	 * */
	private Runnable showSplashTask = new Runnable() {
		@Override
		public void run() {
			try {
				RelativeLayout relativeLayout = findViewById(R.id.rlSplashContainer);
				relativeLayout.setVisibility(View.VISIBLE);
				getSupportActionBar().hide();
			} catch (Exception e) {
				Dbg.e("SetupCredentialsSSOViewController : showSplash ", ""+ e.getMessage(), e);
			}
		}
	};

	/**
	 * Dismisses the progress dialog if it is showing
	 * */
	private Runnable dismissProgressTask = new Runnable() {
		@Override
		public void run() {
			if (progressDialog!=null) {
				try {
					progressDialog.dismiss();
					progressDialog = null;	
				} catch (Exception e) {
					Dbg.e("SetupCredentialsSSOViewController : setupReturnRun ", ""+ e.getMessage(), e);
				} //Catch exception if any
			}
		}
	};

	/**
	 * Login return task, filters the profiles of the profile group by the user's roles.
	 * If none match, shows the failure message; if one matches, proceeds with the setup;
	 * if more match, launches the AvailableProfile activity for the user to choose one
	 * */
	private Runnable loginReturnTask = new Runnable() {
		@Override
		public void run() {
			try {
				final cmApp app = (cmApp)getApplication();
				ArrayList<Object> profiles;
				if (profileGroup.get("profiles") instanceof HashMap) {
					profiles = new ArrayList<Object>(((HashMap<String,Object>)profileGroup.get("profiles")).values());
				} else {
					profiles = (ArrayList<Object>) profileGroup.get("profiles");
				}
				ArrayList<Object> filteredProfiles = new ArrayList<Object>();
				if (((String) profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP")) {
					for (int j=0;j<profiles.size(); j++) {
						HashMap<String,Object> singleProfile = (HashMap<String,Object>)profiles.get(j);
						ArrayList<String>  matchingRoles = new ArrayList<String>();
						if (singleProfile.containsKey("matchingRoles")) {
							if (singleProfile.get("matchingRoles")instanceof ArrayList){
								matchingRoles = (ArrayList<String>) singleProfile.get("matchingRoles");
							} else {
								matchingRoles = new ArrayList<String>();
								if  (singleProfile.get("matchingRoles")instanceof HashMap) {
									matchingRoles.add((String)((HashMap)singleProfile.get("matchingRoles")).get("roleName"));
								}
							}
						}

						if(matchingRoles.size() > 0){
							boolean match = false;
							for(String userRole : userRoles){
								for(String matchingRole : matchingRoles){
									if(userRole.equals(matchingRole)){
										filteredProfiles.add((Object) singleProfile);
										match = true;
										break;
									}
								}
								if(match){
									break;
								}
							}  
						} else {
							filteredProfiles.add((Object) singleProfile);
						}
					}
				} else {
					//Not an auth group, so all of its profiles are available
					filteredProfiles = new ArrayList<Object>(profiles);
				}      	 

				app.userAppRoles = new ArrayList<Object>(userRoles);

				if (filteredProfiles.size()<1) {
					if (progressDialog != null){
						try {
							progressDialog.dismiss();
							progressDialog = null;	
						} catch (Exception ex) {
							Dbg.e("SetupCredentialsSSOViewController : m_ProgressDialog.dismiss line 421", ""+ ex.getMessage(), ex) ;
						} //Catch exception if any							
					}

					new android.app.AlertDialog.Builder(
							SetupCredentialsSSOViewController.this)
							.setMessage(authAccess.get("authFailureMessage"))
							.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null )
							.show();
				} else if (filteredProfiles.size() == 1) { 
					//if one profile in the returned profile group
					if (FragmentHolder.isNotAuthorisingOnStartUp()) {
						Runnable thisTask = new Runnable() {
							public void run() {
								doSetupAndStartup();
							}
						};
						Thread t = new Thread(null, thisTask, "setupStartupBackground");
						t.start();	
					} else {
						//Setup the fisrt profile returned from the web
						app.profileId = (String)((HashMap<String,Object>) filteredProfiles.get(0)).get("profileId");
						
						RecentProfile recenProfile = new RecentProfile();
						recenProfile.setProfileID(app.profileId);
						recenProfile.setDate(System.currentTimeMillis());
						recenProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
						app.getRecentManager().insertRecentProfile(recenProfile);
						
						app.hasUsedLDAPProfile = true;
						app.switchLanguagePack();
						app.availableFeeds = null;
						app.availableFeedsLUD = 0;
						app.startupData = app.dh.getStartupData(app.profileId);

						Runnable thisTask = new Runnable() {
							public void run() {
								doSetupAndStartup();
							}
						};
						Thread t = new Thread(null, thisTask, "setupStartupBackground");
						t.start();	
					}
				} else { 
					//More than one profile is returned from the web response
					app.tbd.put("UNIAUTHSETUP",SetupCredentialsSSOViewController.this);
					if (progressDialog != null) {
						try {
							progressDialog.dismiss();
							progressDialog = null;
						} catch (Exception ex) {
							Dbg.e("SetupCredentialsSSOViewController : loginReturnRunStartup m_ProgressDialog.dismis", ""+ ex.getMessage(), ex) ;
						} //Catch exception if any
					}
					//Show the list of available profile option to pick
					Intent sintent = new Intent(SetupCredentialsSSOViewController.this,com.pelnobex.campusm.activity.profile.AvailableProfile.class);
					sintent.putExtra("profileGroupIndex", app.profileGroups.indexOf(profileGroup));
					sintent.putExtra("email", userAttributes.get("mail"));
					sintent.putExtra("firstname", userAttributes.get("first_name"));
					sintent.putExtra("lastname", userAttributes.get("last_name"));
					sintent.putExtra("password", userAttributes.get("randompassword"));
					sintent.putExtra("rolesLoadFailed", Boolean.valueOf(userAttributes.get("rolesLoadFailed")));
					startActivity(sintent);
				}
			} catch (Exception e) {
				Dbg.e("SetupCredentialsSSOViewController : loginReturnRunStartup ", ""+ e.getMessage(), e);
			} //Catch exception if any

		}
	};


	/**
	 * Shows the configuring progress dialog and starts seeding images in the background
	 * 
	 * */
	private Runnable setupReturnStartupTask = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
					Dbg.e("SetupCredentialsSSOViewController : setupReturnRunStartup ", ""+ e.getMessage(), e);
				}
			}
			
			//Show a please wait dialog while configuring profiles and seeding images for later use
			SetupCredentialsSSOViewController.this.progressDialog = new ProgressDialog(SetupCredentialsSSOViewController.this);
			SetupCredentialsSSOViewController.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			SetupCredentialsSSOViewController.this.progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
			SetupCredentialsSSOViewController.this.progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
			SetupCredentialsSSOViewController.this.progressDialog.setCancelable(false);
			//Start the progress at zero
			progressDialog.setProgress(0);
			//Show the dialog
			SetupCredentialsSSOViewController.this.progressDialog.show();

			Runnable runnable = new Runnable() {
				public void run() {
					doPreSeed();
				}
			};
			Thread t = new Thread(null, runnable, "preSeedImages");
			t.start();

		}
	};

	/**
	 * Helper task that starts the activity for the application home page fragment
	 * 
	 * */
	private Runnable setupReturnHomepageTask = new Runnable() {
		@Override
		public void run() {
			cmApp app = (cmApp)getApplication();
			if (progressDialog!=null) {
				try {
					progressDialog.dismiss();	
					progressDialog = null;
				} catch (Exception e) {
					Dbg.e("SetupCredentialsSSOViewController : setupReturnRunHomepage ", ""+ e.getMessage(), e);
				} //Catch exception if any
			}
			app.tbd.put("UNIAUTHSETUP",SetupCredentialsSSOViewController.this);
			Intent intent = new Intent(SetupCredentialsSSOViewController.this,com.pelnobex.campusm.activity.FragmentHolder.class);
			startActivity(intent);
			app.clearHistoryList();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.setup_credentials_sso_view);
			
			
			ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());
			//Flush cookies before creating the web view instance
			CookieManager.getInstance().flush();;
			
			webView = (WebView)findViewById(R.id.webView);
			cmApp app = (cmApp)getApplication();
			int profileGroupIndex = -1;

			//Check if the intent has an arguments for the specified profile group index
			if (getIntent().getExtras()!=null) {
				if (getIntent().getExtras().containsKey("profileGroupIndex")) {
					profileGroupIndex = getIntent().getExtras().getInt("profileGroupIndex");
				}
			}

			if(BiometricActivity.getStartupBiometricSetting(app)==1) {
				if (getIntent().getExtras()!=null) {
					if (getIntent().getExtras().containsKey("forBiometricAuth")) {
						//Request to view SSO page for biometrics authentication
						forBiometricAuth = getIntent().getExtras().getBoolean("forBiometricAuth");
					}
				}
			}

			if (profileGroupIndex>=0) {
				if (app.profileGroups!=null && app.profileGroups.size()>profileGroupIndex) {

					//Continue to setup if proper profile group info is retrieved
					profileGroup = (HashMap<String, Object>) app.profileGroups.get(profileGroupIndex);

					if (profileGroup.containsKey("authAccess") && profileGroup.get("authAccess") instanceof HashMap) {
						authAccess = (HashMap<String, String>) profileGroup.get("authAccess");
					} else {
						//Init empty in case no auth values are provided
						authAccess = new HashMap<String, String>();
					}
					userAttributes = new HashMap<String, String>();
					userRoles = new ArrayList<String>();
					//Setup the view web display
					setupWebView();
					progressBar = (ProgressBar) findViewById(R.id.progress);
					progressBar.setVisibility(View.VISIBLE);

					new Thread(new Runnable() {
						@Override
						public void run() {
							callUrl(authAccess.get("authEndpoint"));
						}
					}).start();

					//Keep the id of the group's first profile for the setup
					if (FragmentHolder.isNotAuthorisingOnStartUp()) {
						ArrayList<Object> profiles = null;
						if (profileGroup.get("profiles") instanceof HashMap) {
							profiles = new ArrayList<Object>();
							profiles.addAll(((HashMap<String,Object>)profileGroup.get("profiles")).values());
						} else if (profileGroup.get("profiles") instanceof ArrayList) {
							profiles = (ArrayList<Object>) profileGroup.get("profiles");
						}

						if (profiles!=null) {
							startupProfileId = (String)((HashMap<String,Object>) profiles.get(0)).get("profileId");
						}
					}
				}//Profile group index found
			}//Profile index found
		} catch (Exception e) {
			Dbg.e("SetupCredentialsSSOViewController : onCreate ", ""+ e.getMessage(), e);
		} //Catch error on creation
	}

	/**
	 * Calls an http URL to connect and retrieve information from SSO. Creates a reference of cookies and retrieve html or xml values
	 * 
	 * @param url An http directory of a URL (could be an html or another XML)
	 * */
	private void callUrl(String url) {
		try {

			HttpURLConnection httpConn = HttpClientGenerator.getHttpURLConnection(url, "POST");

			CookieManager mgr = CookieManager.getInstance();
			String uniAuthCookie = mgr.getCookie(authAccess.get("authEndpoint"));
			if (uniAuthCookie != null){
				httpConn.setRequestProperty("Cookie", uniAuthCookie);
			}

			InputStream inputStream = null;
			if (httpConn.getErrorStream() == null) {
				HttpClientGenerator.serviceaccessId = authAccess.get("ldapServiceAccess");
				inputStream = HttpClientGenerator.openConnectionCheckRedirects(httpConn);
			} else {
				inputStream = httpConn.getErrorStream();
			}
			String webPage = NetworkHelper.convertStreamToString(inputStream); // this
			// will
			// load
			// the
			// first
			// page

			if (webPage.indexOf("<html") != -1) {
				runOnUiThread(new LoadUrlTask(SetupCredentialsSSOViewController.this, url));
			} else {
				if (webPage.indexOf("<?xml") != -1) {
					runOnUiThread(new HideWebViewTask(
							SetupCredentialsSSOViewController.this));
					Dbg.d("SetupCredentialsSSOViewController : callURL", "XML :" + webPage);

					CookieManager.getInstance().flush();

					SAXReader xmlReader = new SAXReader();
					xmlReader.setMergeAdjacentText(true);
					InputStream input = new ByteArrayInputStream(webPage.getBytes(Charset.forName("UTF-8")));
					Document dom4jDoc = xmlReader.read(input);

					HashMap<String, Object> dom4jXml = ServiceConnect
							.parsedom4jXMLDoc(dom4jDoc);
					if (dom4jXml.containsKey("Envelope"))
						dom4jXml = (HashMap<String, Object>) dom4jXml
						.get("Envelope");
					if (dom4jXml.containsKey("Body"))
						dom4jXml = (HashMap<String, Object>) dom4jXml
						.get("Body");
					if (dom4jXml.containsKey("loginResponse"))
						dom4jXml = (HashMap<String, Object>) dom4jXml
						.get("loginResponse");
					if (dom4jXml.containsKey("attrs")) {
						ArrayList<HashMap<String, String>> attrs = new ArrayList<HashMap<String, String>>();
						if (dom4jXml.get("attrs") instanceof ArrayList) {
							attrs = (ArrayList<HashMap<String, String>>) dom4jXml
									.get("attrs");
						} else if (dom4jXml.get("attrs") instanceof HashMap) {
							HashMap<String, Object> singleAttr = (HashMap<String, Object>) dom4jXml
									.get("attrs");
							attrs = new ArrayList<HashMap<String, String>>();
							attrs.add((HashMap<String, String>) singleAttr.get("attributeitem"));
						}

						for (int i = 0; i < attrs.size(); i++) {
							HashMap<String, String> singleAttr = (HashMap<String, String>) attrs
									.get(i);

							userAttributes.put(singleAttr.get("attributeDisplayName"),
									singleAttr.get("attributeValue"));
						}

						String randompassword = SimpleCrypto.genRandStringLength(8);
						userAttributes.put("randompassword", randompassword);
						
						String rolesLoadFailed = "false";
						if(dom4jXml.containsKey("rolesLoadFailed")){
							if(dom4jXml.get("rolesLoadFailed").equals("true")){
								rolesLoadFailed = "true";
							}
						}
						userAttributes.put("rolesLoadFailed", rolesLoadFailed);
						
						
						if (dom4jXml.get("roleNames") instanceof ArrayList) {
							userRoles = (ArrayList<String>) dom4jXml.get("roleNames");
						} else if (dom4jXml.get("roleNames") instanceof HashMap) {
							HashMap<String,String> tempRole = (HashMap<String,String>)dom4jXml.get("roleNames");
							userRoles.add(tempRole.get("roleName"));
						}
						
						if(BiometricActivity.getStartupBiometricSetting((cmApp) getApplication())==1 && forBiometricAuth){
							BiometricActivity.saveUserAuthenticationStatus((cmApp) SetupCredentialsSSOViewController.this.getApplication(), true);
						}
					}

					runOnUiThread(loginReturnTask);
				}// end XML found
			}

		} catch (Exception e) {
			Dbg.e("SetupCredentialsSSOViewController : callURL ", ""+ e.getMessage(), e);
			//No answer or an unreadable one: stop the spinner and say so
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					if (!isFinishing())
						new AlertDialog.Builder(SetupCredentialsSSOViewController.this)
								.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_connectionError)))
								.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
								.show();
				}
			});
		} //Catch error on retrieving web reponse
	}

	/**
	 * Sets up the account from the user information retrieved through SSO and starts the app if the setup succeeds.
	 * 
	 * */
	private void doSetupAndStartup() {

		try {
			cmApp app = (cmApp)getApplication();
			boolean successfulSetup;
			if (FragmentHolder.isNotAuthorisingOnStartUp()) {
				//Setup from received values (first name, surname, email and random password)
				successfulSetup = app.doSetup(SetupCredentialsSSOViewController.this, userAttributes.get("first_name"), userAttributes.get("last_name"),userAttributes.get("mail"), userAttributes.get("randompassword"), true, true, startupProfileId, Boolean.valueOf(userAttributes.get("rolesLoadFailed")));
				if (successfulSetup) {
					//Setup done, close this screen
					FragmentHolder.setNotAuthorisingOnStartUp(false);
					app.tbd.remove("UNIAUTHSETUP");
					finish();
					return;
				}
			} else {
				//Record the current profile as a recent profile
				RecentProfile recenProfile = new RecentProfile();
				recenProfile.setProfileID(app.profileId);
				recenProfile.setDate(System.currentTimeMillis());
				recenProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
				app.getRecentManager().insertRecentProfile(recenProfile);
				
				successfulSetup = app.doSetup(SetupCredentialsSSOViewController.this, userAttributes.get("first_name"), userAttributes.get("last_name"),userAttributes.get("mail"), userAttributes.get("randompassword"), true, Boolean.valueOf(userAttributes.get("rolesLoadFailed")));
			}

			if (successfulSetup) {
				startActivity(new Intent(SetupCredentialsSSOViewController.this, TutorialPage.class));
				//Setup steps were successful
				runOnUiThread(showSplashTask); 
				successfulSetup = app.doStartup(SetupCredentialsSSOViewController.this, true, true);
				if (successfulSetup) {
					//Start final setup for home page
					runOnUiThread(setupReturnStartupTask);
				} else {
					//Dismiss the progress dialog
					runOnUiThread(dismissProgressTask);
				}
			} else {
				//Dismiss the progress dialog
				runOnUiThread(dismissProgressTask);
			}
		} catch (Exception e) {
			Dbg.e("SetupCredentialsSSOViewController : doSetupAndStartup ", ""+ e.getMessage(), e);
			throw e;
		} //Catch exception if any

	}

	/**
	 * Sets up web view 
	 * */
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void setupWebView() {
		CookieManager webCookieManager = CookieManager.getInstance();
		webCookieManager.flush();
		
		String cookie = webCookieManager.getCookie(authAccess.get("authEndpoint"));
		Dbg.d("SetupCredentialsSSOViewController : setupWebView", "Cookie:===>" + cookie);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Dbg.d("SetupCredentialsSSOViewController : onPageFinished", "Finished loading:  "+ url);
				progressBar.setVisibility(View.GONE);
				CookieManager.getInstance().flush();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				Dbg.d("SetupCredentialsSSOViewController : shouldOverrideUrlLoading", "Start loading:" + url);

				if(authAccess.get("authEndpoint").equals(url)){
					Dbg.d("SetupCredentialsSSOViewController : shouldOverrideUrlLoading", "Same URL");
					new Thread(new Runnable() {
						@Override
						public void run() {
							callUrl(url);
						}
					}).start();

					return true;
				}

				view.loadUrl(url);
				return false;
			}
		});

		WebSettings webSettings = webView.getSettings();
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		webCookieManager.setAcceptThirdPartyCookies(webView, true);
		
		webSettings.setJavaScriptEnabled(true);
	}


	/**
	 * Seeds the images, waits for the tutorial page if it has not been shown yet and then opens the home page
	 * */
	public void doPreSeed() {

		try{
			((cmApp)getApplication()).doPreSeedImages(this,	progressDialog);

			if (!cmApp.hasShowTutorialPage) {
				final Boolean tutorialLock = cmApp.hasShowTutorialPage;
				synchronized (tutorialLock){
					try {
						while (!cmApp.hasShowTutorialPage) tutorialLock.wait(100);
					} catch (InterruptedException e) {
						Dbg.e("SetupCredentialsSSOViewController : doPreSeed  hasShowTutorialPage.wait", ""+ e.getMessage(), e) ;
					}
				}
			}
			//Setup home page
			runOnUiThread(setupReturnHomepageTask);

		} catch (Exception e) {
			Dbg.e("SetupCredentialsSSOViewController : doPreSeed ", ""+ e.getMessage(), e);
			throw e;
		}//Catch exception if any

	}


	@Override
	public void onBackPressed() {
		//On back pressed and the user can go back on the web view, just go back

		if (webView !=null && webView.canGoBack()) {
			webView.goBack();
		} else if(FragmentHolder.isNotAuthorisingOnStartUp()) {
			//Back is ignored in this mode
			return;
		} else {
			//Pressed back button, reset the activity manager keeper value
			cmApp app = (cmApp) getApplication();
			app.tbd.remove("UNIAUTHSETUP");
			super.onBackPressed();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (FragmentHolder.isNotAuthorisingOnStartUp()) {
			getMenuInflater().inflate(R.menu.settings_basic, menu);

			menu.findItem(R.id.action_logout).setTitle(DataHelper.getDatabaseString(SetupCredentialsSSOViewController.this, R.string.lp_sign_out));
			menu.findItem(R.id.action_logout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem menuitem) {
					try {
						if (cmApp.isDownloadingInBackground()) {
							new AlertDialog.Builder(SetupCredentialsSSOViewController.this)
							.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_logout)))
							.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_cannotLogout_waitTillAppLoadsData)))
							.setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.ok)), null).show();
						} else {
							new AlertDialog.Builder(SetupCredentialsSSOViewController.this)
							.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_are_you_sure)))
							.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_areYouSure_youWantto_logoutofApp)))
							.setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.yes)), new SsoLogoutClickListener(SetupCredentialsSSOViewController.this))
							.setNegativeButton(DataHelper.getDatabaseString(getString(android.R.string.no)), null).show();
						}
						return false;
					} catch (Exception e) {
						Dbg.e("SetupCredentialsSSOViewController : startSignOut ", ""+ e.getMessage(), e);
						throw e;
					}//Catch error when clicking on the sign out button from menu option
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
