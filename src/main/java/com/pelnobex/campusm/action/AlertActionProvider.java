package com.pelnobex.campusm.action;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ActionProvider;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

//a custom action provider for the alert
public class AlertActionProvider extends ActionProvider{

	Context 			context;
	View.OnClickListener action;
	LayoutInflater 		inflater;
	TextView 			tvNumber;
	Runnable 			doAction;
	ImageView			ivIcon;
	View				actionView;
	
	public AlertActionProvider(Context context) {
	    super(context);
	    
	    this.context  = context;
	    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	//inflate the view
	@Override
	public View onCreateActionView() {
	    // Inflated without a parent, so layout params from the XML root are not applied; each call
	    // replaces actionView and the cached child views.
	    actionView = inflater.inflate(R.layout.action_alert, null);
	    cmApp cmApp = (cmApp) context.getApplicationContext();
	    
	    tvNumber = (TextView)actionView.findViewById(R.id.tvNumber);
	    ivIcon   = (ImageView)actionView.findViewById(R.id.ivIcon);
	    
	    //if there are alerts, show the number, else, just show the image
	    if(cmApp.alertCount > 0){
		    // The count is converted to text here; passing an int to setText would be read as a
		    // string resource id.
		    tvNumber.setText(""+cmApp.alertCount);
		    tvNumber.setVisibility(View.VISIBLE);
		    ivIcon.setVisibility(View.GONE);
	    }
	    else{
	    	tvNumber.setVisibility(View.GONE);
		    ivIcon.setVisibility(View.VISIBLE);
	    }
	    
	    //set the on click listener
	    if(action != null)
	    	actionView.setOnClickListener(action);
	
	    return actionView;
	}
	
	//set the action which follows the click
	public void setOnClickAction(View.OnClickListener listener){
		
		action = listener;
		
		// tvNumber is only set once the view has been inflated, so a listener set before that is
		// applied in onCreateActionView instead.
		if(tvNumber != null)
			actionView.setOnClickListener(listener);
	}
}
