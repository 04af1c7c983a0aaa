package com.pelnobex.campusm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;

//activity that is shown when an error occurs
public class CriticalError extends AppCompatActivity {
	
	public static final String EXTRA_TITLE = "errorTitle";
	public static final String EXTRA_ACTION = "errorAction";
	
	private TextView titleView,retryView;
	private Intent errorIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//set the content view and hide the action bar
		setContentView(R.layout.fragment_critical_error);
		// getSupportActionBar returns null when the theme has no action bar, which would throw
		// here.
		getSupportActionBar().hide();
		
		titleView = (TextView) findViewById(R.id.tvTitle);
		retryView = (TextView) findViewById(R.id.tvRetry);
		
		//if the intent has extra information, use it to set the title and the action for retry
		if(getIntent().getExtras() != null){
			titleView.setText(getIntent().getExtras().getString(EXTRA_TITLE));
			// Expects an Intent stored as a Parcelable under EXTRA_ACTION; any other type leaves
			// errorIntent null.
			errorIntent = getIntent().getExtras().getParcelable(EXTRA_ACTION);
		}
		
		//on click of the retry view, go to the error intent
		retryView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(errorIntent != null){
					startActivity(errorIntent);
				}
				
			}
		});
	}
}
