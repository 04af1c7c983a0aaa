/*
 * Dialog fragment asking the user to check that a class shows in the app, with two buttons.
 * Calendar opens the calendar menu item through the app's action URL handling, and Done only
 * closes the dialog. Create it through newInstance so the dialog theme is set.
 */
package com.pelnobex.campusm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.ActionBroker;

import java.util.HashMap;

public class BeaconClassDialog extends DialogFragment
{
    public static BeaconClassDialog newInstance()
    {
        BeaconClassDialog dialogFragment = new BeaconClassDialog();
        dialogFragment.setStyle(R.style.DialogTheme, R.style.DialogTheme);

        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflate the layout file
        View v = inflater.inflate(R.layout.dialog_beacon_class_info, container, false);
        
        ((TextView)v.findViewById(R.id.tvDialogTitle)).setText("Class Information");
        ((TextView)v.findViewById(R.id.tvDescription1)).setText("Check the class is displayed in the app and then try again.");
        
        v.findViewById(R.id.btnCalendar).setOnClickListener(new View.OnClickListener() 
        	{
		        @Override public void onClick(View v) 
		        { 
		        	cmApp app = (cmApp)getActivity().getApplication();
		    		
		    		// The menu item tagged with reference code "CAL" supplies the code for the
		    		// URL; if there is no such item, or it has no "code" key, nothing is opened
		    		// and the dialog just closes.
		    		HashMap<String,String> menuItem = app.dh.getMenuItemFromRefCode("CAL");
		    		
		    		if(menuItem != null && menuItem.containsKey("code"))
		    		{
		    			String actionUrl = AppHelpers.concatStrings("campusm://menu?menucode=",menuItem.get("code"));
		    			
		    			ActionBroker ab = new ActionBroker(getActivity());
		    			// The host activity then runs the parsed action, so it must be a
		    			// FragmentHolder.
		    			ActionBroker.ActionInstance action = ab.parseUrlAction(actionUrl, true);
		    			
		    			((FragmentHolder)getActivity()).performAction(action);
		    		}		    		
		    		
		        	// The dialog is dismissed whether or not an action was performed.
		        	dismiss(); 
		        	
		        }
		    }
            );
        
        
        v.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() 
            {
		        @Override public void onClick(View v) { dismiss(); }
		    }
            );

        return v;
    }
}
