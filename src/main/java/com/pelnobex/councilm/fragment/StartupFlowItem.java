/*
 * Fragment for one startup flow step, showing a heading, a description, yes and no buttons, a
 * checkbox row per service and a removable row per school in items. Settings come from Bundle
 * arguments read in onCreateView and from setters such as setFlowId, setServices and the click
 * listener setters. The setters only take effect if called before the view is created. Tapping a
 * service row flips that FlowService's on flag in place, so getServices returns the user's
 * choices.
 */
package com.pelnobex.councilm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.School;

import java.util.ArrayList;

/**
 * Fragment to display content of startup flow.
 */
public class StartupFlowItem extends Fragment
{

	private TextView headingText, descriptionText;
	private Button yesButton, noButton;
	/**
	 * This holds the list reference given to setServices, so toggles change the caller's
	 * FlowService objects directly.
	 */
	private ArrayList<FlowService> services;

	public static final String ARG_BUTTON_PASSIVE_TEXT = "textPrev", ARG_BUTTON_POSITIVE_TEXT = "textNext",
			ARG_STEP_HEADING = "step", ARG_MENU_TITLE = "menuTitle", ARG_STEP_DESCRIPTION = "desc",
			ARG_NATIVE_COMPONENT = "nativeComponent", ARG_FLOW_ID = "flowId";

	private String nativeComponent = "";
	private String flowId = "";
	private String stepHeading = "";

	private OnClickListener yesListener, noListener;
	private LinearLayout servicesLayout = null;
	private LinearLayout itemsLayout = null;

	private LayoutInflater inflater;

