/*
 * Abstract callbacks for cropping: either cancelled, or finished with image bytes, screen size,
 * field name and extras.
 */
package com.pelnobex.campusm.GUIElement;

import android.os.Bundle;

import java.io.Serializable;

public abstract class IImagecropListener implements Serializable
{

  public abstract void cancelCropping();

  public abstract void finishCroppingWithImage(byte[] imageData,double screenWidth,double screenHeight,String fieldName,Bundle args);
  
}
