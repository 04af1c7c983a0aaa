package com.pelnobex.campusm.fragment.common;

import android.content.Context;
import android.view.View;

/**
 * Base ViewMvc
 */
@SuppressWarnings("unchecked")
public abstract class BaseViewMvc implements ViewMvc {

    private View rootView;
    // This will save us casting in subclasses, instead of `<T extends View> T findViewById(...)` we can just
    // call `findViewById(...)`
    protected <T extends View> T findViewById(int id) {
        // Unchecked cast to whatever type the caller assigns to; a wrong type fails with
        // ClassCastException at the call site. Throws NullPointerException if setRootView has not
        // been called yet.
        return (T) getRootView().findViewById(id);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    protected void setRootView(View rootView) {
        this.rootView = rootView;
    }

    // Simple QOL methods. Not required.
    protected Context getContext() {
        // Like findViewById, this needs the root view to have been set first.
        return getRootView().getContext();
    }

}
