package com.pelnobex.councilm.helper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentManager;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.councilm.dialog.PlanningApplicationDialog;
import com.pelnobex.councilm.dialog.PostcodeDialog;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.StartupFlow;

import java.util.ArrayList;

/**
 * Class to save flow details following user selection.
 */
public class FlowServicePushNotifications
{
	// preferences for data entry dialogs
	SharedPreferences preferences;

	// preference editor to update user's data entry dialog responses
	SharedPreferences.Editor editor;

	// callback notified after flow data has been updated
	DialogCallback callback;

	// the enclosing activity's fragment manager
	FragmentManager fragmentManager;

	// CampusM application
	cmApp app;

	// the activity using this helper
	Activity activity;

	// selected startup flow
	StartupFlow selectedFlow;

	// list of all available startup flows (not just the selected one)
	ArrayList<StartupFlow> flows = new ArrayList<StartupFlow>();

	// Current flow id
	public String mFlowID;

	/**
	 * Sends every stored flow off the main thread. Then the in-memory flows are reloaded and the
	 * selected flow is found again, because sendData has reordered the list.
	 */
	private class ServiceSubmitTask extends AsyncTask<ArrayList<StartupFlow>, Void, Void>
	{
		@Override
		protected Void doInBackground(ArrayList<StartupFlow>... flows)
		{
			submitter.sendServices(flows[0]);
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			// The submitter is created lazily on the main thread before the background work runs.
			if (submitter == null)
				submitter = new FlowServiceSubmitter(activity);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			flows.clear();
			flows = app.dh.getStartupFlows(app.profileId);
			/** get all flows and also the selected flow. */
			selectedFlow = findFlow(mFlowID);
		}
	}

	// sends the flows to the server
	private FlowServiceSubmitter submitter;

	// Hold service details so that the SchoolDialog can use this information.
	private String[] serviceCredentials = new String[3];

	/**
	 * Constructor.
	 * 
	 * @param activity
	 * @param fragmentManager
	 * @param flowID
	 */
	public FlowServicePushNotifications(Activity activity, FragmentManager fragmentManager, String flowID)
	{
		this.activity = activity;
		this.fragmentManager = fragmentManager;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		editor = preferences.edit();

		app = ((cmApp) this.activity.getApplication());

		flows = app.dh.getStartupFlows(app.profileId);

		/** get all flows and also the selected flow. */
		selectedFlow = findFlow(flowID);

		mFlowID = flowID;
	}