	private View rootView;
	private cmApp app;
	/**
	 * Only School entries get a row; other objects are kept but not drawn.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();

	/*
	 * Display the current items in the screen (schools)
	 */
	private void refreshItems()
	{
		// Before onCreateView the layouts are null, so added items are only stored and get drawn
		// by the refreshItems call at the end of onCreateView.
		if (rootView != null && itemsLayout != null)
		{
			itemsLayout.removeAllViews();
			if (items != null)
			{
				for (int i = 0; i < items.size(); i++)
				{
					// The captured index stays correct because each removal rebuilds every row
					// with fresh positions.
					final int position = i;
					Object item = items.get(i);
					if (item instanceof School)
					{
						LinearLayout l = (LinearLayout) inflater.inflate(R.layout.include_flow_item, null);

						((TextView) l.findViewById(R.id.tvTitle)).setText(item.toString());

						((ImageButton) l.findViewById(R.id.ibRemove)).setOnClickListener(new OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								// The school is removed from the stored flow schools as well as
								// from the screen. The redraw then gives the remaining rows new
								// positions.
								if (items.get(position) instanceof School)
									((cmApp) getActivity().getApplication()).dh
											.removeFlowSchool((School) items.get(position));
								items.remove(position);
								refreshItems();
							}
						});

						itemsLayout.addView(l);
					}
				}
			}
			itemsLayout.invalidate();
		}
	}

	/*
	 * Used to add items (schools)
	 */
	public void addItem(Object o)
	{
		items.add(o);
		refreshItems();
	}

	public String getFlowId()
	{
		return flowId;
	}

	public ArrayList<Object> getItems()
	{
		return items;
	}

	public String getNativeComponent()
	{
		return nativeComponent;
	}

	/**
	 * Logs each service's key and on state, then returns the live list rather than a copy.
	 */
	public ArrayList<FlowService> getServices()
	{
		for (FlowService fs : services)
		{
			Dbg.e("SERVICE", "Name: " + fs.getKeyValue() + ", " + fs.isOn());
		}
		return services;
	}

	/**
	 * Flips only the first service whose key equals keyValue; an unmatched key changes nothing.
	 */
	static void toggleService(StartupFlowItem f, String keyValue)
	{
		// Update service that was clicked/toggled
		for (int i = 0; i < f.services.size(); i++)
		{
			if (f.services.get(i).getKeyValue().equals(keyValue))
			{
				f.services.get(i).setOn(!f.services.get(i).isOn());
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		this.inflater = inflater;

		rootView = inflater.inflate(R.layout.fragment_startup_flow, null);

		headingText = (TextView) rootView.findViewById(R.id.tvStepHeading);
		descriptionText = (TextView) rootView.findViewById(R.id.tvStepDescription);
		yesButton = (Button) rootView.findViewById(R.id.btnStepYes);
		noButton = (Button) rootView.findViewById(R.id.btnStepNo);
		app = (cmApp) getActivity().getApplication();

		if (getArguments() != null)
		{
			headingText.setText(getArguments().getString(ARG_MENU_TITLE));
			descriptionText.setText(getArguments().getString(ARG_STEP_DESCRIPTION));

			stepHeading = getArguments().getString(ARG_STEP_HEADING);
			nativeComponent = getArguments().getString(ARG_NATIVE_COMPONENT);

			// Button texts keep their layout defaults unless the key is present. An empty passive
			// text hides the no button instead of blanking it.
			if (getArguments().containsKey(ARG_BUTTON_POSITIVE_TEXT))
				yesButton.setText(getArguments().getString(ARG_BUTTON_POSITIVE_TEXT));

			if (getArguments().containsKey(ARG_BUTTON_PASSIVE_TEXT))
			{
				String noText = getArguments().getString(ARG_BUTTON_PASSIVE_TEXT);
				if (noText.equals(""))
					noButton.setVisibility(View.GONE);
				else
					noButton.setText(noText);
			}

			if (getArguments().containsKey(ARG_FLOW_ID))
			{
				flowId = getArguments().getString(ARG_FLOW_ID);
			}
		}

		// Listeners are attached only here, so setting them after the view exists does not reach
		// the buttons.
		if (yesListener != null)
			yesButton.setOnClickListener(yesListener);

		if (noListener != null)
			noButton.setOnClickListener(noListener);

		servicesLayout = (LinearLayout) rootView.findViewById(R.id.llServices);
		itemsLayout = (LinearLayout) rootView.findViewById(R.id.llItems);

		// Services passed to setServices take priority. The store is queried only when none were
		// supplied, using the flowId from the arguments or setFlowId.
		if (services == null)
			services = app.dh.getFlowServices(flowId);

		if (services != null)
		{
			// For "other services", the other services functionality is always shown
			boolean showCheckboxes = false;
			// OTHERSERVICES always shows checkboxes. Other components show them only for two or
			// more services, so a single service gets no row and only the yes and no buttons
			// remain.
			if (nativeComponent.equals("OTHERSERVICES"))
				showCheckboxes = true;

			// If there is more than one service, show the check boxes
			else if (services.size() > 1)
				showCheckboxes = true;

			// Show check boxes if necessary
			if (showCheckboxes)
			{

				for (FlowService fs : services)
				{
					// Services missing a key or description get no row but stay in the list.
					if (fs.getKeyValue() == null || fs.getDescription() == null)
						continue;

					LinearLayout l = (LinearLayout) inflater.inflate(R.layout.include_services, null);

					((TextView) l.findViewById(R.id.tvTitle)).setText(fs.getDescription());

					final String keyValue = fs.getKeyValue();

					// The whole row is the tap target. The model flag and the checkbox are flipped
					// separately, and they match only because both start from isOn below.
					l.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							toggleService(StartupFlowItem.this, keyValue);
							CheckBox c = (CheckBox) v.findViewById(R.id.chkActive);
							c.setChecked(!c.isChecked());
						}
					});

					// The service is "on" if it was on before, or if
					// the default value is true.
					boolean isOn = fs.isDefaultIsOn() || fs.isOn();
					// Writing isOn back makes a default-on service count as on even if never
					// tapped. If the view is rebuilt, such a service is switched on again even
					// after the user turned it off.
					fs.setOn(isOn);
					((CheckBox) l.findViewById(R.id.chkActive)).setChecked(isOn);

					servicesLayout.addView(l);
				}
			}
		}

		// Draws any items that were added before the view existed.
		refreshItems();

		return rootView;
	}

	/*
	 * Used to store the flow ID, used to retrieve the correct services when the
	 * fragment opens
	 */
	public void setFlowId(String flowId)
	{
		this.flowId = flowId;
	}

	/*
	 * Replaces the displayed items (schools)
	 */
	public void setItems(ArrayList<?> items)
	{
		// Elements are copied into this fragment's own list, so later removals here leave the
		// caller's list unchanged.
		this.items.clear();
		for (Object o : items)
		{
			this.items.add(o);
		}
		refreshItems();
	}

	public void setNativeComponent(String nativeComponent)
	{
		this.nativeComponent = nativeComponent;
	}

	public void setOnNoClickedListener(OnClickListener listener)
	{
		this.noListener = listener;
	}

	public void setOnYesClickedListener(OnClickListener listener)
	{
		this.yesListener = listener;
	}

	/*
	 * Used to load the services as they are retrieved from the flow
	 */
	public void setServices(ArrayList<FlowService> services)
	{
		this.services = services;
	}

	@Override
	public String toString()
	{
		// Returns the ARG_STEP_HEADING value, which stays empty until onCreateView reads the
		// arguments.
		return stepHeading;
	}

}
