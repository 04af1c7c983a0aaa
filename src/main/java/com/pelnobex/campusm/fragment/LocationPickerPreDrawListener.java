/*
 * One-shot pre-draw listener: when the map view is measured and about to draw, it lays out the
 * crosses for that size so they match the map's dimensions.
 */
package com.pelnobex.campusm.fragment;

import android.view.ViewTreeObserver;

class LocationPickerPreDrawListener implements ViewTreeObserver.OnPreDrawListener
{
    final LocationPicker picker;

    LocationPickerPreDrawListener(LocationPicker picker)
    {
        this.picker = picker;
    }

    @Override
    public boolean onPreDraw()
    {
        // It removes itself first so later frames do not lay the crosses out again, and returning
        // true lets this draw go ahead.
        picker.mapFragment.getView().getViewTreeObserver().removeOnPreDrawListener(this);
        int height = picker.mapFragment.getView().getMeasuredHeight();
        int width = picker.mapFragment.getView().getMeasuredWidth();
        LocationPicker.layoutCrosses(picker, height, width);
        return true;
    }
}
