/*
 * Runs one startup-flow step for the component named by the "flowcomponent" argument. It loads
 * that flow for the current profile and shows it in a child StartupFlowItem. onYesClicked stores a
 * prompt flag in shared preferences, and for BINS, SCHOOLS and PLANNING it opens a dialog whose
 * result is saved before finishing. clearFlowChoice removes a stored choice and resets service
 * flags. Both paths end in finishThis, which writes the item's services back into the flow,
 * persists it, can upload all flows on a background task, and then navigates on. The wasDismissed
 * flag survives state saves, so a recreated fragment leaves at once.
 */
package com.pelnobex.councilm.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.dialog.EmailInputDialog;
import com.pelnobex.councilm.dialog.PlanningApplicationDialog;
import com.pelnobex.councilm.dialog.PostcodeDialog;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.helper.FlowServiceSubmitter;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.School;
import com.pelnobex.councilm.object.StartupFlow;

import java.util.ArrayList;

public class FlowWrapper extends Fragment
{

  /**
   * Fragment tags for the child dialogs shown through getChildFragmentManager.
   */
  private static final String EMAILADDRESS_DIALOG = "_EMAILADDRESSDIALOG";
  private static final String ADDRESS_DIALOG      = "_ADDRESSDIALOG";
  private static final String PLANNING_DIALOG     = "_PLANNINGDIALOG";
  private static final String SCHOOL_DIALOG       = "_SCHOOLDIALOG";

  private SharedPreferences prefs;
  /**
   * One editor is shared by every save in this class; each path calls apply itself.
   */
  private SharedPreferences.Editor prefsEditor;
  private String            flowComponent       = null;
  private StartupFlow       startupFlow         = null;
  private View              rootView;
  cmApp                     app;
  StartupFlowItem           flowItem            = null;
  private FlowServiceSubmitter submitter;
  /**
   * Holds, in order, the service URL, HTTP username and HTTP password of the SCHOOLS service. It
   * is a field, so values from an earlier call stay when the services list is empty.
   */
  private String[]             serviceCredentials = new String[3];
  private Handler           handler;
  /**
   * Set once finishThis has run. It is saved in onSaveInstanceState and checked in onResume.
   */
  private boolean           wasDismissed = false;

  static void clearFlowChoice(final FlowWrapper fWrap)
  {
    // The key is built as "promptfor_" + component + "_" + profileId, so component BINS with
    // profile 5 gives "promptfor_BINS_5".
    String prefsFor = fWrap.flowItem.getNativeComponent();

    // A stored prompt value of 2 is kept. Any other value is removed, so the step counts as
    // unanswered again.
    if (fWrap.prefs.contains("promptfor_" + prefsFor + "_" + fWrap.app.profileId))
      if (fWrap.prefs.getInt("promptfor_" + prefsFor + "_" + fWrap.app.profileId, 0) != 2)
        fWrap.prefsEditor.remove("promptfor_" + prefsFor + "_" + fWrap.app.profileId).apply();

    if (prefsFor.equals("BINS"))
    {
      // Both removals take effect with the apply call below, together with the flag change.
      fWrap.prefsEditor.remove("_address");
      fWrap.prefsEditor.remove("_postcode");

      fWrap.flowItem.getServices().get(0).setOn(false);
      fWrap.prefsEditor.apply();
    }
    else if (prefsFor.equals("SCHOOLS"))
    {
      // When no schools are listed, the stored flow schools are deleted and the service is
      // switched off. When schools remain, the service stays on.
      if (fWrap.flowItem.getItems().size() == 0)
      {
        fWrap.app.dh.removeAllFlowSchools();
        fWrap.flowItem.getServices().get(0).setOn(false);
      }
      else
      {
        fWrap.flowItem.getServices().get(0).setOn(true);
      }
    }
    else if (prefsFor.equals("PLANNING"))
    {
      fWrap.prefsEditor.remove("_planningradius").apply();
      fWrap.flowItem.getServices().get(0).setOn(false);
    }
    else if (prefsFor.equals("OTHERSERVICES"))
    {
      for (int i = 0; i < fWrap.flowItem.getServices().size(); i++)
      {
        fWrap.flowItem.getServices().get(i).setOn(false);
      }
    }
    else
    {
      // With exactly one service, get(0) is read directly. An empty list is skipped.
      if (fWrap.flowItem.getServices().size() > 1)
      {
        for (int i = 0; i < fWrap.flowItem.getServices().size(); i++)
        {
          fWrap.flowItem.getServices().get(i).setOn(false);
        }
      }
      else if (fWrap.flowItem.getServices().size() == 1 && fWrap.flowItem.getServices().get(0) != null)
        fWrap.flowItem.getServices().get(0).setOn(false);
    }
    // Every branch finishes with an upload, so the new flags are sent even on this path.
    fWrap.finishThis(true);
  }

