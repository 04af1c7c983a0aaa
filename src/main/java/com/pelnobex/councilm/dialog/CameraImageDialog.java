/*
 * Offers a choice between camera and gallery as two buttons, each running a click listener the
 * caller supplies. PhotoInputDialog shows it as its image-source picker.
 */
package com.pelnobex.councilm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;

public class CameraImageDialog extends DialogFragment
{
  private View            rootView;
  private View.OnClickListener cameraListener, imageListener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Listeners are attached only here, so setOnCameraSelected and setOnImageSelected must be
    // called before the dialog is shown. A null listener leaves that button doing nothing, and
    // neither button dismisses the dialog by itself.
    rootView              = inflater.inflate(R.layout.dialog_camera_gallery_picker, null);
    ((Button)rootView.findViewById(R.id.btnCamera)).setOnClickListener(cameraListener);
    ((Button)rootView.findViewById(R.id.btnGallery)).setOnClickListener(imageListener);
    return rootView;
  }

  public void setOnCameraSelected(View.OnClickListener                cameraListener)
  {
    this.cameraListener = cameraListener;
  }

  public void setOnImageSelected(View.OnClickListener                imageListener)
  {
    this.imageListener = imageListener;
  }
}
