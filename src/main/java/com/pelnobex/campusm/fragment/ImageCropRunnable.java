/*
 * Loads the overlay image from the fragment's overlayUrl and caches it on the fragment. It then
 * scales the image to the given bounds and places the overlay view exactly over them. The load
 * runs directly in run, while all view changes are posted to the UI thread.
 */
package com.pelnobex.campusm.fragment;

import android.graphics.Bitmap;
import android.graphics.Rect;

class ImageCropRunnable implements Runnable
{
    final ImageCropFragment fragment;
    final Rect bounds;

    ImageCropRunnable(ImageCropFragment fragment, Rect bound)
    {
        this.fragment = fragment;
        this.bounds = bound;
    }

    @Override
    public void run()
    {
        // The second argument, 320, is passed to LoadImage as given. A null result leaves the
        // overlay unchanged, because the view is updated only when an image loads.
        fragment.cachedBitmap = fragment.imageLoader.LoadImage(fragment.overlayUrl, 320);

        if (fragment.cachedBitmap != null)
        {
            try
            {
                // getActivity returns null once the fragment is detached; the surrounding catch
                // swallows the resulting exception and the overlay is not placed.
                fragment.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        //scale the bitmap to the given bounds
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(fragment.cachedBitmap, bounds.width(), bounds.height(), true);

                        // Position and layout size both follow bounds, e.g. left 10, top 20,
                        // 100×50 puts a 100×50 bitmap at (10, 20).
                        fragment.overlayImageView.setImageBitmap(scaledBitmap);
                        fragment.overlayImageView.setX(bounds.left);
                        fragment.overlayImageView.setY(bounds.top);
                        fragment.overlayImageView.getLayoutParams().width = bounds.width();
                        fragment.overlayImageView.getLayoutParams().height = bounds.height();
                        // requestLayout applies the new width and height, and invalidating the
                        // root redraws it.
                        fragment.overlayImageView.requestLayout();
                        fragment.rootView.invalidate();
                    }
                });
            }
            catch (Exception e){ }
        }
    }
}
