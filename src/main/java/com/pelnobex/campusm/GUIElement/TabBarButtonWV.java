/*
 * Radio button whose button image is a state list built from two drawables, one for checked,
 * pressed or focused states and one for the rest. The first three setState overloads build both
 * from RadioStateDrawableWV: the highlighted, shade-1 one (or the one with shade2) serves the
 * checked states, the other the unchecked ones. The fourth overload uses two plain resources.
 */
package com.pelnobex.campusm.GUIElement;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.pelnobex.campusm.bigskyu.R;

public class TabBarButtonWV extends RadioButton {
	Context context;
	/**
	 * Copied into each drawable when setState runs, so it must be set before calling setState;
	 * later changes do not reach existing drawables.
	 */
	public int width;
	public TabBarButtonWV(Context context) {
		super(context);
		this.context = context;
	}

	public TabBarButtonWV(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setState(String label, int resid) {
		Drawable selectedDrawable = new RadioStateDrawableWV(context, resid, label, false, 0);
		Drawable unselectedDrawable = new RadioStateDrawableWV(context, resid, label, true, 1);
		((RadioStateDrawableWV)selectedDrawable).width = this.width;
		((RadioStateDrawableWV)unselectedDrawable).width = this.width;
		buildStateDrawable(unselectedDrawable, selectedDrawable);
	}

	public void setState(String label, String imageUrl) {
		Drawable selectedDrawable = new RadioStateDrawableWV(context, imageUrl, label, false, 0);
		Drawable unselectedDrawable = new RadioStateDrawableWV(context, imageUrl, label, true, 1);
		((RadioStateDrawableWV)selectedDrawable).width = this.width;
		((RadioStateDrawableWV)unselectedDrawable).width = this.width;
		buildStateDrawable(unselectedDrawable, selectedDrawable);
	}
	
	public void setState(String label, int resid, int shade1, int shade2) {
		Drawable selectedDrawable = new RadioStateDrawableWV(context, resid, label, false, shade1);
		Drawable unselectedDrawable = new RadioStateDrawableWV(context, resid, label, true, shade2);
		((RadioStateDrawableWV)selectedDrawable).width = this.width;
		((RadioStateDrawableWV)unselectedDrawable).width = this.width;
		buildStateDrawable(unselectedDrawable, selectedDrawable);
	}
	/**
	 * resid1 is shown for checked, pressed and checked-focused states, resid2 otherwise.
	 */
	public void setState(String label, int resid1, int resid2) {
		Resources r = getResources();
		Drawable unselectedDrawable = r.getDrawable(resid2);
		buildStateDrawable(r.getDrawable(resid1), unselectedDrawable);
	}
	/**
	 * StateListDrawable picks the first state set that matches in the order added, so the
	 * window-unfocused entries take precedence over the pressed and focused ones.
	 */
	private void buildStateDrawable(Drawable selectedDrawable, Drawable unselectedDrawable) {
		StateListDrawable states = new StateListDrawable();
		Drawable defaultDrawable = getResources().getDrawable(R.drawable.selector_generic);
		states.addState(new int[] {android.R.attr.state_checked, -android.R.attr.state_window_focused }, unselectedDrawable); // checked but window not focused
		states.addState(new int[] {-android.R.attr.state_checked, -android.R.attr.state_window_focused }, unselectedDrawable); // unchecked and window not focused

		states.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_pressed }, selectedDrawable);  // when pressed down
		states.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_pressed }, selectedDrawable);  // when pressed down
		states.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_focused }, selectedDrawable);  // when focused
		states.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_focused }, unselectedDrawable);  // when focused
		states.addState(new int[] {android.R.attr.state_checked}, selectedDrawable); // checked and window focused
		states.addState(new int[] {-android.R.attr.state_checked}, unselectedDrawable); // unchecked and window focused

		// The empty set matches any state and is listed last so it only applies when no entry
		// above matches.
		states.addState(new int[] { }, defaultDrawable);  // default
		setButtonDrawable(states);
	}
}
