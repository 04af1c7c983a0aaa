/*
 * Collects photo URIs for a report. Add Photo opens a CameraImageDialog whose buttons are wired to
 * PhotoClickListener and FilePickClickListener. Picked or captured images come back through an
 * OnActivityResultListener registered on the host FragmentHolder. Each new URI is appended to
 * photos, the grid is refreshed, and checkExifLocation looks for GPS tags, offering any found
 * location through PostcodeSelectListener. Tapping a grid cell removes that photo, and OK passes
 * the list to OnPhotosSelectedListener. The host activity must be a FragmentHolder, since
 * onCreateView and onDestroy cast to it.
 */
package com.pelnobex.councilm.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.councilm.object.UriHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoInputDialog extends DialogFragment
{
  private Button                                  cancelButton, okButton, addPhotoButton;
  private GridView                                photoGrid;
  private View                                    rootView;
  private PhotoAdapter      	                     photoAdapter;
  private LayoutInflater                          inflater;
  private ContentResolver   	                     contentResolver;

  /**
   * Shared by the adapter and the result listener. setPhotos swaps in the caller's list, so later
   * adds and removals change that list in place.
   */
  private ArrayList<Uri>    	                     photos = new ArrayList<Uri>();
  private OnPhotosSelectedListener                photosListener;

  public static final int NO_REQUEST_CODE = 0;

  /**
   * Set by launchCamera to the file the camera should write into. The result listener adds it
   * alongside any URI returned in the intent.
   */
  private Uri cameraUri = null;
  private FragmentHolder.OnActivityResultListener activityResultListener;
  PostcodeDialog.OnPostcodeSelectedListener postcodeListener;
  /**
   * Stored on the parent so helpers that receive this dialog can reach the picker instance.
   */
  CameraImageDialog cameraDialog;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    rootView              = inflater.inflate(R.layout.dialog_photo_input, null);
    this.inflater         = inflater;

    contentResolver = getActivity().getContentResolver();

    TextView tvTitle    = (TextView)rootView.findViewById(R.id.tvTitle);
    TextView tvSubtitle = (TextView)rootView.findViewById(R.id.tvSubtitle);
    okButton            = (Button)rootView.findViewById(R.id.btnOK);
    cancelButton        = (Button)rootView.findViewById(R.id.btnCancel);
    addPhotoButton      = (Button)rootView.findViewById(R.id.btnAddPhoto);
    photoGrid           = (GridView)rootView.findViewById(R.id.gvGrid);

    photoAdapter          = new PhotoAdapter();
    photoGrid.setAdapter(photoAdapter);

    photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?>     adapterView, View view, final int i, long l)
      {
        // The tapped position equals the list index, because the adapter maps positions straight
        // onto photos. With three photos, tapping the second removes index 1, and the old third
        // moves to index 1.
        photos.remove(i);
        photoAdapter.notifyDataSetChanged();
      }
    });

    addPhotoButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        showImageSourceDialog(PhotoInputDialog.this);
      }
    });

    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        dismiss();
      }
    });

    okButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View                    view)
      {
        // Without a listener, OK does nothing and the dialog stays open.
        if(photosListener != null)
        {
          photosListener.onPhotosSelected(photos);
          dismiss();
        }
      }
    });

    activityResultListener = new FragmentHolder.OnActivityResultListener()
    {
      @Override
      public void onActiviyResult(int requestCode, int resultCode, Intent data)
      {
        // Request codes as forwarded by the holding activity
        if(requestCode == 65537)
        {
          // In this branch, a returned data URI and the pending cameraUri are each added when
          // present. If both are set, the list grows by two and both are checked for location. A
          // null intent is allowed here.
          if(resultCode == Activity.RESULT_OK)
          {
            Uri uri = data != null ? data.getData() : null;

            if(uri != null)
            {
              Dbg.d("PHOTO", "In: "+uri.toString());
              photos.add(uri);
              checkExifLocation(PhotoInputDialog.this, uri);
            }

            if(cameraUri != null)
            {
              Dbg.d("PHOTO", "In 2: "+cameraUri.toString());
              photos.add(cameraUri);
              checkExifLocation(PhotoInputDialog.this, cameraUri);
            }

            photoAdapter.notifyDataSetChanged();
          }
        }
        else if(requestCode == 65536)
        {
          // Here the single URI from the returned intent is appended, the grid is refreshed, and
          // the image is checked for an EXIF location.
          if(resultCode == Activity.RESULT_OK)
          {
            Uri uri = data.getData();
            Dbg.d("PHOTO", "In: " + uri.toString());

            photos.add(uri);
            photoAdapter.notifyDataSetChanged();
            checkExifLocation(PhotoInputDialog.this, uri);
          }
        }
      }
    };

    // We add the activity result so we know when we return here
    ((FragmentHolder)getActivity()).addOnActivityResultListener(activityResultListener);

    return rootView;
  }

  /**
   * Pairs with the registration in onCreateView so the host stops forwarding results to this
   * dialog once it is destroyed.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // Remove the call back, since we previously added it
    ((FragmentHolder)getActivity()).removeOnActivityResultListener(activityResultListener);
  }

  public void setPhotoListener(OnPhotosSelectedListener listener)
  {
    photosListener = listener;
  }

  public void setPhotos(ArrayList<Uri> photos)
  {
    // The adapter reads the field on every call, but nothing here notifies it, so setting this
    // before the view is built shows the new list straight away.
    this.photos = photos;
  }

  public void setPostcodeListener(PostcodeDialog.OnPostcodeSelectedListener postcodeListener)
  {
    this.postcodeListener = postcodeListener;
  }

  /**
   * The permission listeners receive the parent so they can call back into it later. The picker is
   * shown through the child fragment manager, so it is nested under this dialog.
   */
  static void showImageSourceDialog(PhotoInputDialog                      parent)
  {
    PermissionRequestListener                           cameraPermissionListener = new PermissionRequestListener(parent);
    PhotoPermissionListener                             galleryPermissionListener= new PhotoPermissionListener(parent);
    parent.cameraDialog = new CameraImageDialog();
    parent.cameraDialog.setOnCameraSelected(new PhotoClickListener(parent, cameraPermissionListener));
    parent.cameraDialog.setOnImageSelected(new FilePickClickListener(parent, galleryPermissionListener));

    parent.cameraDialog.show(parent.getChildFragmentManager(), "_CAMERAIMAGESELECTOR");
  }

  static void checkExifLocation(PhotoInputDialog                      parent, Uri uri)
  {
    // If UriHelper gives no path, the code falls back to removing "file:" from the URI string,
    // which fits the file URIs built in launchCamera. For example, "file:/sdcard/Pictures/a.jpg"
    // becomes "/sdcard/Pictures/a.jpg". A URI that does not map to an existing file skips the
    // check silently.
    String path = UriHelper.getRealPathFromURI(parent.getActivity(), uri);
    File file;
    if(path != null)
      file = new File(path);
    else
      file  = new File(uri.toString().replace("file:",""));

    if(file.exists())
    {
      try
      {
        ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
        // getLatLong writes latitude to out[0] and longitude to out[1]. It returns false when the
        // tags are missing, and then no prompt is shown.
        float[] out = new float[2];

        if (exifInterface.getLatLong(out))
        {
          new AlertDialog.Builder(parent.getActivity())
            .setMessage("This image contains location information. Would you like to use this as the location of this report?")
            .setTitle("Location")
            .setPositiveButton(parent.getString(android.R.string.yes), new PostcodeSelectListener(parent, out))
            .setNegativeButton(parent.getString(android.R.string.cancel), new CancelClickListener(parent))
            .create()
            .show();
        }
      }
      catch (IOException e)
      {
        // An unreadable file is only logged, and the photo stays in the list.
        e.printStackTrace();
      }
    }
  }

  public static abstract class OnPhotosSelectedListener
  {
    public abstract void onPhotosSelected(ArrayList<Uri>             photos);
  }

  /**
   * Reads the outer photos list live, so calling notifyDataSetChanged after any change is enough
   * to redraw the grid.
   */
  private class PhotoAdapter extends BaseAdapter
  {
    @Override
    public int getCount()
    {
      return photos.size();
    }

    @Override
    public Object getItem(int i)
    {
      return photos.get(i);
    }

    @Override
    public long getItemId(int i)
    {
      return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup)
    {
      ViewHolder viewHolder;

      if(convertView == null)
      {
        viewHolder          = new ViewHolder();
        convertView         = inflater.inflate(R.layout.griditem_photo, null);
        viewHolder.imageView    = (ImageView)convertView.findViewById(R.id.ivImage);
        convertView.setTag(viewHolder);
      }
      else
        viewHolder  = (ViewHolder)convertView.getTag();

      // Cleared first, so a recycled cell does not keep showing its previous photo while the new
      // decode runs.
      viewHolder.imageView.setImageDrawable(null);

      final Uri		uri	       = photos.get(i);

      final ImageView				 finalImageView	      = viewHolder.imageView;

      // Decodes the full image on a background thread and sets it on the captured ImageView in
      // onPostExecute. A missing file leaves bitmap null, so the cell stays blank.
      new AsyncTask<Void, Void, Void>()
      {
        Bitmap	bitmap	    = null;

        @Override
        protected Void doInBackground(Void... voids)
        {
          try
          {
            bitmap      = BitmapFactory.decodeStream(contentResolver.openInputStream(uri));			// Create an InputStream from the URI
          }
          catch(FileNotFoundException efnfe)
          {
            efnfe.printStackTrace();
          }

          return null;
        }

        @Override
        protected void onPostExecute(Void		a_void)
        {
          super.onPostExecute(a_void);
          finalImageView.setImageBitmap(bitmap);
        }
      }.execute();

      return convertView;
    }

    private class ViewHolder
    {
      public ImageView		         imageView;    // The ImageView that will display the preview image
    }
  }

  static void launchCamera(PhotoInputDialog  parent)
  {
    // The name joins the app name and the current milliseconds; createTempFile adds its own unique
    // part before ".jpg".
    String imageFileName    = ((cmApp)parent.getActivity().getApplication()).appName + "_" + System.currentTimeMillis();
    File imageFile          = null;

    try
    {
      imageFile = File.createTempFile(imageFileName, ".jpg",  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    // If the file could not be created, the camera is not launched and cameraUri keeps its earlier
    // value.
    if(imageFile != null)
    {
      parent.cameraUri         = Uri.parse("file:" + imageFile.getAbsolutePath());			// Get the URI from the file
      Intent launchIntent      = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      launchIntent.putExtra(MediaStore.EXTRA_OUTPUT, parent.cameraUri);							// Tell the camera where to put it
      // Started from the fragment rather than the activity, with request code 1, after cameraUri
      // is set so the result handler can find the output file.
      parent.startActivityForResult(launchIntent, 1);			// Launch camera and await the result
    }
  }
}