	/**
	 * Set the preference property _planningradius and use this planning radius
	 * to update the selected Flow.
	 * 
	 * @param planningRadius
	 * @param flow
	 * @return a StartupFlow object containing the flow passed in
	 *         <code>flow</code> parameter, but updated to be used when syncing
	 *         to the server data, or <code>null</code> if the flow has no
	 *         services.
	 * @see StartupFlow
	 */
	private StartupFlow applyPlanningRadius(double planningRadius, StartupFlow flow)
	{
		// The radius is saved even when the flow has no services, so later taps can reuse it
		// without the dialog.
		editor.putFloat("_planningradius", (float) planningRadius).apply();

		if (flow.getFlowServices().size() > 0)
		{
			FlowService f = flow.getFlowServices().get(0);
			f.setOn(true);
			f.setCaptureValue("" + planningRadius);
			// The first service is moved to the end of the list after being switched on. With
			// three services [A,B,C] the result is [B,C,A].
			flow.getFlowServices().remove(0);
			flow.getFlowServices().add(f);

			return flow;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Find a flow by its flowID parameter.
	 * 
	 * @param flowID
	 *            id of the flow to find.
	 * @return <code>StartupFlow</code> or <code>null</code>.
	 * @see StartupFlow
	 */
	public StartupFlow findFlow(String flowID)
	{
		for (int i = 0; i < flows.size(); i++)
		{
			// The flowID must be non-null. Flows with a null id never match.
			if (flowID.equals(flows.get(i).getFlowId()))

				return flows.get(i);
		}

		return null;
	}

	/**
	 * Get the address.
	 * 
	 * @return a String array of address, postcode and property ID. This would
	 *         be read from the shared preferences.
	 */
	public String[] getAddress()
	{
		String[] addressArray = new String[3];

		addressArray[0] = preferences.getString("_address", "");
		addressArray[1] = preferences.getString("_postcode", "");
		addressArray[2] = preferences.getString("_propid", "");

		// Saved preferences take priority. The app's user address is used only when all three
		// saved values are empty.
		if (addressArray[0].isEmpty() && addressArray[1].isEmpty() && addressArray[2].isEmpty())
		{
			addressArray[0] = app.getUserAddress();
			addressArray[1] = app.getUserPostcode();
			addressArray[2] = app.getUserPropertyID();
		}

		return addressArray;
	}

	/**
	 * @return the position of the selected flow in the list of flows.
	 */
	public int getFlowPos()
	{
		// Returns -1 when no flow is selected or the selected flow is no longer in the list.
		return flows.indexOf(selectedFlow);
	}

	/** Get a selected startup flow. */
	public StartupFlow getStartupFlow()
	{
		return selectedFlow;
	}

	/**
	 * Modify a school startup flow.
	 * 
	 * @see StartupFlow
	 */
	public void modifySchoolFlow(StartupFlow f, int flowIndex)
	{
		// Nothing is sent, and the callback is not called, when the flow has no services.
		if (f.getFlowServices().size() > 0)
		{
			FlowService s = f.getFlowServices().get(0);
			s.setOn(true);
			f.getFlowServices().remove(0);
			f.getFlowServices().add(s);

			sendData(f, flowIndex);

			if (callback != null)
			{
				callback.setPostcode();
			}
		}
	}

	/**
	 * Set the callback notified after flow data has been updated.
	 * 
	 * @param callback
	 * @see DialogCallback
	 */
	public void passInterface(DialogCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * Save the updated flow and submit the flows.
	 * 
	 * @param f
	 *            updated startup flow ready to be sent to the ServiceURL.
	 * @param flowIndex
	 * @see StartupFlow
	 */
	public void sendData(StartupFlow f, int flowIndex)
	{
		ArrayList<StartupFlow> data = new ArrayList<StartupFlow>();

		// remove the old one
		flows.remove(flowIndex);
		data.add(f);

		app.dh.updateStartupFlows(data);

		// insert one position earlier if possible.
		if (flowIndex != 0)
			flowIndex--;

		// add the modified flow that has been 'tapped' by
		// user back into flows.
		flows.add(flowIndex, f);

		// Submits what is stored in the database, not the reordered in-memory list.
		new ServiceSubmitTask().execute(app.dh.getStartupFlows(app.profileId));
	}

	/**
	 * Switch off the first service of the selected flow, setting on to false,
	 * and send the update.
	 */
	public void switchoffservice()
	{
		ArrayList<FlowService> services = selectedFlow.getFlowServices();
		// This requires a selected flow with at least one service. Unlike the other paths, the
		// service keeps its position.
		FlowService s = services.get(0);
		s.setOn(false);
		services.set(0, s);
		selectedFlow.setFlowServices(services);
		sendData(selectedFlow, getFlowPos());
	}

	/**
	 * Handle a tickbox tap on the bins, schools or planning application menu
	 * lists, including postcode, school and planning application details
	 * entry. Using a number of dialog windows.
	 * 
	 * @param type
	 *            the type of tick box tapped, eg BINS, PLANNING, SCHOOLS
	 * @param flow
	 *            the StartupFlow selected
	 * @param flowIndex
	 *            the position of the flow
	 * @param isChecked
	 *            the Checked state for the tickbox
	 */
	public void tickbox(String type, final StartupFlow flow, final int flowIndex, Boolean isChecked)
	{
		if (app == null)
			app = ((cmApp) activity.getApplication());

		if (preferences == null)
			preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		if (editor == null)
			editor = preferences.edit();

		int promtDialog = 1;

		// Any stored value other than 2 is reset to 1, so only an existing 2 survives a tap.
		if (preferences.contains("promptfor_" + type + "_" + app.profileId)
				&& preferences.getInt("promptfor_" + type + "_" + app.profileId, 0) == 2)
			promtDialog = 2;

		editor.putInt("promptfor_" + type + "_" + app.profileId, promtDialog).apply();

		// it's a bin
		if (type.equals("BINS"))
		{
			String servicePass = null;
			String serviceUser = null;
			String serviceURL = null;

			if (flow.getFlowServices() != null && flow.getFlowServices().size() > 0)
			{
				FlowService flowService = flow.getFlowServices().get(0);
				serviceURL = flowService.getServiceURL();
				serviceUser = flowService.getHttpUsername();
				servicePass = flowService.getHttpPassword();
			}

			PostcodeDialog dialog = new PostcodeDialog();
			dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);

			Bundle dialogBundle = new Bundle();
			dialogBundle.putString("_serviceUrl", serviceURL);
			dialogBundle.putString("_serviceuser", serviceUser);

			// These dialog argument keys differ in spelling and case from the ones used for the
			// school dialog.
			dialogBundle.putString("_sevicepass", servicePass);

			dialog.setArguments(dialogBundle);
			// A BINS flow with no services has no service to update.
			final FlowService service = (flow.getFlowServices() != null && flow.getFlowServices().size() > 0)
					? flow.getFlowServices().get(0) : null;
			String[] addressArray = getAddress();
			String adrss = addressArray[0];

			// A saved address is reused without a prompt only when the box was not already
			// checked and the flow has a service. Otherwise the postcode dialog is shown.
			if (adrss.length() > 0 && !isChecked && service != null)
			{
				final String prop_ID = addressArray[2];
				final String postco = addressArray[1];
				service.setCaptureValue(prop_ID);
				service.setOn(true);
				flow.getFlowServices().remove(0);
				flow.getFlowServices().add(service);
				sendData(flow, flowIndex);
			}
			else
			{
				// set the listener for when the data is returned and a user
				// selected the address.
				dialog.setPostcodeSelectedListener(new PostcodeDialog.OnPostcodeSelectedListener()
				{
					@Override
					public void onPostcodeSelected(CouncilAddress council_adress, String postcode)
					{
						StartupFlow f = flow;
						final FlowService selectedService = service;
						// The chosen address is saved so later taps can skip the dialog. The
						// property id becomes the service's capture value.
						editor.putString("_address", council_adress.getAddress());
						editor.putString("_postcode", postcode);
						editor.putString("_propid", council_adress.getPropertyId());
						editor.apply();

						if (selectedService != null)
						{
							selectedService.setCaptureValue(council_adress.getPropertyId());
							selectedService.setOn(true);
							f.getFlowServices().remove(0);
							f.getFlowServices().add(selectedService);
							sendData(f, flowIndex);
						}

						// notify the callback, if any
						if (callback != null)
							callback.setPostcode();
					}
				});

				dialog.show(fragmentManager, "_ADDRESSDIALOG");
			}
		}
		else if (type.equals("SCHOOLS"))
		{
			// keep the service details for the school dialog
			if (flow.getFlowServices().size() > 0)
			{
				FlowService flowService = flow.getFlowServices().get(0);
				serviceCredentials[0] = flowService.getServiceURL();
				serviceCredentials[1] = flowService.getHttpUsername();
				serviceCredentials[2] = flowService.getHttpPassword();
			}

			// school details have already been captured
			if (app.dh.getFlowSchools().size() != 0)
			{
				modifySchoolFlow(flow, flowIndex);
			}
			else
			{
				// If this flow has no services, the values come from an earlier tap, or they stay
				// null.
				String url = serviceCredentials[0];
				String user = serviceCredentials[1];
				String pass = serviceCredentials[2];

				// open school picker dialog
				SchoolDialog schoolDialog = new SchoolDialog();
				schoolDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);

				Bundle bundle = new Bundle();
				bundle.putString("_serviceUrl", url);
				bundle.putString("_serviceUser", user);

				bundle.putString("_servicePass", pass);

				schoolDialog.setArguments(bundle);

				// when service is selected, push school details
				schoolDialog.setOnSchoolSelectedListener(new SchoolSelectionListener(this, flow, flowIndex));

				// show dialog for selecting school
				schoolDialog.show(fragmentManager, "_SCHOOLDIALOG");
			}
		}
		else if (type.equals("PLANNING"))
		{
			float planningRadius = preferences.getFloat("_planningradius", 0f);

			// A stored radius above zero skips the dialog. The default of 0 means no radius was
			// chosen yet.
			if (planningRadius > 0 && !isChecked)
			{
				// applyPlanningRadius returns null for a flow with no services, and then nothing
				// is sent.
				StartupFlow f = applyPlanningRadius(planningRadius, flow);
				if (f != null)
					sendData(f, flowIndex);
			}
			else
			{
				PlanningApplicationDialog dialog = new PlanningApplicationDialog();
				dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
				dialog.setOnRadiusSelectedListener(new PlanningApplicationDialog.OnRadiusSelectedListener()
				{
					@Override
					public void onRadiusSelected(double radius)
					{
						StartupFlow f = applyPlanningRadius(radius, flow);
						if (f != null)
							sendData(f, flowIndex);
					}
				});
				dialog.show(fragmentManager, "_PLANNINGDIALOG");
			}
		}
		else if (type.equals("OTHERSERVICES"))
		{
			sendData(flow, flowIndex);
		}
		else
		{
			// For other types, a single service is switched on automatically. Flows with several
			// services are sent unchanged.
			if (flow.getFlowServices().size() == 1)
				flow.getFlowServices().get(0).setOn(true);

			sendData(flow, flowIndex);
		}
	}
}
