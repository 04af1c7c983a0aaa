/*
 * Abstract Parcelable callback that reports a picked Address or a cancelled pickup, each tagged
 * with a field id.
 */
package com.pelnobex.campusm.GUIElement;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pick up location from a location window
 */
public abstract class ILocationPickupListener implements Parcelable
{
  public abstract void onCancelLocationPickup(String fieldId);

  public abstract void onPickupLocation(Address address, String fieldId);

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest,int flag)
  {
    // Writes only an empty string array, so no subclass state goes into the parcel.
    dest.writeStringArray(new String[]{});
  }

}
