/*
 * Shows one configured product page in a WebView. The arguments give a URL and either a product
 * instance id or a product name, and the product's stored config is looked up through
 * ProductsDataHelper. The page is then loaded with ProductsWebviewClient handling its
 * custom-scheme links. When the page asks for microphone access, the chrome client checks the
 * RECORD_AUDIO runtime permission and falls back to a dialog that leads to app settings. A
 * listener registered with the host FragmentHolder pushes a newly saved token into the page and is
 * removed in onDestroy, and the host activity must be a FragmentHolder because it is cast to one
 * throughout.
 */
package com.pelnobex.campusm.iaap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.dialog.OnLoginDialogActionListener;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

import org.json.JSONObject;

public class ProductsFragment extends Fragment {
    
    /**
     * Argument key; when present and true, the WebView's user agent is replaced with a fixed
     * string before anything loads.
     */
    public static final String ALT_USER_AGENT = "altUserAgent";
    
    private View rootView;
    Activity activity;
    private WebView webView;
    cmApp campusApp;
    /**
     * Created in onCreateView only after the product config is known, because it needs the filled
     * data model.
     */
    ProductsWebviewClient webViewClient;
    private static final String logTag = ProductsFragment.class.getSimpleName();
    /**
     * Raw JSON config string of the resolved product; setScreenTitle reads this field, so it must
     * be assigned before that call.
     */
    String productConfig = null;
    /**
     * Kept so onDestroy can unregister the same instance from the activity; null means nothing is
     * registered.
     */
    private FragmentHolder.OnMoodleTokenSavedListener moodleTokenListener = null;
    /**
     * Handed to the web client for the HTTP login dialog; cancelling the dialog leaves the screen
     * as the back key would, and does nothing once the fragment is detached.
     */
    private OnLoginDialogActionListener loginDialogCallback = new OnLoginDialogActionListener() {
        @Override
        public void onCancel() {
        
            if( getActivity() == null )
                return;
        
            getActivity().onBackPressed();
        }
    };

    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because onCreateView and the token listener both use the application
        // instance; the fragment must already be attached when it is created.
        campusApp = (cmApp) getActivity().getApplication();
        activity = getActivity();

    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String methodTag = Dbg.getMethodTag(logTag, "onCreateView");
        // Inflated with no parent, so the container's layout params are not applied to the root
        // view.
        rootView = inflater.inflate(R.layout.fragment_iaap, null);
        webView = rootView.findViewById(R.id.webView_iaap);
    
    
        String productUrl = "";
        ProductsDataModel dataModel = new ProductsDataModel();
    
        // Keys read: "productUrl", "productName", "productInstanceId" (as a string) and optional
        // ALT_USER_AGENT. With no arguments the URL stays empty and neither an id nor a name is
        // set.
        Bundle bundle = this.getArguments();
    
        if( bundle != null ) {
            productUrl = bundle.getString("productUrl");
            String productName = bundle.getString("productName");
            String productInstanceId = bundle.getString("productInstanceId");
        
            dataModel.setProductName(productName);
        
            if (productInstanceId != null) {
                // The id arrives as text; a non-numeric value throws NumberFormatException here,
                // outside any try block.
                dataModel.setProductInstanceId(Integer.parseInt( productInstanceId ));
            }
        
            dataModel.setProductUrl(productUrl);
        
            boolean altUserAgent = false;
        
            if (bundle.containsKey( ALT_USER_AGENT )){
                altUserAgent = bundle.getBoolean( ALT_USER_AGENT );
            }
        
            if( altUserAgent ){
                WebSettings userAgentSettings = webView.getSettings();
                userAgentSettings.setUserAgentString( "Chrome/56.0.0.0 Mobile" );
            }
        }
    
