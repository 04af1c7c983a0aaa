/*
 * Lets the user share either a screenshot of the current screen or a text about the app, in two
 * steps. The first button row sets shareMode and then calls showMessageTypeOptions to reveal the
 * second row. That row sets messageType and one of four value codes. The code selects text rows
 * from app.dh, which become the subject and body of an ACTION_SEND chooser. Screen sharing asks
 * for storage write access, writes the root view bitmap to a cached JPEG, adds it to the media
 * store and shares that URI. Arguments can skip the first step, and a share that starts posts a
 * dismiss task to the handler.
 */
package com.pelnobex.campusm.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ShareDialog extends DialogFragment {

    /**
     * Argument key whose int value picks the step to jump to: ARG_SKIPTO_SCREEN or ARG_SKIPTO_APP.
     */
    public static final String ARG_SKIPTO = "skipToAction";

    public static final int ARG_SKIPTO_SCREEN = 0;
    public static final int ARG_SKIPTO_APP = 1;

    public static final int TYPE_APP = 0;
    public static final int TYPE_SCREEN = 1;

    public static final int MESSAGE_SOCIAL = 0;
    public static final int MESSAGE_EMAIL = 1;


    /**
     * Holds TYPE_APP or TYPE_SCREEN. The first step sets it, and the second-step buttons read it
     * to choose between shareAppText and sharePageScreenshot.
     */
    private int shareMode = TYPE_APP;
    /**
     * Holds MESSAGE_SOCIAL or MESSAGE_EMAIL. It decides whether subject and body rows are looked
     * up by code or the first row's content is used alone.
     */
    private int messageType = MESSAGE_SOCIAL;


    /**
     * Key passed to getValidValueByType; each second-step button sets it just before calling the
     * share method that reads it.
     */
    private String valueCode = "";

    private cmApp app;

    private View rootView;

    private Button shareScreenButton;

    private Button shareAppButton;

    private Button shareEmailButton;

    private Button shareSocialButton;

    /**
     * Created in onCreateView, so it is bound to that thread's looper; dismiss tasks posted here
     * run only after the current click handler returns.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_share, null);

        app = (cmApp) getActivity().getApplication();

        handler = new Handler();

        // Removes the dialog's title bar; a window feature has to be requested before the window's
        // content is added.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);


        shareScreenButton = rootView.findViewById(R.id.btnShareScreen);
        shareScreenButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_share_screen)));
        shareScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sharing the screen writes a temporary image file, so storage access is needed first

                final OnPermissionRequestListener permissionsRequestListener = new OnPermissionRequestListener() {
                    @Override
                    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                        // The stored "_shouldCheckStorage" flag is cleared on every result,
                        // granted or not.
                        SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckStorage", false);

                        // An empty result array, as when a request is cancelled, counts as a
                        // denial; after a grant the permission is checked again before moving on.
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                shareMode = TYPE_SCREEN;
                                showMessageTypeOptions();
                            }


                        } else {
                            // permission denied
                            new AlertDialog.Builder(
                                    getActivity())
                                    .setTitle(getString(R.string.permission_denied))
                                    .setMessage(getString(R.string.permission_storage_failure))
                                    .setPositiveButton(
                                            getString(R.string.permissions_settings)
                                            , new DialogInterface.OnClickListener() {

                                                // The activity must be a FragmentHolder for this
                                                // cast; its settings screen lets the user grant
                                                // storage access by hand.
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    ((FragmentHolder)getActivity()).launchAppSettingsIntent();
                                                    dialog.dismiss();
                                                }
                                            })
                                    .setNegativeButton(
                                            getString(R.string.generic_cancel),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .show();

                        }

                    }
                };


                // A true hasAccess moves straight to the second step; results delivered to
                // permissionsRequestListener are handled in the callback above.
                final boolean hasAccess = PermissionsHelper.checkPermissions(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        "_shouldCheckLocation",
                        getString(R.string.file_default_permission_rationale),
                        permissionsRequestListener);

                if(hasAccess){
                    shareMode = TYPE_SCREEN;
                    showMessageTypeOptions();

                }else{

                    // With no access and the stored "_shouldCheckLocation" flag false, the denial
                    // dialog with a settings shortcut appears right away; with the flag true,
                    // nothing more happens in this handler.
                    if(!SharedPreferencesHelper.getBoolean(getActivity(),"_shouldCheckLocation")){
                        // permission denied
                        new AlertDialog.Builder(
                                getActivity())
                                .setTitle(getString(R.string.permission_denied))
                                .setMessage(getString(R.string.permissions_file_failure))
                                .setPositiveButton(
                                        getString(R.string.permissions_settings)
                                        , new DialogInterface.OnClickListener() {

                                            // As in the callback's denial dialog, this button
                                            // opens the app settings through FragmentHolder and
                                            // then closes the prompt.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                ((FragmentHolder)getActivity()).launchAppSettingsIntent();
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(
                                        getString(R.string.generic_cancel),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .show();
                    }
                }

            }
        });

        shareAppButton = rootView.findViewById(R.id.btnShareApp);
        shareAppButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_share_app)));
        shareAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // App sharing needs no permission check, so it goes straight to the second step.
                shareMode = TYPE_APP;
                showMessageTypeOptions();
            }
        });

        shareEmailButton = rootView.findViewById(R.id.btnMessageEmail);
        shareEmailButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_via_mail)));
        shareEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageType = MESSAGE_EMAIL;
                // shareMode picks both the value code and the method: email gives "EMAIL_APP" with
                // the app text or "EMAIL_PAGE" with the screenshot.
                if(shareMode == TYPE_APP){
                    valueCode = "EMAIL_APP";
                    shareAppText();
                }else{
                    valueCode = "EMAIL_PAGE";
                    sharePageScreenshot();
                }
            }
        });

        shareSocialButton = rootView.findViewById(R.id.btnMessageSocial);
        shareSocialButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_via_social_network)));
        shareSocialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageType = MESSAGE_SOCIAL;
                // The same choice for social sharing, giving "TWITTER_APP" or "TWITTER_PAGE".
                if(shareMode == TYPE_APP){
                    valueCode = "TWITTER_APP";
                    shareAppText();
                }else{
                    valueCode = "TWITTER_PAGE";
                    sharePageScreenshot();
                }
            }
        });

        if(getArguments()!=null){
            // The default of -1 matches neither skip value, so a bundle without the key leaves the
            // first step showing; at most one of the two checks can match.
            int skipMode = getArguments().getInt(ARG_SKIPTO,-1);
            if(skipMode == ARG_SKIPTO_SCREEN){
                shareMode = TYPE_SCREEN;
                showMessageTypeOptions();
            }
            if(skipMode == ARG_SKIPTO_APP){
                shareMode = TYPE_APP;
                showMessageTypeOptions();
            }
        }

        // Records an analytics page hit each time the view is created.
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Share with others");

        return rootView;
    }

    private void showMessageTypeOptions(){
        // Swaps the first-step row for the second-step row; the message buttons then act on
        // whatever shareMode holds at that moment.
        rootView.findViewById(R.id.llMessage).setVisibility(View.GONE);
        rootView.findViewById(R.id.llMessageType).setVisibility(View.VISIBLE);
    }

    private void sharePageScreenshot() {
        // Without a root view bitmap the method does nothing and posts no dismiss task, so the
        // dialog stays open.
        if(((FragmentHolder) this.getActivity()).getRootViewBitmap() != null) {
            try {
                // fetch the values
                ArrayList<HashMap<String, String>> valueResults = app.dh.getValidValueByType(valueCode);

                // prepare the data for sharing
                String dataToShare = "";
                String subjectLine = "";

                // For email, the subject and body come from the rows whose valuecode is
                // "EM_PAGE_SUBJECT" and "EM_PAGE_BODY". A missing row leaves that part empty, and
                // if a code repeats, the last match wins.
                if (messageType == MESSAGE_EMAIL) {
                    for (int i = 0; i < valueResults.size(); i++) {
                        HashMap<String, String> valuesItem = valueResults.get(i);

                        if (valuesItem.get("valuecode").equals("EM_PAGE_SUBJECT"))
                            subjectLine = valuesItem.get("content");
                        if (valuesItem.get("valuecode").equals("EM_PAGE_BODY"))
                            dataToShare = valuesItem.get("content");
                    }
                } else {
                    // Social sharing uses only the first row's content and leaves the subject
                    // empty. With no rows, get(0) throws, and the catch below turns that into the
                    // failure toast.
                    dataToShare = valueResults.get(0).get("content");
                }


                Bitmap bitmap = ((FragmentHolder) this.getActivity()).getRootViewBitmap();

                // write the screenshot to a temporary file
                Context context = getContext();
                File tempFile = Utils.GetFileCacheDir(context, "cmImageCacheDir");
                // The file name is the app name followed by "screen.jpg", e.g. "Campus" gives
                // "Campusscreen.jpg" in the cache folder; the fixed name means each share
                // overwrites the previous file.
                String tempImagePath = tempFile.getAbsolutePath() + "/" + app.appName + "screen.jpg";
                FileOutputStream out = null;

                out = new FileOutputStream(tempImagePath);
                // Quality 100 is the highest JPEG setting, trading file size for detail.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

                // insertImage copies the file into the media store and returns its content URI as
                // a string, which becomes the shared stream. The title carries the current time in
                // milliseconds, so titles differ between shares.
                String url = MediaStore.Images.Media.insertImage(this.getActivity().getContentResolver(), tempImagePath, this.app.appName + "_screen_" + System.currentTimeMillis(), "Screenshot of the " + app.appName + " app.");

                // set up the share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND, Uri.parse(url));
                shareIntent.setType("image/jpeg");

                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
                // The body goes in as a Spanned from Html.fromHtml, so HTML markup arrives as
                // styled text rather than raw tags.
                shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(dataToShare));

                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(Intent.createChooser(shareIntent, DataHelper.getDatabaseString(getString(R.string.lp_share))));

                // the image is already in the media store, so the temporary file can go
                File imageFile = new File(tempImagePath);
                boolean deleted = imageFile.delete();
                if(deleted) Dbg.d("SHARE","Temporary file deleted.");
                else Dbg.d("SHARE","Temporary file NOT deleted.");


            } catch (Exception e) {
                // Any failure from the value lookup through the chooser launch lands here; 1 is
                // the value of Toast.LENGTH_LONG.
                Toast.makeText(getActivity(), "Could not share your screen.", 1).show();
                e.printStackTrace();
            } finally {
                // using finally to make sure that the dismiss code will be run no matter what happens
                handler.post(new ShareScreenDismissTask(this));
            }
        }
    }

    private void shareAppText() {
        // fetch the values
        ArrayList<HashMap<String, String>> valueResults = app.dh.getValidValueByType(valueCode);

        // prepare the data for sharing
        String dataToShare = "";
        String subjectLine = "";
        String mimeType = "text/plain";

        // For email, the subject comes from the "EM_APP_SUBJECT" row and the body from
        // "EM_APP_BODY". The body is converted from HTML with toString, which drops the markup and
        // any styling.
        if (messageType == MESSAGE_EMAIL) {
            for(int i=0; i<valueResults.size(); i++) {
                HashMap<String, String> valuesItem = valueResults.get(i);

                if(valuesItem.get("valuecode").equals("EM_APP_SUBJECT")) subjectLine = valuesItem.get("content");
                if(valuesItem.get("valuecode").equals("EM_APP_BODY")) dataToShare = Html.fromHtml(valuesItem.get("content")).toString();
            }
            // The "message/rfc822" type narrows the chooser toward email apps.
            mimeType = "message/rfc822";
        } else {
            // Social sharing takes the first row's content as is, so getValidValueByType must
            // return at least one row for this code; this method has no catch.
            dataToShare = valueResults.get(0).get("content");
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
        shareIntent.putExtra(Intent.EXTRA_TEXT, dataToShare);
        shareIntent.setType(mimeType);

        // set the share intent and provide required subject and text information
        startActivity(Intent.createChooser(shareIntent, DataHelper.getDatabaseString(getString(R.string.lp_share))));

        // Closes the dialog after the chooser starts; unlike the screenshot path, this post is
        // skipped if anything above throws.
        handler.post(new ShareAppDismissTask(this));
    }
}
