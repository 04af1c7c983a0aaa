/*
 * Panel with two tab buttons over a ViewPager that pages between a Recents fragment and a
 * TouchPoints fragment. Setting the "showNFCQR" default to "N", or having no defaults at all,
 * limits the pager to one page and hides the tab row. The tab click listeners receive this
 * fragment and move its package-visible viewPager. The current page survives recreation through
 * the "CURRENT_PAGE" state key.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

import java.util.Properties;

public class UnderMenu extends Fragment {
	private cmApp app;
	ViewPager viewPager;
	private View rootView;
	Button profilesButton;
	Button touchPointsButton;
	private Fragment touchPointsFragment;
	private Fragment recentsFragment;
	/**
	 * Either 1 or 2; the adapter reports this value as its page count.
	 */
	private int pageCount = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_undermenu, null);

		app = (cmApp)getActivity().getApplication();
		Properties defaults = app.defaults;

		if (defaults != null) {
			if (defaults.getProperty("showNFCQR").equals("N")) {
				pageCount = 1;
				LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.llTabHolder);
				ll.setVisibility(View.GONE);
			}
		} else {
			pageCount = 1;
			LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.llTabHolder);
			ll.setVisibility(View.GONE);
		}

		// Both fragments must exist before the adapter is built, because its pages array copies
		// these fields when it is constructed.
		if (recentsFragment == null) {
			recentsFragment = new Recents();
		}

		if (touchPointsFragment == null) {
			touchPointsFragment = new TouchPoints();
		}

		//Initialise Tabs
		profilesButton = (Button) rootView.findViewById(R.id.btnProfiles);
		profilesButton.setOnClickListener(new ProfilesTabClickListener(this));

		touchPointsButton = (Button) rootView.findViewById(R.id.btnTouchPoints);
		touchPointsButton.setOnClickListener(new TouchPointsTabClickListener(this));

		//Initialise viewpager
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

		viewPager.setPageMargin(2);
		viewPager.setPageMarginDrawable(R.color.grey_light);

		UnderMenuPagerAdapter adapter = new UnderMenuPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new TabPageChangeListener(this));

		//Load up the saved view pager page, if exists.
		if (savedInstanceState != null && savedInstanceState.containsKey("CURRENT_PAGE")) {
			// Applied only when a page was saved; otherwise the pager starts on page 0.
			viewPager.setCurrentItem(savedInstanceState.getInt("CURRENT_PAGE"));
		}

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		//Save viewpager's currently displayed item.
		savedInstanceState.putInt("CURRENT_PAGE", viewPager.getCurrentItem());

		super.onSaveInstanceState(savedInstanceState);
	}

	private class UnderMenuPagerAdapter extends FragmentPagerAdapter {
		/**
		 * With pageCount 1, only index 0, the Recents fragment, is ever requested.
		 */
		Fragment[] pages = new Fragment[]{recentsFragment, touchPointsFragment};

		public UnderMenuPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Fragment getItem(int position) {
			return pages[position];
		}
	}

	/**
	 * Works only after onCreateView has created the Recents fragment.
	 */
	public void refreshRecents(){
		((Recents)recentsFragment).refreshItems();
	}
}
