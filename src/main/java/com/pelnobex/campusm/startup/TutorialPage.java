/*
 * Activity that pages through the tutorial HTML configured for the current profile, one Tutorial
 * fragment per record. The action bar's Next and Previous labels move the ViewPager, and Next
 * turns into Done on the last page. Leaving, whether by Next on the last page or by Back, either
 * just closes the screen when it was opened from settings, or opens the startup flows if any match
 * the profile, or tells the app the tutorial is finished.
 */
package com.pelnobex.campusm.startup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.fragment.Tutorial;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.activity.StartupFlowContainer;
import com.pelnobex.councilm.object.StartupFlow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class TutorialPage extends AppCompatActivity{
	private TextView nextButton;
	private TextView prevButton;
	
	private TutorialPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	/**
	 * Read from the "fromSettings" intent extra; when true, leaving only closes the screen.
	 */
	private boolean fromSettings = false;
	
	// whether a startup flow is configured for the given profile
	private boolean hasStartupFlow(String profileId)
	{
		cmApp app = (cmApp)getApplication();
		boolean has = false;
		ArrayList<StartupFlow> flows = app.dh.getStartupFlows(profileId);
		if(flows.size() > 0)
		{
			// A flow counts only if its own profile id equals profileId, so flows with a null id
			// or another id are ignored.
			for(StartupFlow flow : flows)
				if(flow.getProfileId() != null && flow.getProfileId().equals(profileId))
				{
					has = true;
					break;
				}
		}
		return has;
	}
	
	/**
	 * isFinish true closes the activity and does nothing else; false also continues the first-run
	 * path to the startup flows or to app.finishedTutorial().
	 */
	public void finishTutorial(boolean isFinish) {
		finish();
		if(!isFinish)
		{
			cmApp app = (cmApp)getApplication();
			
			if(hasStartupFlow(app.profileId))
			{
				startStartupFlows();
				finish();
			}
			else
				app.finishedTutorial();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default handling, so leaving via Back follows the same path as finishing
		// with the Next button.
		finishTutorial(fromSettings);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tutorial);

		Bundle intentBundle = getIntent().getExtras();
		if (intentBundle != null){
			fromSettings = getIntent().getExtras().getBoolean("fromSettings", false); 
		}
		
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.actionbar_custom_tutorial);
		nextButton = ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvNext));
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pagerAdapter != null){
					// Next advances one page until the last index (getCount() - 1); on the last
					// page it ends the tutorial instead.
					if (viewPager.getCurrentItem() < pagerAdapter.getCount() - 1){
						viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
					}
					else{
						finishTutorial(fromSettings);
					}
				}
			}
		});
		nextButton.setText(DataHelper.getDatabaseString(this, R.string.lp_Next));
		
		prevButton = ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvPrev));
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pagerAdapter != null){
					// Previous stops at page 0.
					if (viewPager.getCurrentItem() > 0){
						viewPager.setCurrentItem(viewPager.getCurrentItem()-1, true);
					}
				}
			}
		});
		prevButton.setText(DataHelper.getDatabaseString(this, R.string.lp_Previous));
		
		
				
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		
	    cmApp app = (cmApp)getApplication();
	    String profileId = app.profileId;
	    // The tutorial root code is looked up per profile and selects which HTML records are
	    // loaded.
	    String pgTutorialRootCode = app.getPGTutorialRootCodeByProfileID(profileId);
	 
	    ArrayList<HashMap<String, Object>> items = app.dh.getTutorialHTMLMappings(pgTutorialRootCode);
	    // no tutorial for this profile: go on to the startup flows or finish
	    if (items == null){

			if(hasStartupFlow(app.profileId))
			{
				startStartupFlows();
			}
			else
				app.finishedTutorial();
			// Each branch of the no-tutorial case closes this activity, so nothing of it stays on
			// screen.
			finish();
			return;
	    }
	    LinkedList<Tutorial> tutorials = new LinkedList<Tutorial>();
	    for (int i=0; i<items.size(); i++){
	    	 HashMap<String, Object> record = (HashMap<String, Object>) items.get(i);
	    	 
	    	 Tutorial newTutorial = new Tutorial();
	    	 Bundle args = new Bundle();
	    	 // "htmlcontent" must be a String and "isemptyhtml" a Long, otherwise the casts throw;
	    	 // the pair travels to the fragment as a Serializable argument.
	    	 args.putSerializable("data", new TutorialData( (String) record.get("htmlcontent"), (Long) record.get("isemptyhtml") ));
	    	 newTutorial.setArguments(args);
	    	 
	    	 tutorials.add(newTutorial);
	    }
	    
	    // With one page, page 0 is also the last, so the button label is set to Done here from the
	    // start.
	    if (tutorials.size() == 1){
	    	nextButton.setText(DataHelper.getDatabaseString(this, R.string.lp_done));
	    }
	    
	    app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Intro to App");

	    pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(), tutorials);

		viewPager.setAdapter(pagerAdapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				// Previous is hidden on the first page and shown on any later page.
				if (position == 0){
					prevButton.setVisibility(View.GONE);
				}
				else{
					prevButton.setVisibility(View.VISIBLE);
				}
				
				// For 3 pages, position 2 equals getCount() - 1 and gets Done; positions 0 and 1
				// get Next.
				if (position == pagerAdapter.getCount()-1){
					nextButton.setText(DataHelper.getDatabaseString(getBaseContext(), R.string.lp_done));
				}
				else{
					nextButton.setText(DataHelper.getDatabaseString(getBaseContext(), R.string.lp_Next));
				}
			}

		});
	}
	
	public void startStartupFlows()
	{
		// Opens the startup flow container without any extras.
		Intent intent = new Intent(this,StartupFlowContainer.class);
		startActivity(intent);
	}
	
	/**
	 * Serializable holder for one tutorial page's HTML and its empty-HTML flag, passed to a
	 * fragment under the "data" key.
	 */
	public static class TutorialData implements Serializable{
		private static final long serialVersionUID = 3954938358994928984L;
		private String htmlContent;
		private Long emptyHtml;

		public TutorialData(String htmlContent, Long emptyHtml){
			this.htmlContent = htmlContent;
			this.emptyHtml = emptyHtml;
		}
		
		public Long getEmptyHtml() {
			return emptyHtml;
		}
		
		public String getHtmlContent() {
			return htmlContent;
		}
		
		public void setEmptyHtml(Long emptyHtml) {
			this.emptyHtml = emptyHtml;
		}
		
		public void setHtmlContent(String htmlContent) {
			this.htmlContent = htmlContent;
		}
	}
	
	/**
	 * Serves the fragments that were already built, in list order; the pager reads the page count
	 * from this list's size.
	 */
	private class TutorialPagerAdapter extends FragmentPagerAdapter {
		LinkedList<Tutorial> tutorials = new LinkedList<Tutorial>();

		public TutorialPagerAdapter(FragmentManager fm, LinkedList<Tutorial> tutorials) {
			super(fm);
			this.tutorials = tutorials;
		}

		@Override
		public int getCount() {
			return tutorials.size();
		}

		@Override
		public Fragment getItem(int position) {
			return tutorials.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the item id, so each page is identified by its index.
			return position;
		}
	}
}
