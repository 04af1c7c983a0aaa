/*
 * Callback interface through which implementers receive a Location in onLocationChange.
 */
package com.pelnobex.campusm.util;

import android.location.Location;

public interface cmGPSListener
{
  public void onLocationChange(Location location);
}