        webView.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
        webView.setWebChromeClient( new WebChromeClient() {
            @Override
            public void onExceededDatabaseQuota( String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater ) {
                // Grants the same fixed quota whatever size the page asked for.
                quotaUpdater.updateQuota( 5242880L );
            }
        
            @Override
            public void onPermissionRequest( final PermissionRequest request ) {
                // Only audio capture is acted on; any other requested resource is ignored by this
                // switch.
                for( String permission : request.getResources() )
                    switch( permission ) {
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            // Runs when the permission prompt answers. It clears the
                            // "_shouldCheckAudio" flag, then grants capture only if the first
                            // result and a fresh self-check both report the permission granted;
                            // otherwise it shows the dialog pointing to app settings.
                            OnPermissionRequestListener permissionsListener = new OnPermissionRequestListener() {
                                @Override
                                public void onRequestPermissionsResult( String permissions[], int[] grantResults ) {
                                    /** cancel request check */
                                    SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckAudio", false);
                                
                                    if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
    
                                        int usePermission = ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.RECORD_AUDIO );
    
                                        if(usePermission == PackageManager.PERMISSION_GRANTED) {
                                            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                                        }
                                    } else {
                                    /** failure dialog to direct users to app settings */
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle( getString( R.string.permission_denied ) )
                                            .setMessage( getString( R.string.permissions_audio_failure ) )
                                            .setPositiveButton( getString( R.string.permissions_settings ), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick( DialogInterface dialog, int which ) {
                                                    ( (FragmentHolder) getActivity() ).launchAppSettingsIntent();
                                                    
                                                    dialog.dismiss();
                                                }
                                            } )
                                            .setNegativeButton( getString( R.string.generic_cancel ), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick( DialogInterface dialog, int which ) {
                                                    dialog.dismiss();
                                                }
                                            } )
                                            .show();
                                    }
                                }
                            };
                        
