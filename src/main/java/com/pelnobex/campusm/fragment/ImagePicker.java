/*
 * Shows a dialog with two choices, taking a new picture or using an existing one, and forwards
 * each tap to an optional callback the caller registers. It also holds the argument key names
 * shared with other screens, such as the crop fragment. The dialog neither takes nor loads images
 * itself, and a tap with no listener set does nothing.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;

public class ImagePicker extends DialogFragment {

    Button takePictureButton;
    Button useExistingButton;

    OnImagePickerTakePictureListener takePictureListener;
    OnImagePickerUseExistingListener useExistingListener;

    /**
     * These keys are shared through static imports; the crop fragment reads the width, height,
     * format, quality, sizing and overlay keys.
     */
    public static final String TAG_EXTRA_CAMERA = "_camera";
    public static final String TAG_EXTRA_SAVE = "_save";
    public static final String TAG_EXTRA_WIDTH = "_width";
    public static final String TAG_EXTRA_HEIGHT = "_height";
    public static final String TAG_EXTRA_FORMAT = "_format";
    public static final String TAG_EXTRA_QUALITY = "_quality";
    public static final String TAG_EXTRA_SIZING = "_sizing";
    public static final String TAG_EXTRA_CB = "_cb";
    public static final String TAG_EXTRA_OVERLAY = "_overlay";
	public static final String TAG_EXTRA_THUMBWIDTH = "_thumb_width";
	public static final String TAG_EXTRA_THUMBHEIGHT = "_thumb_height";
	public static final String TAG_EXTRA_THUMBFORMAT = "_thumb_format";
	public static final String TAG_EXTRA_THUMBQUALITY = "_thumb_quality";
	public static final String TAG_EXTRA_THUMBSIZING = "_thumb_sizing";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The view is inflated against the container without being attached, since the
		// DialogFragment adds it itself.
		View rootView = inflater.inflate(R.layout.fragment_imagepicker, container, false);
		takePictureButton = (Button) rootView.findViewById(R.id.btnTakePicture);

		useExistingButton = (Button) rootView.findViewById(R.id.btnUseExisting);


		getDialog().setTitle("Select an Image");

		takePictureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is looked up at click time, so it can be set any time before the
				// user taps.
				if(takePictureListener!=null){
					takePictureListener.onOnImagePickerReturn();
				}

			}
		});

		useExistingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(useExistingListener!=null){
					useExistingListener.onOnImagePickerReturn();
				}

			}
		});



		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	public void setTakePictureListener(OnImagePickerTakePictureListener listener){
		takePictureListener=listener;
	}

	public void setUseExistingListener(OnImagePickerUseExistingListener listener){
		useExistingListener=listener;
	}

	/**
	 * The callback carries no data; the caller tells the two choices apart by which listener
	 * object was called.
	 */
	public abstract static class OnImagePickerTakePictureListener{
		public abstract void onOnImagePickerReturn();
	}

	public abstract static class OnImagePickerUseExistingListener{
		public abstract void onOnImagePickerReturn();
	}


}
