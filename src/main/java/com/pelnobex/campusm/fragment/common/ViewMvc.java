/*
 * Contract for a view object that hands out the root Android view it wraps.
 */
package com.pelnobex.campusm.fragment.common;

import android.view.View;

/**
 * ViewMvc
 */
public interface ViewMvc {

    View getRootView();

}
