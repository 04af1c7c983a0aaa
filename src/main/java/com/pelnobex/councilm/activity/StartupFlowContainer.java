/*
 * Walks the user through one pager page per startup flow stored for the current profile, in a
 * pager that cannot be swiped. Each page's Yes and No buttons branch on the page's native
 * component (BINS, SCHOOLS, PLANNING, OTHERSERVICES or any other), opening a dialog or switching
 * the page's FlowService objects on or off, and record choices in the default SharedPreferences.
 * The dialog listeners and showNextPage move the pager forward; after the last page
 * finishStartupFlow copies each page's services onto its stored flow, saves them and submits them
 * on a background task, which then marks the tutorial finished and closes the activity.
 */
package com.pelnobex.councilm.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.GUIElement.NoSwipeViewPager;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.dialog.EmailInputDialog;
import com.pelnobex.councilm.dialog.PlanningApplicationDialog;
import com.pelnobex.councilm.dialog.PostcodeDialog;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.fragment.StartupFlowItem;
import com.pelnobex.councilm.helper.FlowServiceSubmitter;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.StartupFlow;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class StartupFlowContainer extends AppCompatActivity {
    /**
     * Package-visible so SchoolSelectionListener can find the page currently shown.
     */
    NoSwipeViewPager viewPager;
    private FlowPagerAdapter pagerAdapter;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private FlowServiceSubmitter flowServiceSubmitter;
    cmApp app;
    /**
     * Holds one page per flow, in pager order; the index passed to the click handlers and
     * listeners is a position in this list, and the adapter shares the same list.
     */
    ArrayList<StartupFlowItem> flowItems = new ArrayList<>();
    /**
     * URL, user name and password of the most recent school service; kept on the activity so a
     * SCHOOLS page without services reuses values seen earlier.
     */
    private String[] schoolServiceParams = new String[3];

    @SuppressLint("NewApi")
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private float minScale = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                view.setAlpha(0);
            } else if (position <= 0) { // [-1,0]
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else if (position <= 1) { // (0,1]
                view.setAlpha(1 - position);
                // Shifting by -position times the width cancels the pager's own slide, so the page
                // appears to grow in place; e.g. at position 0.5 alpha is 0.5 and the scale is
                // 0.75 + 0.25 * 0.5 = 0.875.
                view.setTranslationX(pageWidth * -position);
                float scaleFactor = minScale
                        + (1 - minScale) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else { // (1,+Infinity]
                view.setAlpha(0);
            }
        }
    }

    /**
     * The entered address is only written to preferences under "_emailaddress"; no page service
     * changes and the pager does not move.
     */
    public void showEmailInputDialog(final int index) {
        EmailInputDialog dialog = new EmailInputDialog();
        dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
        dialog.setOnEmailInputListener(new EmailInputDialog.OnEmailInputListener() {
            @Override
            public void onEmailInput(String email) {
                saveEmailAddress(StartupFlowContainer.this, index, email);
            }
        });
        dialog.show(getSupportFragmentManager(), "_EMAILADDRESSDIALOG");
    }

    /**
     * Handles Yes on the page at index. The first service's URL and credentials are handed to the
     * BINS and SCHOOLS dialogs, whose listeners finish the step.
     */
    static void onItemYesClicked(final StartupFlowContainer instance, final int index) {
        final StartupFlowItem item = instance.flowItems.get(index);
        final String component = item.getNativeComponent();
        // The "promptfor_<component>_<profileId>" preference becomes 1, unless it already holds 2,
        // which is kept; onItemNoClicked removes it except when it is 2.
        int prompt = 1;
        if ( instance.prefs.contains("promptfor_"+component+"_"+instance.app.profileId) &&
                instance.prefs.getInt("promptfor_"+component+"_"+instance.app.profileId,0) == 2 )
            prompt = 2;
        instance.prefsEditor.putInt("promptfor_"+component+"_"+instance.app.profileId,prompt).apply();

        if ( component.equals("BINS") ) {
            String serviceUrl = null;
            String serviceUser = null;
            String servicePass = null;
            // Without services the dialog receives null URL and credentials.
            if ( item.getServices().size() > 0 ) {
                serviceUrl = item.getServices().get(0).getServiceURL();
                serviceUser = item.getServices().get(0).getHttpUsername();
                servicePass = item.getServices().get(0).getHttpPassword();
            }
            // When a postcode, address and last selected address are all known, they are reused
            // and the step completes without showing the dialog.
            if (instance.app.getUserPostcode() != null && instance.app.getUserAddress() != null && instance.app.lastSelectAddress != null) {
                instance.applyAddress(index, instance.app.lastSelectAddress, instance.app.getUserPostcode());
                instance.showNextPage();
            } else {
                PostcodeDialog dialog = new PostcodeDialog();
                dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
                Bundle args = new Bundle();
                args.putString("_serviceUrl", serviceUrl);
                args.putString("_serviceuser", serviceUser);
                args.putString("_sevicepass", servicePass);
                dialog.setArguments(args);
                dialog.setPostcodeSelectedListener(new PostcodeListener(instance, index));
                dialog.show(instance.getSupportFragmentManager(), "_ADDRESSDIALOG");
            }
        } else if ( component.equals("SCHOOLS") ) {
            // The dialog opens on every Yes; SchoolSelectionListener updates the page list, and
            // this page only moves on through No.
            if ( item.getServices().size() > 0 ) {
                instance.schoolServiceParams[0] = item.getServices().get(0).getServiceURL();
                instance.schoolServiceParams[1] = item.getServices().get(0).getHttpUsername();
                instance.schoolServiceParams[2] = item.getServices().get(0).getHttpPassword();
                Dbg.d("FindSchool", item.getServices().get(0).getServiceURL());
            }
            String serviceUrl = instance.schoolServiceParams[0];
            String serviceUser = instance.schoolServiceParams[1];
            String servicePass = instance.schoolServiceParams[2];
            SchoolDialog dialog = new SchoolDialog();
            dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
            Bundle args = new Bundle();
            args.putString("_serviceUrl", serviceUrl);
            args.putString("_serviceUser", serviceUser);
            args.putString("_servicePass", servicePass);
            dialog.setArguments(args);
            dialog.setOnSchoolSelectedListener(new SchoolSelectionListener(instance));
            dialog.show(instance.getSupportFragmentManager(), "_SCHOOLDIALOG");
        } else if (component.equals("PLANNING")) {
            PlanningApplicationDialog dialog = new PlanningApplicationDialog();
            dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
            dialog.setOnRadiusSelectedListener(new PlanningRadiusListener(instance, index));
            dialog.show(instance.getSupportFragmentManager(), "_PLANNINGDIALOG");
        } else if ( component.equals("OTHERSERVICES")) {
            // Yes on this page leaves each service's on state as it is and moves on.
            instance.showNextPage();
        } else {
            // With several services Yes keeps their current states; with one, Yes switches it on.
            if ( item.getServices().size() > 1 ) {
                for ( FlowService fs : item.getServices() ) {
                    if ( fs.isOn() ) {

                    }
                }
                instance.showNextPage();
            } else {
                if ( item.getServices().size() > 0 ) {
                    if ( item.getServices().get(0) != null ) {
                        instance.flowItems.get(index).getServices().get(0).setOn(true);
                    }
                }
                instance.showNextPage();
            }
        }

    }

    /**
     * Handles No on the page at index: the component's stored choices are cleared and its services
     * switched off, except on a SCHOOLS page that already lists schools, and the flow always moves
     * to the next page.
     */
    static void onItemNoClicked(final StartupFlowContainer instance, final int index) {

        StartupFlowItem item = instance.flowItems.get(index);
        String component = item.getNativeComponent();
        if ( instance.prefs.contains("promptfor_"+component+"_"+instance.app.profileId) &&
                instance.prefs.getInt("promptfor_"+component+"_"+instance.app.profileId,0) != 2 )
            instance.prefsEditor.remove("promptfor_"+component+"_"+instance.app.profileId).apply();

        if ( component.equals("BINS") ) {
            // Both removals are written by the single apply that follows.
            instance.prefsEditor.remove("_address");
            instance.prefsEditor.remove("_postcode");
            instance.prefsEditor.apply();
            instance.flowItems.get(index).getServices().get(0).setOn(false);
        } else if ( component.equals("SCHOOLS") ) {
            // No ends the school step: with schools listed the service is switched on, with none
            // the stored school list is cleared and the service is off.
            if ( instance.flowItems.get(index).getItems().size() == 0 ) {
                instance.app.dh.removeAllFlowSchools();
                instance.flowItems.get(index).getServices().get(0).setOn(false);
            } else {
                instance.flowItems.get(index).getServices().get(0).setOn(true);
            }
        } else if ( component.equals("PLANNING") ) {
            instance.prefsEditor.remove("_planningradius").apply();
            instance.flowItems.get(index).getServices().get(0).setOn(false);
        } else if ( component.equals("OTHERSERVICES")) {
            for ( int i=0; i<item.getServices().size(); i++ ) {
                instance.flowItems.get(index).getServices().get(i).setOn(false);
            }
        } else {
            if ( item.getServices().size() > 1 ) {
                for ( int i=0; i<item.getServices().size(); i++ ) {
                    instance.flowItems.get(index).getServices().get(i).setOn(false);
                }
            } else {
                if ( item.getServices().get(0) != null ) {
                    instance.flowItems.get(index).getServices().get(0).setOn(false);
                }
            }
        }
        instance.showNextPage();

    }

    /**
     * The radius is kept both as a float preference and as the capture value of the page's first
     * service, in Java's double text form; e.g. 2.5 becomes "2.5".
     */
    static void savePlanningRadius(final StartupFlowContainer instance, int index, double radius) {
        instance.prefsEditor.putFloat("_planningradius", (float)radius).apply();
        instance.flowItems.get(index).getServices().get(0).setCaptureValue(radius+"");
        instance.flowItems.get(index).getServices().get(0).setOn(true);
    }

    static void saveEmailAddress(final StartupFlowContainer instance, final int index, final String email) {

        instance.prefsEditor.putString("_emailaddress", email);
        instance.prefsEditor.apply();

    }

    /**
     * On the last page the flow finishes instead of scrolling; e.g. with 4 pages, pressing through
     * on page 3 calls finishStartupFlow.
     */
    final void showNextPage() {
        if (viewPager.getCurrentItem() ==  pagerAdapter.getCount() - 1) {
            finishStartupFlow();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    }

    private void finishStartupFlow() {
        // Each page's services, possibly changed by the user, replace those on the first stored
        // flow for the same profile and component before all flows are saved together and
        // submitted.
        ArrayList<StartupFlow> flows = new ArrayList<>();
        for ( StartupFlowItem sfi : flowItems ) {
            StartupFlow flow = (StartupFlow) app.dh.getStartupFlows(app.profileId,sfi.getNativeComponent()).get(0);
            flow.setFlowServices(sfi.getServices());
            flows.add(flow);
        }
        app.dh.updateStartupFlows(flows);
        FlowServicesTask task = new FlowServicesTask();
        task.execute(flows);
    }

    /**
     * The property id is stored both in preferences and as the capture value of the page's first
     * service, which is switched on; the three preferences are written by the single apply at the
     * end.
     */
    final void applyAddress(int index, CouncilAddress address, String postcode) {
        prefsEditor.putString("_address",address.getAddress());
        prefsEditor.putString("_postcode",postcode);
        prefsEditor.putString("_propid",address.getPropertyId());
        flowItems.get(index).getServices().get(0).setCaptureValue(address.getPropertyId());
        flowItems.get(index).getServices().get(0).setOn(true);
        prefsEditor.apply();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the activity through the default handling; it only pages back, and
        // ViewPager clamps -1 to 0 so the first page stays shown.
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_container);
        app = (cmApp) getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        flowServiceSubmitter = new FlowServiceSubmitter(this);
        // Prevent swiping in viewpager
        viewPager = (NoSwipeViewPager)findViewById(R.id.viewpager);
        viewPager.setSwipeable(false);

        viewPager.setPageTransformer(true, new DepthPageTransformer());

        // Flows are filtered again by profile id, ignoring case, so only the current profile's
        // flows become pages.
        ArrayList<StartupFlow> appFlows = app.dh.getStartupFlows(app.profileId);
        if (appFlows != null && appFlows.size() > 0) {
            ArrayList<StartupFlow> flows = new ArrayList<>();
            for ( StartupFlow sf : appFlows ) {
                if ( sf.getProfileId().equalsIgnoreCase(app.profileId) ) flows.add(sf);
            }
            for ( int i=0; i<flows.size(); i++ ) {
                StartupFlow flow = flows.get(i);
                if ( flow != null ) {
                    String component = flow.getNativeComponent();
                    final StartupFlowItem item = new StartupFlowItem();
                    item.setFlowId(flow.getFlowId());
                    Bundle args = new Bundle();
                    args.putString("step", flow.getStepDescription());
                    args.putString("desc", flow.getStepPrompt());
                    args.putString("menuTitle",flow.getMenuDescription());
                    args.putString("nativeComponent",component);
                    // School pages get their own button texts and start with the schools already
                    // stored.
                    if ( component.equals("SCHOOLS")) {
                        args.putString("textNext", DataHelper.getDatabaseString(getString(R.string.lp_add_school)));
                        args.putString("textPrev", DataHelper.getDatabaseString(getString(R.string.lp_next)));
                        item.setItems(app.dh.getFlowSchools());
                    }
                    item.setArguments(args);
                    // A final copy of the loop position lets each page's handlers pass their own
                    // page index.
                    final int index = i;
                    item.setOnYesClickedListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemYesClicked(StartupFlowContainer.this, index);
                        }
                    });
                    item.setOnNoClickedListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemNoClicked(StartupFlowContainer.this, index);
                        }
                    });
                    // Services are only set when the flow has some; otherwise the item keeps
                    // whatever list it starts with.
                    if ( flow.getFlowServices().size() > 0 ) item.setServices(flow.getFlowServices());
                    flowItems.add(item);
                }
            }
        } else {
            Dbg.e("SAINTSFLOW", "No startup flow items. Finishing...");
            // With no flows the activity submits an empty list and closes once the background task
            // completes.
            finishStartupFlow();
        }

        // Pages restored by the fragment manager have no listeners; drop them so the adapter uses
        // the pages built above.
        if (savedInstanceState != null) {
            FragmentTransaction restoredPages = getSupportFragmentManager().beginTransaction();
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof StartupFlowItem) restoredPages.remove(f);
            }
            restoredPages.commitNow();
        }
        pagerAdapter = new FlowPagerAdapter(getSupportFragmentManager(),flowItems);
        viewPager.setAdapter(pagerAdapter);;
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The action bar title follows the selected page's text form.
                getSupportActionBar().setTitle(pagerAdapter.items.get(position).toString());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Serves the pre-built flow pages, so their click handlers stay attached.
     */
    private class FlowPagerAdapter extends FragmentPagerAdapter {

        ArrayList<StartupFlowItem> items = new ArrayList<>();

        public FlowPagerAdapter(FragmentManager fm, ArrayList<StartupFlowItem> flowItems) {
            super(fm);
            // Keeps a reference to the activity's list rather than a copy.
            items = flowItems;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id FragmentPagerAdapter uses to tag each page fragment.
            return position;
        }

        @Override
        public Fragment getItem(int id) {
            return items.get(id);
        }
    }

    /**
     * Submits the flows off the main thread; params[0] must be the list built by
     * finishStartupFlow.
     */
    private class FlowServicesTask extends AsyncTask {

        @Override
        protected Void doInBackground(Object... params) {
            ArrayList<StartupFlow> flows = (ArrayList<StartupFlow>)params[0];
            flowServiceSubmitter.sendServices(flows);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread after submission, marking the tutorial finished and closing
            // the activity.
            app.finishedTutorial();
            finish();
        }
    }

}