  static void setPlanningRadius(final FlowWrapper fWrap, double radius)
  {
    // The radius is stored as a float, while the capture value keeps the double's text: 2.5 gives
    // "2.5".
    fWrap.prefsEditor.putFloat("_planningradius", (float) radius).apply();

    fWrap.flowItem.getServices().get(0).setOn(true);
    fWrap.flowItem.getServices().get(0).setCaptureValue(radius + "");
  }

  static void saveEmailAddress(final FlowWrapper fWrap, String emailAddress)
  {
    fWrap.prefsEditor.putString("_emailaddress", emailAddress).apply();

    fWrap.prefsEditor.apply();
  }

  /**
   * Assumes the flow has at least one service, because get(0) is called without a size check.
   */
  private void saveAddress(final CouncilAddress address, String postcode)
  {
    prefsEditor.putString("_address", address.getAddress());
    prefsEditor.putString("_postcode", postcode);

    prefsEditor.putString("_propid", address.getPropertyId());

    flowItem.getServices().get(0).setOn(true);
    flowItem.getServices().get(0).setCaptureValue(address.getPropertyId());

    prefsEditor.apply();
  }

  /**
   * Copies the child item's services into the flow and persists it through updateStartupFlows
   * before any upload, so the upload reads the updated flow from getStartupFlows. With
   * sendServices false, navigation happens at once. Otherwise it happens in
   * SendServicesTask.onPostExecute.
   */
  public void finishThis(boolean sendServices)
  {
    wasDismissed = true;

    ArrayList<StartupFlow> tmpList = new ArrayList<StartupFlow>();

    startupFlow.setFlowServices(flowItem.getServices());

    tmpList.add(startupFlow);

    app.dh.updateStartupFlows(tmpList);

    if (sendServices)
    {
      SendServicesTask sst = new SendServicesTask();
      sst.execute(app.dh.getStartupFlows(app.profileId));
    }
    else
    {
      // With an "action" argument, the host navigates to that action and is passed the same
      // arguments. Without one, the fragment is left through a back press.
      if (getArguments().containsKey("action"))
        ((FragmentHolder) getActivity()).navigate(getArguments().getInt("action"), getArguments());
      else
        getActivity().onBackPressed();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    rootView = inflater.inflate(R.layout.fragment_flow_wrapper, null);

    submitter = new FlowServiceSubmitter(getActivity());

    app = (cmApp) getActivity().getApplication();

    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    prefsEditor = prefs.edit();

    handler = new Handler();
    
    // Restores the dismissal flag so onResume can close a recreated fragment whose flow was
    // already finished.
    if(savedInstanceState != null){
      wasDismissed = savedInstanceState.getBoolean("wasDismissed",false);
    }

    if (getArguments() != null)
    {
      flowComponent = getArguments().getString("flowcomponent");
    }
    else
    {
      getActivity().onBackPressed();
    }

    // Only the first flow returned for this profile and component is used.
    startupFlow = app.dh.getStartupFlows(app.profileId, flowComponent).get(0);

    if (startupFlow != null)
    {
      flowItem = new StartupFlowItem();

      flowItem.setNativeComponent(flowComponent);

      // Display texts for the child StartupFlowItem, which reads them from its arguments.
      Bundle b = new Bundle();

      b.putString("step", startupFlow.getStepDescription());
      b.putString("desc", startupFlow.getStepPrompt());
      b.putString("menuTitle", startupFlow.getMenuDescription());
      b.putString("nativeComponent", flowComponent);
      b.putString("flowId", startupFlow.getFlowId());

      // SCHOOLS relabels the two buttons and preloads the schools already saved, so the child can
      // list them.
      if (flowComponent.equals("SCHOOLS"))
      {
        b.putString("textNext", DataHelper.getDatabaseString(getString(R.string.lp_add_school)));
        b.putString("textPrev", DataHelper.getDatabaseString(getString(R.string.lp_OK)));

        ArrayList<School> schools = app.dh.getFlowSchools();

        flowItem.setItems(schools);
      }

      flowItem.setOnYesClickedListener(new YesClickListener(this));
      flowItem.setOnNoClickedListener(new NoClickListener(this));
      flowItem.setArguments(b);

      // The child replaces whatever is in fvRoot, so a repeated onCreateView does not stack items.
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      transaction.replace(R.id.fvRoot, flowItem);
      transaction.commit();
    }
    else
    {
      getActivity().onBackPressed();
    }

    return rootView;

  }
  
  @Override
  public void onResume(){
    super.onResume();
    
    if(handler == null)
      handler = new Handler();
    
    // The back press is posted to the handler rather than called directly, which defers it until
    // after onResume has returned.
    if(wasDismissed){
      handler.post(new Runnable(){
        @Override
        public void run()
        {
          getActivity().onBackPressed(); 
        }
      });
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putBoolean("wasDismissed", wasDismissed);
  }

  public void onYesClicked()
  {
    String prefsFor = flowItem.getNativeComponent();

    startupFlow.setFlowServices(flowItem.getServices());

    /* for prompting -- reset the value. */
    int value = 1;

    // The result is 1 when the key is absent, 2 when the stored value is 2, and 1 for any other
    // stored value.
    if (prefs.contains("promptfor_" + prefsFor + "_" + app.profileId))
    {
      /* It's already in, we may need to reset. */
      value = prefs.getInt("promptfor_" + prefsFor + "_" + app.profileId, 0);

      if (value == 2)
        value = 2; // leave it alone
      else
        value = 1; // reset it to 1
    }

    prefsEditor.putInt("promptfor_" + prefsFor + "_" + app.profileId, value).apply();

    if (prefsFor.equals("BINS"))
    {
      String serviceUrl = null;
      String username = null;
      String password = null;
      if (flowItem.getServices() != null && flowItem.getServices().size() > 0)
      {
        FlowService fs = flowItem.getServices().get(0);
        serviceUrl = fs.getServiceURL();
        username = fs.getHttpUsername();
        password = fs.getHttpPassword();
      }

      // With property ID, postcode and address all known to the app, they are saved directly and
      // the postcode dialog is skipped.
      if (app.getUserPropertyID() != null && app.getUserPostcode() != null && app.getUserAddress() != null)
      {
        CouncilAddress tmpAddress = new CouncilAddress(app.getUserPropertyID(), app.getUserAddress(), null, app.getUserPostcode(), 0, 0, 0, null);

        saveAddress(tmpAddress, app.getUserPostcode());

        finishThis(true);
      }
      else
      {
        // The dialog receives the first service's URL and credentials. These stay null when the
        // services list is empty.
        PostcodeDialog pcd = new PostcodeDialog();
        pcd.setStyle(R.style.DialogTheme, R.style.DialogTheme);

        Bundle pcdArgs = new Bundle();
        pcdArgs.putString("_serviceUrl", serviceUrl);
        pcdArgs.putString("_serviceuser", username);
        pcdArgs.putString("_sevicepass", password);

        pcd.setArguments(pcdArgs);

        // The address and postcode are saved only once the user picks one. Until then, nothing is
        // finished.
        pcd.setPostcodeSelectedListener(new PostcodeDialog.OnPostcodeSelectedListener() {
          @Override
          public void onPostcodeSelected(CouncilAddress address, String postcode)
          {
            saveAddress(address, postcode);

            finishThis(true);
          }
        });

        pcd.show(getChildFragmentManager(), ADDRESS_DIALOG);
      }
    }
    else if (prefsFor.equals("SCHOOLS"))
    {
      /* Up we pop a school choice dialog. */
      if (flowItem.getServices().size() > 0)
      {
        FlowService fs = flowItem.getServices().get(0);

        serviceCredentials[0] = fs.getServiceURL();
        serviceCredentials[1] = fs.getHttpUsername();
        serviceCredentials[2] = fs.getHttpPassword();
      }

      String serviceUrl = serviceCredentials[0];
      String username = serviceCredentials[1];
      String password = serviceCredentials[2];

      SchoolDialog sd = new SchoolDialog();
      sd.setStyle(R.style.DialogTheme, R.style.DialogTheme);

      Bundle sdArgs = new Bundle();
      sdArgs.putString("_serviceUrl", serviceUrl);
      sdArgs.putString("_serviceUser", username);
      sdArgs.putString("_servicePass", password);

      sd.setArguments(sdArgs);
      sd.setOnSchoolSelectedListener(new FlowWrapperSchoolListener(this));
      sd.show(getChildFragmentManager(), SCHOOL_DIALOG);
    }
    else if (prefsFor.equals("PLANNING"))
    {
      /* Up pops the dialog, if you want it. */
      PlanningApplicationDialog pad = new PlanningApplicationDialog();
      pad.setStyle(R.style.DialogTheme, R.style.DialogTheme);
      pad.setOnRadiusSelectedListener(new PlanningApplicationDialog.OnRadiusSelectedListener() {
        @Override
        public void onRadiusSelected(double radius)
        {
          // Stores the radius and turns the first service on before finishing with an upload.
          setPlanningRadius(FlowWrapper.this, radius);
          finishThis(true);
        }
      });
      pad.show(getChildFragmentManager(), PLANNING_DIALOG);

    }
    else if (prefsFor.equals("OTHERSERVICES"))
    {
      startupFlow.setFlowServices(flowItem.getServices());
      finishThis(true);
    }
    else
    {
      /* nothing to do, as default services are set already. */
      if (flowItem.getServices().size() == 1)
      {
        flowItem.getServices().get(0).setOn(true);
      }
      finishThis(true);
    }
  }

  public void showEmailInputDialog()
  {
    EmailInputDialog eid = new EmailInputDialog();
    eid.setStyle(R.style.DialogTheme, R.style.DialogTheme);
    eid.setOnEmailInputListener(new EmailInputDialog.OnEmailInputListener() {
      @Override
      public void onEmailInput(String emailAddress)
      {
        saveEmailAddress(FlowWrapper.this, emailAddress);
      }
    });
    // The entered address is saved without finishing the step.
    eid.show(getChildFragmentManager(), EMAILADDRESS_DIALOG);
  }

  /**
   * Uploads the flows passed to execute off the main thread, then navigates on the main thread.
   */
  private class SendServicesTask extends AsyncTask<ArrayList<StartupFlow>, Void, Void>
  {

    @Override
    protected Void doInBackground(ArrayList<StartupFlow>... params)
    {
      submitter.sendServices(params[0]);
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      // The fragment may have been detached while the upload ran. In that case, no navigation is
      // attempted.
      if (getActivity() == null)
        return;

      if (getArguments().containsKey("action"))
        ((FragmentHolder) getActivity()).navigate(getArguments().getInt("action"), getArguments());
      else
        getActivity().onBackPressed();
    }
  }

}
