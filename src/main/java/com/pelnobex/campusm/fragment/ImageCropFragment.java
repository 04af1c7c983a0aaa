/*
 * Lets the user pan and zoom a picture under a fixed crop frame, then exports the framed area as
 * compressed bytes. onCreateView reads the crop size, format, quality, location, listener and
 * source bitmap from the arguments, resizes the bitmap and registers a global layout listener. The
 * first layout pass calls fitImageToCrop, which places the highlight frame from computeCropRect
 * and sets the zoom view's minimum scale so the picture covers that frame. On Done the root view
 * is drawn into a bitmap, cut to the same rectangle, scaled to the requested size, compressed and
 * handed to the listener. Both Done and Cancel then send a back key to the host activity, whose
 * action bar supplies the two buttons from onResume.
 */
package com.pelnobex.campusm.fragment;

import static com.pelnobex.campusm.fragment.ImagePicker.TAG_EXTRA_FORMAT;
import static com.pelnobex.campusm.fragment.ImagePicker.TAG_EXTRA_HEIGHT;
import static com.pelnobex.campusm.fragment.ImagePicker.TAG_EXTRA_OVERLAY;
import static com.pelnobex.campusm.fragment.ImagePicker.TAG_EXTRA_QUALITY;
import static com.pelnobex.campusm.fragment.ImagePicker.TAG_EXTRA_SIZING;
import static com.pelnobex.campusm.fragment.ImagePicker.TAG_EXTRA_WIDTH;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.GUIElement.CropMarker;
import com.pelnobex.campusm.GUIElement.IImagecropListener;
import com.pelnobex.campusm.GUIElement.PinchZoomImageView;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ImageCropFragment extends Fragment {

    public static final String ARG_PENDING_CROP_IMAGE = "pendImageUri";
    public static final String ARG_IMAGE_CROP_LISTENER = "cropperListener";
    public static final String ARG_IMAGE_PARAM_BUNDLE = "image_param_bundle";

    private PinchZoomImageView zoomImageView;
    private CropMarker cropMarker;

    /**
     * Derived in onCreateView as cropWidth / cropHeight, so a 600 by 300 request gives 2.
     */
    private float aspectRatio = 1f; // width / height
    /**
     * Requested output size in pixels: each side is at least 100 after parsing, or 500 by 500 when
     * parsing fails. The same values size the on-screen frame when they fit the root view.
     */
    private float cropWidth, cropHeight;
    /**
     * The global layout callback fires on every layout pass; this flag limits the work to the
     * first pass after onCreateView or onConfigurationChanged resets it.
     */
    private boolean layoutHandled = false;
    View rootView;
    private Bitmap sourceBitmap;
    private IImagecropListener cropListener;
    private double latitude;
    private double longitude;
    private String createDate;
    private String format, quality;
    private Bundle imageParamBundle;
    ImageView overlayImageView;
    String overlayUrl;

    ImageLoader imageLoader;
    Bitmap cachedBitmap;

    /**
     * Fitting has to wait for layout because the views report zero width and height until they
     * have been measured.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressLint("NewApi")
        @Override
        public void onGlobalLayout() {
            if (!layoutHandled) {

                fitImageToCrop();
                layoutHandled = true;
                // The overlay URL is read again here only after fitImageToCrop has already used
                // the value set in onCreateView; a failed decode leaves no URL.
                overlayUrl = getArguments().getString(TAG_EXTRA_OVERLAY);
                if (overlayUrl != null && !overlayUrl.isEmpty()){
                    imageLoader = new ImageLoader(getActivity(), 320);
                    // Only strings containing '%' are treated as percent-encoded, so "a%20b"
                    // becomes "a b".
                    if (overlayUrl.contains("%")){
                        try {
                            overlayUrl = URLDecoder.decode(overlayUrl, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            overlayUrl = null;
                        }
                    }
                }
            }

        }
    };

    /**
     * Cancel goes through the host's back-key handling, so leaving works as a back press would and
     * no bytes reach the listener.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            FragmentHolder sourceActivity = (FragmentHolder) getActivity();
            sourceActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    };

    private View.OnClickListener doneListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The output is taken from what the root view draws, so the half-transparent overlay
            // is hidden first to keep it out of the result.
            overlayImageView.setAlpha(0f);
            // The crop is cut from the rendered screen rather than from sourceBitmap, so it
            // reflects the current pan and zoom at screen resolution.
            Bitmap canvasBitmap = Bitmap.createBitmap(rootView.getWidth(),
                    rootView.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(canvasBitmap);
            rootView.getBackground().draw(canvas);
            rootView.draw(canvas);

            // This is the same rectangle that fitImageToCrop gave the crop marker, so the cut
            // matches the frame on screen as long as the view size is unchanged.
            Rect cropRect = computeCropRect();
            Bitmap rawCroppedBitmap = Bitmap.createBitmap(canvasBitmap,
                    cropRect.left, cropRect.top, cropRect.width(),
                    cropRect.height());

            // Bitmap.createBitmap may return its source when the region covers all of it, so only
            // a distinct bitmap is recycled.
            if (rawCroppedBitmap != canvasBitmap) {
                canvasBitmap.recycle();
            }

            if (cropListener != null) {
                // When computeCropRect had to shrink the frame to fit the screen, this scales back
                // up: a 1000 by 500 request on a 720-wide portrait screen is cut at 712 by 356 and
                // enlarged.
                Bitmap resizedCroppedBitmap = Bitmap.createScaledBitmap(
                        rawCroppedBitmap, (int) cropWidth, (int) cropHeight, true);

                if (rawCroppedBitmap != resizedCroppedBitmap) {
                    rawCroppedBitmap.recycle();
                }
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Without a quality string the JPEG quality is 100; a non-numeric string throws
                // NumberFormatException here.
                int outQuality = quality!=null? Integer.parseInt(quality):100;
                // Any format containing "png" is written as lossless PNG and ignores quality; all
                // other formats, and null, are written as JPEG.
                if (format != null && format.contains("png")) {
                    resizedCroppedBitmap.compress(Bitmap.CompressFormat.PNG,100, byteArrayOutputStream);
                }else {
                    resizedCroppedBitmap.compress(Bitmap.CompressFormat.JPEG, outQuality, byteArrayOutputStream);
                }

                cropListener.finishCroppingWithImage(
                        byteArrayOutputStream.toByteArray(), latitude, longitude, createDate, imageParamBundle);

                resizedCroppedBitmap.recycle();

            }
            // The host closes the cropper whether or not a listener received bytes.
            FragmentHolder sourceActivity = (FragmentHolder) getActivity();
            sourceActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);

        }
    };

    /**
     * Returns the crop frame in root-view coordinates. A requested size that fits the view is
     * centred at its exact pixel size; otherwise the frame is the largest aspectRatio rectangle
     * that fits inside the padding, centred. For example, on a 720 by 1280 root with a 1000 by 500
     * request (ratio 2), right becomes 712 and bottom 356, then top is (1280-356)/2=462 and left
     * is (720-712)/2=4, giving (4,462,716,818).
     */
    private Rect computeCropRect() {
        int padding = 4;
        Rect cropping = new Rect(padding, padding, padding, padding);

        // If either requested side does not fit, the frame is fitted by ratio. The branch is
        // chosen by the shape of the view, and then the other side is clamped.
        if (cropWidth >= rootView.getWidth()
                || cropHeight >= rootView.getHeight()) {
            if (rootView.getWidth() < rootView.getHeight()) {
                cropping.right = rootView.getWidth() - padding * 2;
                cropping.bottom = (int) (cropping.right / this.aspectRatio);

                if (cropping.bottom > rootView.getHeight()) {
                    cropping.bottom = rootView.getHeight() - padding * 2;
                    cropping.right = (int) (cropping.bottom * this.aspectRatio);
                }

                cropping.top = (rootView.getHeight() - cropping.bottom) / 2;
                cropping.left = (rootView.getWidth() - cropping.right) / 2;

                cropping.right += cropping.left;
                cropping.bottom += cropping.top;

            } else {
                cropping.bottom = rootView.getHeight() - padding * 2;
                cropping.right = (int) (cropping.bottom * this.aspectRatio);

                // In this branch the width clamp uses the full view width, with no padding
                // subtracted.
                if (cropping.right > rootView.getWidth()) {
                    cropping.right = rootView.getWidth();
                    cropping.bottom = (int) (cropping.right / this.aspectRatio);
                }

                cropping.left = (rootView.getWidth() - cropping.right) / 2;

                cropping.top = (rootView.getHeight() - cropping.bottom) / 2;

                cropping.right += cropping.left;
                cropping.bottom += cropping.top;
            }

        } else {

            // This branch centres on the zoom view's size, at exactly cropWidth by cropHeight.
            cropping.left = (int) ((zoomImageView.getWidth() - cropWidth)/2);
            cropping.top = (int) ((zoomImageView.getHeight() - cropHeight)/2);

            cropping.right = (int) cropWidth;
            cropping.bottom = (int) cropHeight;

            cropping.right += cropping.left;
            cropping.bottom += cropping.top;
        }

        // Absolute values keep every coordinate non-negative for Bitmap.createBitmap; a left of
        // -10 becomes 10.
        return new Rect(Math.abs(cropping.left),
                Math.abs(cropping.top),
                Math.abs(cropping.right),
                Math.abs(cropping.bottom));
    }

    /**
     * Resets the zoom, places the frame, starts loading the overlay, then finds a minimum zoom
     * that makes the picture cover the frame. A first estimate comes from the view-to-drawable
     * ratios; each factor is inverted when above 1, and the sides are swapped to match the
     * source's orientation. Then computeHorizontalScale and computeVerticalScale each fit the
     * picture to one frame dimension, and the larger resulting scale wins. The method needs
     * measured views, which is why it runs from the layout listener.
     */
    private void fitImageToCrop() {

        zoomImageView.resetMatrix();

        Rect currentCrop = computeCropRect();
        // The frame is set here before it is read back below and passed to the overlay thread.
        cropMarker.setHightLightRect(currentCrop);

        if (overlayUrl != null && !overlayUrl.isEmpty()){
            overlayImageView.setVisibility(View.VISIBLE);
            overlayImageView.setAlpha(0.5f);
            overlayImageView.bringToFront();
            // The overlay loads on its own thread and stays at half alpha on top of the picture
            // until Done hides it.
            new Thread(new ImageCropRunnable(this, currentCrop)).start();
        }

        Rect cropRect = cropMarker.getHightLightRect();

        // A 720-wide view over a 1440-wide drawable gives 0.5; a 1080-wide view over a 540-wide
        // drawable gives 2, which becomes 0.5 below.
        float scaleX = zoomImageView.getWidth() * 1.0f /zoomImageView.getDrawable().getIntrinsicWidth();
        float scaleY = zoomImageView.getHeight() * 1.0f /zoomImageView.getDrawable().getIntrinsicHeight();

        boolean isSourceLandscape = sourceBitmap.getWidth() > sourceBitmap.getHeight();

        scaleX = scaleX > 1 ? 1/scaleX:scaleX;
        scaleY = scaleY > 1 ? 1/scaleY:scaleY;

        float scale = Math.min(scaleX , scaleY);

        float scaledWidth = zoomImageView.getWidth() * scale;
        float scaledHeight = zoomImageView.getHeight() * scale;

        // keep the scaled orientation in line with the source bitmap
        if (isSourceLandscape != (scaledWidth>scaledHeight)) {
            float temp = scaledWidth;
            scaledWidth = scaledHeight;
            scaledHeight = temp;
        }

        float offsetToMinScale = 0f;

        // Taking the larger ratio of frame side to estimated image side makes both sides covered;
        // a 500 by 500 frame over a 360 by 640 estimate gives max(1.39, 0.78) = 1.39.
        offsetToMinScale = Math.max(cropMarker.getHightLightRect().width() * 1.0f/scaledWidth,
                cropMarker.getHightLightRect().height() * 1.0f/scaledHeight);

        // This is a provisional minimum that the branch below replaces.
        zoomImageView.setMinScale(offsetToMinScale);

        scaledWidth = zoomImageView.getWidth() * offsetToMinScale;
        scaledHeight = zoomImageView.getHeight() * offsetToMinScale;

        // Each compute call rewrites the zoom matrix and returns its scale. The winning call is
        // made again inside the branch, so its placement is the one the picture ends up in.
        if (computeHorizontalScale(scaledWidth, cropRect) > computeVerticalScale(scaledHeight, cropRect)){
            float offsetTo100 = computeHorizontalScale(scaledWidth, cropRect);
            zoomImageView.setMinScale(offsetTo100);
        } else {
            float offsetTo100 = computeVerticalScale(scaledHeight, cropRect);
            zoomImageView.setMinScale(offsetTo100);
        }

    }

    /**
     * Builds a target rectangle that keeps the frame's left and right and spans aScaledHeight,
     * centred vertically on the frame. For a frame from 462 to 818 (height 356) and a scaled
     * height of 500, the offset is 72, giving 390 to 890. The zoom view fits and centres on that
     * rectangle and its scale is returned. The matrix is reset first so the result does not depend
     * on an earlier call.
     */
    private float computeVerticalScale(float aScaledHeight, Rect cropRect) {

        zoomImageView.resetMatrix();
        int offsetY = (int) ((aScaledHeight-cropRect.height())/2f);

        int newLeft = cropRect.left, newRight = cropRect.right ;
        int newTop = cropRect.top - offsetY;
        int newBottom = cropRect.bottom + offsetY;

        Rect newRect = new Rect(newLeft, newTop, newRight, newBottom);

        zoomImageView.setImageRect(newRect);
        zoomImageView.setCropRect(cropRect);
        zoomImageView.adjustToViewCenter(new RectF(newRect));


        return zoomImageView.getScale();
    }

    /**
     * Horizontal counterpart: keeps the frame's top and bottom and widens the rectangle to
     * aScaledWidth around the frame's centre.
     */
    private float computeHorizontalScale(float aScaledWidth, Rect cropRect) {

        zoomImageView.resetMatrix();
        int offsetX = (int) ((aScaledWidth-cropRect.width())/2f);

        int newLeft = cropRect.left - offsetX, newRight = cropRect.right  + offsetX;
        int newTop = cropRect.top ;
        int newBottom = cropRect.bottom ;

        Rect newRect = new Rect(newLeft, newTop, newRight, newBottom);

        zoomImageView.setImageRect(newRect);
        zoomImageView.setCropRect(cropRect);
        zoomImageView.adjustToViewCenter(new RectF(newRect));

        return zoomImageView.getScale();
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getFormat() {
        return format;
    }

    public String getQuality() {
        return quality;
    }

    /**
     * Re-sets the bitmap and its size on the zoom view and refits at once; clearing layoutHandled
     * lets the next layout pass refit with the new dimensions.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        layoutHandled = false;
        zoomImageView.setImageBitmap(sourceBitmap);
        zoomImageView.srcImageWidth = sourceBitmap.getWidth();
        zoomImageView.srcImageHeight = sourceBitmap.getHeight();
        fitImageToCrop();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Dbg.d("ImageCropper", "Start Image crop fragment");

        layoutHandled = false;
        rootView = inflater.inflate(R.layout.fragment_image_crop, null);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                layoutListener);

        zoomImageView = (PinchZoomImageView) rootView
                .findViewById(R.id.touchImageView);

        cropMarker = (CropMarker) rootView.findViewById(R.id.cropMarker);

        // A missing or non-numeric width or height lands in the catch; values below 100 are
        // raised, so "40" becomes 100.
        try {
            cropWidth = Float.parseFloat(getArguments().getString(
                    TAG_EXTRA_WIDTH));
            cropHeight = Float
                    .parseFloat(getArguments().getString(TAG_EXTRA_HEIGHT));

            cropWidth = cropWidth<100?100:cropWidth;
            cropHeight = cropHeight<100?100:cropHeight;

        } catch (Exception e) {
            // if no valid crop height and width are specified, default to a square aspect ratio
            cropWidth = 500;
            cropHeight = 500;
        }
        // image parameters handed back to the crop listener
        imageParamBundle = getArguments().getBundle(ARG_IMAGE_PARAM_BUNDLE);
        // A missing coordinate reads as 0.0, the Bundle default.
        latitude = getArguments().getDouble("lat");
        longitude = getArguments().getDouble("lon");
        // The listener arrives as a Serializable in the arguments, and this assignment replaces
        // anything set through setImageCropListener before the view was created.
        cropListener = (IImagecropListener) getArguments().getSerializable(ARG_IMAGE_CROP_LISTENER);
        createDate = getArguments().getString("createDate");
        format =  getArguments().getString(TAG_EXTRA_FORMAT);
        quality = getArguments().getString(TAG_EXTRA_QUALITY);
        getArguments().getString(TAG_EXTRA_SIZING); // sizing value is read but not used here

        aspectRatio = cropWidth / cropHeight;

        sourceBitmap = (Bitmap) getArguments().getParcelable(
                ARG_PENDING_CROP_IMAGE);

        // halve oversized bitmaps until both sides are below 2048
        if (sourceBitmap.getWidth()>=2048 || sourceBitmap.getHeight() >= 2048) {
            float wr = sourceBitmap.getWidth();
            float hr = sourceBitmap.getHeight();
            float s = 1f;
            while ((wr >= 2048 || hr >= 2048) && wr >= 1 && hr >= 1) {
                wr /= 2f;
                hr /= 2f;
                s /= 2f;
            }
            sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)(sourceBitmap.getWidth() * s),
                    (int)(sourceBitmap.getHeight() * s), true);
        }
        // The bitmap is enlarged only when both sides are below the request; a 300 by 200 source
        // for 500 by 500 uses max(1.67, 2.5) = 2.5 and becomes 750 by 500.
        if (sourceBitmap.getWidth()<cropWidth && sourceBitmap.getHeight() < cropHeight) {
            float s = Math.max(cropWidth / sourceBitmap.getWidth(), cropHeight / sourceBitmap.getHeight());
            sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)(sourceBitmap.getWidth() * s),
                    (int)(sourceBitmap.getHeight() * s), true);
        }
        zoomImageView.setImageBitmap(sourceBitmap);
        // The zoom view's source size fields are set after every setImageBitmap, here and in
        // onConfigurationChanged.
        zoomImageView.srcImageWidth = sourceBitmap.getWidth();
        zoomImageView.srcImageHeight = sourceBitmap.getHeight();
        overlayImageView = (ImageView) rootView.findViewById(R.id.overlayImageView);
        // The overlay URL is read here so that fitImageToCrop sees it on the first layout pass.
        overlayUrl = getArguments().getString(TAG_EXTRA_OVERLAY);
        if (overlayUrl != null && !overlayUrl.isEmpty()){
            imageLoader = new ImageLoader(getActivity(), 320);
            if (overlayUrl.contains("%")){
                try {
                    overlayUrl = URLDecoder.decode(overlayUrl, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // keep the undecoded value
                }
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The resized working bitmap is recycled and the arguments cleared, which drops the bitmap
        // and listener they hold.
        sourceBitmap.recycle();
        getArguments().clear();

    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentHolder sourceActivity = (FragmentHolder) getActivity();
        // This pairs with onResume, which installs the Done and Discard bar; the host's normal bar
        // returns whenever the fragment pauses.
        sourceActivity.resetActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);

        FragmentHolder sourceActivity = (FragmentHolder) getActivity();

        sourceActivity.setDoneDiscardActionBar(doneListener, cancelListener);

    }

    @Override
    public void onStop() {
        super.onStop();
        // The layout listener is removed on stop; onCreateView adds it again when the view is
        // recreated.
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(
                layoutListener);
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * onCreateView overwrites this listener (and the format, quality and date) from the arguments,
     * so a setter only takes effect when called after view creation.
     */
    public void setImageCropListener(IImagecropListener cropListener) {
        this.cropListener = cropListener;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }
}
