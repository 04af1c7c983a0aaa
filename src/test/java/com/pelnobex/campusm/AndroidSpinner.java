/*
 * A Robolectric shadow for AbsSpinner, used by the tests that load it, that sends setSelection
 * straight to the framework's own method body. The reflector's Direct interface reaches the real
 * AbsSpinner code past every shadow, so a selection change follows the framework's path.
 */
package com.pelnobex.campusm;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.ForType;

/**
 * As on a phone, setSelection does not call the selection listener at once (Robolectric's spinner
 * does, so the form's listener, which sets the selection of all six subject spinners, recursed).
 */
@Implements(AbsSpinner.class)
public class AndroidSpinner extends ShadowAbsSpinner {
	/**
	 * The spinner this shadow belongs to, injected by Robolectric.
	 */
	@RealObject AbsSpinner real;

	@Implementation
	@Override
	protected void setSelection(int position) {
		reflector(Direct.class, real).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface Direct {
		@org.robolectric.util.reflector.Direct
		void setSelection(int position);
	}
}