                            // A true result from checkPermissions grants audio capture to the page
                            // at once; the listener above is passed in for an answer that arrives
                            // later.
                            if( PermissionsHelper.checkPermissions( getActivity(), Manifest.permission.RECORD_AUDIO, "_shouldCheckAudio", getString( R.string.permissions_audio_rationale ), permissionsListener ) )
                                request.grant( new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE } );
                            else if( !SharedPreferencesHelper.getBoolean(getActivity(), "_shouldCheckAudio") ) {
                                /** failure dialog to direct users to app settings */
                                new AlertDialog.Builder(getActivity())
                                        .setTitle( getString( R.string.permission_denied ) )
                                        .setMessage( getString( R.string.permissions_audio_failure ) )
                                        .setPositiveButton( getString( R.string.permissions_settings ), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick( DialogInterface dialog, int which ) {
                                                ( (FragmentHolder) getActivity() ).launchAppSettingsIntent();
                                                dialog.dismiss();
                                            }
                                        } )
                                        .setNegativeButton( getString( R.string.generic_cancel ), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick( DialogInterface dialog, int which ) {
                                                dialog.dismiss();
                                            }
                                        } )
                                        .show();
                            }
                            break;
                    }
            }
        } );
    
        // Applied after the chrome client is set and before any load, so the first request already
        // uses these settings.
        setWebViewSettings( webView );
    
        ProductsDataHelper productsHelper = new ProductsDataHelper( campusApp );
        ProductsDataModel productsDataModel = null;
    
        // An id of 0 counts as no id. For example, id "12" looks up instance 12, while no id with
        // name "library" falls back to a lookup by name.
        String productInstanceIdStr = String.valueOf(dataModel.getProductInstanceId());
    
        if( productInstanceIdStr != null && ! productInstanceIdStr.equals( "0" ) ){
            productsDataModel = productsHelper.getProductDetailsById( dataModel.getProductInstanceId() );
        }else if( dataModel.getProductName() != null && ! dataModel.getProductName().equals( "" ) ){
            productsDataModel = productsHelper.getProductDetailsByName( dataModel.getProductName() );
        }
    
        // When no stored product matches, back navigation is requested but execution continues
        // below, keeping whatever config the model already held.
        if( productsDataModel != null ) {
            dataModel.setProductConfig( productsDataModel.getProductConfig() );
        }
        else {
            Log.e(methodTag, "ProductConfigDetails are null, product instance ID: " + dataModel.getProductInstanceId() + "product name: " + dataModel.getProductName());
            getActivity().onBackPressed();
        }
    
        productConfig = dataModel.getProductConfig();
    
        // The client receives this same data model, now carrying the config, and sends it to the
        // page when the page reports ready.
        webViewClient = new ProductsWebviewClient(activity, webView, campusApp, dataModel, loginDialogCallback);
    
        // Must follow the productConfig assignment above, since the title comes from that config.
        setScreenTitle( dataModel );
    
        webView.setWebViewClient(webViewClient);
    
        // When the activity reports a saved token, it is read through TokenManager and passed to
        // window.__moodleTokenCallback if the page defines one; a missing or empty token is not
        // sent.
        moodleTokenListener = new FragmentHolder.OnMoodleTokenSavedListener() {
        
            @Override
            public void onMoodleTokenSaved() {

                if(webView != null) {
                    TokenManager tokenManager = new TokenManager();
                    String token = tokenManager.getMoodleToken( campusApp.getApplicationContext() );

                    if(token != null && ! token.equals( "" ))
                        webView.evaluateJavascript( AppHelpers.concatThree( "if (window.__moodleTokenCallback) { window.__moodleTokenCallback('", token, "'); }" ), null );
                }
            }
        };
    
        ((FragmentHolder)getActivity()).addOnMoodleTokenSavedListeners(moodleTokenListener);
        
        // Loading starts last, after both clients and the token listener are in place, so even
        // early page messages are handled.
        webView.loadUrl( productUrl );

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    
        // Unregistering here stops the activity from holding this fragment's listener after the
        // fragment is gone.
        if(moodleTokenListener != null) {
            ((FragmentHolder)getActivity()).removeMoodleTokenSavedListeners(moodleTokenListener);
            moodleTokenListener = null;
        }
    
        webView.destroy();
    }

    /**
     * Called by the host on a back key press. It returns true only when the WebView had history
     * and went back; false tells the host to handle back itself. With no WebView it triggers the
     * activity's back handling directly and still returns false, and any exception is logged and
     * also gives false.
     */
    public boolean onKeyDown(){
        boolean canGoBack = false;
        try{
            if( webView == null )
                getActivity().onBackPressed();
            else
                if( webView.canGoBack() ) {
                    webView.goBack();
                    canGoBack = true;
                }
        }
        catch( Exception e){
            AppHelpers.logError( e, new StringBuilder(), "ProductsFragment : onKeyDown : " );
        }
        
        return canGoBack;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Uses a non-empty "screenTitle" from the config when there is one. A config without that key
     * makes getString throw, so the catch logs it and the title stays unchanged; a null
     * productConfig also leaves the title alone.
     */
    public void setScreenTitle( ProductsDataModel dataModel ){
        try{
            if(productConfig != null) {
                JSONObject config = new JSONObject( productConfig );
                String screenTitle = config.getString( "screenTitle" );
            
                if( screenTitle != null && !screenTitle.equals( "" ) )
                    ((FragmentHolder) getActivity()).getSupportActionBar().setTitle( screenTitle );
                else if( dataModel != null ) {
                    String productName = dataModel.getProductName();
                    // Capitalises only the first letter, e.g. "LIBRARY" becomes "Library"; an
                    // empty name throws here and is logged by the catch.
                    productName = productName.substring( 0, 1 ).toUpperCase() + productName.substring( 1, productName.length() ).toLowerCase();
                
                    ((FragmentHolder) getActivity()).getSupportActionBar().setTitle( productName );
                }
            }
        }
        catch ( Exception e ){
            AppHelpers.logError( e, new StringBuilder(), "ProductsFragment : setScreenTitle : " );
        }
    }

    /**
     * Enables the script, storage and cache features the product pages use, placing the cache in
     * the app cache dir and databases in a private "databases" dir. If any call throws, the
     * settings after it are not applied.
     */
    public void setWebViewSettings(WebView webView){
        try {
            String appDirectory = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
            WebSettings settings = webView.getSettings();
            settings.setAppCachePath( appDirectory );
            settings.setAppCacheEnabled( true );
            settings.setJavaScriptEnabled( true );
            settings.setDatabaseEnabled( true );
            settings.setAllowFileAccess( true );
            settings.setDatabasePath( getActivity().getApplicationContext().getDir( "databases", Context.MODE_PRIVATE).getPath() );
            settings.setDomStorageEnabled( true );
        }
        catch ( Exception e ){
            AppHelpers.logError( e, new StringBuilder(), "ProductsFragment : getWebSettings : " );
        }
    }
}
