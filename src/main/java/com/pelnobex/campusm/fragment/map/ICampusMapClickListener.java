/*
 * Single-method callback that hands a graphics Matrix to adjustPan.
 */
package com.pelnobex.campusm.fragment.map;

import android.graphics.Matrix;

public interface ICampusMapClickListener {
    void adjustPan(Matrix matrix);
}
