/*
 * Runnable that reads the map fragment view's measured height and width and passes them to
 * LocationPicker.layoutCrosses. Both are zero if the view has not been measured yet.
 */
package com.pelnobex.campusm.fragment;

class LocationPickerMeasureRunnable implements Runnable
{
    final LocationPicker picker;

    LocationPickerMeasureRunnable(LocationPicker picker)
    {
        this.picker = picker;
    }

    @Override
    public void run()
    {
        int height = picker.mapFragment.getView().getMeasuredHeight();
        int width = picker.mapFragment.getView().getMeasuredWidth();
        LocationPicker.layoutCrosses(picker, height, width);
    }
}
