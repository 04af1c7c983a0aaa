/*
 * Reports the screen orientation and size class by reading integer resources, so the values come
 * from whichever resource qualifiers match the device.
 */
package com.pelnobex.campusm.object;

import android.content.Context;

import com.pelnobex.campusm.bigskyu.R;

public class ScreenInformation {
	private Context context;

	public static final int ORIENTATION_PORTRAIT = 0;
	public static final int ORIENTATION_LANDSCAPE = 1;

	public static final int SIZE_NORMAL = 0;
	public static final int SIZE_LARGE = 1;
	public static final int SIZE_XLARGE = 2;

	public ScreenInformation(Context context) {
		this.context = context;
	}

	public int getScreenOrientation() {
		// Expected to match one of the ORIENTATION_ constants; the resource value is returned
		// unchecked.
		return this.context.getResources().getInteger(R.integer.screen_orientation);
	}

	public int getScreenSize() {
		return this.context.getResources().getInteger(R.integer.screen_size);
	}
}
