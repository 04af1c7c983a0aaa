/*
 * Looks up a street address for the picker's chosen coordinates and shows it in the picker's
 * bottom text. The lookup runs only with a network connection and asks the platform Geocoder for
 * one result at most. On a hit, the result becomes the picker's address, its lines are joined with
 * commas, and the text is posted to the picker's handler. With no result, an empty address is
 * built on the handler instead. Either way the address ends up with the chosen latitude and
 * longitude.
 */
package com.pelnobex.campusm.fragment;

import android.location.Address;
import android.location.Geocoder;

import com.pelnobex.campusm.util.NetworkHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ReverseGeocodeRunnable implements Runnable {

	final LocationPicker picker;

	ReverseGeocodeRunnable(LocationPicker picker) {
		this.picker = picker;
	}

	public void run() {
		List<Address> addresses = new ArrayList<Address>();
		// Without a network the list stays empty, which leads to the same empty-address path as a
		// failed lookup.
		if (NetworkHelper.isNetworkConnected(this.picker.getActivity())) {
			Geocoder geocoder = new Geocoder(this.picker.getActivity(), Locale.getDefault());
			try {
				addresses = geocoder.getFromLocation(this.picker.latLng.latitude,
						this.picker.latLng.longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A failed lookup leaves the list empty or null and is handled the same way as no network.
		if (addresses != null && addresses.size() > 0) {
			this.picker.address = addresses.get(0);
			// largest address line index in use, not the line count
			int maxLines = this.picker.address.getMaxAddressLineIndex();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= maxLines; i++) {
				if (maxLines > 0) {
					if (i != maxLines)
						sb.append(this.picker.address.getAddressLine(i) + ", ");
					else
						sb.append(this.picker.address.getAddressLine(i));
				} else
					sb.append(this.picker.address.getAddressLine(i));
			}
			// The coordinates are overwritten with the picked point, so the stored address matches
			// the pin rather than the position the geocoder returned.
			this.picker.address.setLatitude(this.picker.latLng.latitude);
			this.picker.address.setLongitude(this.picker.latLng.longitude);
			final String addressText = sb.toString();
			// The text view is changed only inside the posted runnable, on the handler's thread.
			this.picker.handler
					.post(new Runnable() {

						public void run() {
							picker.bottomText.setText(addressText);
						}
					});
		} else {
			// The fallback address is built inside the posted runnable as well, so picker.address
			// is replaced in the same place the text is cleared.
			this.picker.handler.post(new Runnable() {

				public void run() {
					picker.address = new Address(Locale.getDefault());
					picker.address.setLatitude(picker.latLng.latitude);
					picker.address.setLongitude(picker.latLng.longitude);
					picker.bottomText.setText("");
				}
			});
		}
	}
}
