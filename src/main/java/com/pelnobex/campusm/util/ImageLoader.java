package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.fragment.map.CampusMapFragment;
import com.pelnobex.campusm.fragment.map.PositionDetailFragment;
import com.pelnobex.campusm.object.HttpClientGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Stack;

public class ImageLoader {
    
    /**
     * This map is static, so every ImageLoader shares it. The soft references let the VM reclaim
     * bitmaps under memory pressure, so every read must check get() for null.
     */
    private static HashMap<String, SoftReference<Bitmap>> memoryCache = new HashMap<>();
    
    private File cacheDir;
    
    private int placeholderResId = R.drawable.ic_icon;
    private String homeScreenPrefix = "HOMESCREEN";
    ImageQueue queue = new ImageQueue();
    
    private int requestedSize;
    ImageLoaderThread loaderThread = new ImageLoaderThread();
    
    public ImageLoader(Context context, int requestedSize) {
        
        // Make background thread low priority, to avoid affecting UI performance
        loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        
        this.requestedSize = requestedSize;
        
        // Find the dir to save cached images
        cacheDir = Utils.GetFileCacheDir(context, "cmImageCacheDir");
        if (!cacheDir.exists()) cacheDir.mkdirs();
    }
    
    public ImageLoader(Context context, int requestedSize, int placeholderResId) {
        
        // Make background thread low priority, to avoid affecting UI performance
        loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        this.placeholderResId = placeholderResId;
        this.requestedSize = requestedSize;
        
        // Find the dir to save cached images
        cacheDir = Utils.GetFileCacheDir(context, "cmImageCacheDir");
        if (!cacheDir.exists()) cacheDir.mkdirs();
    }
    
    public ImageLoader(Context context, int requestedSize, View placeholderView) {
        
        // Make background thread low priority, to avoid affecting UI performance
        loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        
        this.requestedSize = requestedSize;
        
        // Find the dir to save cached images
        cacheDir = Utils.GetFileCacheDir(context, "cmImageCacheDir");
        if (!cacheDir.exists()) cacheDir.mkdirs();
    }
    
    private Bitmap loadBitmap(String url) {
        // The cache file name is the URL's hashCode, so two URLs with equal hashes share one file
        // and overwrite each other.
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        
        // Is the bitmap in our cache?
        Bitmap bitmap = decodeFile(f);
        
        if (bitmap != null) {
            return bitmap;
        }
        
        // Nope, have to download it
        try {
            InputStream is = HttpClientGenerator.openConnectionCheckRedirects(HttpClientGenerator.getHttpURLConnectionWithoutAnyHeader(url, "GET"));
            try {
                // The file is written before decoding. If the copy fails partway, the partial file
                // stays and is decoded on later calls.
                OutputStream os = new FileOutputStream(f);
                try {
                    Utils.CopyStream(is, os);
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
            
            return decodeFile(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public void DisplayImage(String url, Activity activity, ImageView imageView) {
        DisplayImage(url, activity, imageView, null);
    }
    
    public void DisplayImage(String url, Activity activity, ImageView imageView, View placeholderView) {
        synchronized (memoryCache) {
            if (memoryCache.containsKey(url) && memoryCache.get(url).get() != null) {
                imageView.setImageBitmap(memoryCache.get(url).get());
            } else {
                queuePhoto(url, activity, imageView, placeholderView);
            }
        }
        
    }
    
    public Bitmap LoadImage(String url, int requestedSize) {
        // This overwrites requestedSize for this instance, so later background decodes use the new
        // size too.
        this.requestedSize = requestedSize;
        
        if (isImageOnCache(url)) {
            
            // On a memory hit this returns the cached bitmap.
            return memoryCache.get(url).get();
        } else {
            return loadBitmap(url);
        }
        
    }
    
    private Bitmap decodeFile(File f) {
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // This pass only fills outWidth and outHeight. No pixels are allocated, so the file is
            // read twice.
            FileInputStream boundsStream = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(boundsStream, null, o);
            } finally {
                boundsStream.close();
            }
            
            // Find the scale value: doubled for every halving that stays at or above the requested size
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                // Halving stops as soon as either side would drop below requestedSize. Example:
                // 1000x800 with requestedSize 200 halves to 500x400 and 250x200, giving scale 4.
                if (width_tmp / 2 < requestedSize || height_tmp / 2 < requestedSize) break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            
            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream decodeStream = new FileInputStream(f);
            try {
                return BitmapFactory.decodeStream(decodeStream, null, o2);
            } finally {
                decodeStream.close();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {}
        return null;
    }
    
    private void queuePhoto(String url, Activity activity, ImageView imageView, View placeholderView) {
        // This ImageView might have been used for other images, so we clear
        // the queue of old tasks before starting.
        queue.removeFromQueue(imageView);
        ImageRequest p = new ImageRequest(url, imageView);
        // Now add the new request to the queue
        synchronized (queue.requests) {
            // Requests go on a stack, so the newest request is served first (LIFO). Recently shown
            // views get priority.
            queue.requests.push(p);
            queue.requests.notifyAll();
        }
        
        // Start thread if it's not started yet
        if (loaderThread.getState() == Thread.State.NEW) loaderThread.start();
        
        if (placeholderView == null) {
            imageView.setImageResource(placeholderResId);
        } else {
            placeholderView.setVisibility(View.VISIBLE);
        }
    }
    
    public void clearCache() {
        synchronized (memoryCache) {
            memoryCache.clear();
        }
        File[] files = cacheDir.listFiles();
        // listFiles() returns null if the directory is missing or unreadable, and this loop does
        // not check for that.
        for (File f : files) f.delete();
    }
    
    public void deleteHomeScreenShot(String oId) {
        String filename = homeScreenPrefix + oId;
        File f = new File(cacheDir, filename);
        f.delete();
    }
    
    //queue Item
    private class ImageRequest {
        
        public String key;
        public ImageView view;
        
        public ImageRequest(String key, ImageView view) {
            this.key = key;
            this.view = view;
        }
        
    }
    
    class ImageQueue {
        
        private Stack<ImageRequest> requests = new Stack<>();
        
        // removes all instances of this ImageView
        public void removeFromQueue(ImageView imageView) {
            // Counting positionToRemove down with each removal keeps i from scanning past the
            // original size. Every matching request is dropped, not just the first.
            synchronized (requests) {
                int positionToRemove = requests.size();
            
                int i = 0;
                while (i < requests.size()) {
                    if (i < positionToRemove && requests.get(i) != null && requests.get(i).view == imageView) {
                        //remove the request if it has the correct image view
                        requests.remove(i);
                        positionToRemove--;
                        continue;
                    }
                    i++;
                }
            }
            
        }
        
    }
    
    class ImageLoaderThread extends Thread {
        
        public void run() {
            try {
                
                while (true) {
                    
                    //the queue will be empty on the first run, so must sit and wait till the queue has a photo request
                    if (queue.requests.size() == 0) synchronized (queue.requests) {
                        queue.requests.wait();
                    }
                    
                    //gets photo request from the queue
                    if (queue.requests.size() != 0) {  //the queue may still be empty after waking up
                        
                        ImageRequest photoToLoad = null;
                        synchronized (queue.requests) {
                            if (!queue.requests.isEmpty()) photoToLoad = queue.requests.pop();
                        }
                        if (photoToLoad == null) continue;
                        
                        Bitmap bmp = loadBitmap(photoToLoad.key);
                        // A null bitmap is cached too, wrapped in a soft reference. Readers treat
                        // that as a miss.
                        synchronized (memoryCache) {
                            memoryCache.put(photoToLoad.key, new SoftReference<>(bmp));
                        }
                        String tag = "";
                        String key = photoToLoad.key;
                
                        /*try to get the string value of the tag*/
                        if (photoToLoad.view.getTag() instanceof String) {
                            tag = (String) photoToLoad.view.getTag();
                        } else if (photoToLoad.view.getTag() instanceof HashMap) {
                            tag = (String) ((HashMap) photoToLoad.view.getTag()).get("imgurl");
                        }
                
                        // The bitmap is posted only if the view's tag, a String or the "imgurl"
                        // entry of a HashMap, still equals this URL. A recycled view then keeps
                        // its newer image. A null "imgurl" value makes equals throw here.
                        if (tag.equals(key)) {
                            BitmapUiUpdater bd = new BitmapUiUpdater(bmp, photoToLoad.view);
                            // This assumes the view's context is an Activity, since UI updates
                            // must run on its main thread.
                            Activity a = (Activity) photoToLoad.view.getContext();
                            a.runOnUiThread(bd);
                        }
                        
                    }
                    // The interrupt flag is checked only after a request is handled. An interrupt
                    // during wait() exits through InterruptedException instead.
                    if (Thread.interrupted()) { break; }
                }
            } catch (InterruptedException e) {}
        }
    }
    
    //Used to display bitmap in the UI thread
    class BitmapUiUpdater implements Runnable {
        
        Bitmap bitmap;
        ImageView imageView;
        
        public BitmapUiUpdater(Bitmap bitmap, ImageView imageView) {
            this.bitmap = bitmap;
            this.imageView = imageView;
        }
        
        @Override
        public void run() {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // A failed load falls back to the placeholder so the view never keeps a stale
                // image.
                imageView.setImageResource(placeholderResId);
            }
        }
        
    }
    
    public void downloadPinImage(String imageUrl, PositionDetailFragment pdf) {
        // loadBitmap returns null on download or decode failure; the default pin is then cached
        // under this URL, so the redraw below uses it instead of starting another download.
        Bitmap bitmap = loadBitmap(imageUrl);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(pdf.getResources(), R.drawable.mappindark);
        }
        
        if (bitmap != null) {
            float maxDim = pdf.getResources().getDimension(R.dimen.location_pin_size);
            if ((bitmap.getWidth() > maxDim) || (bitmap.getHeight() > maxDim)) {//check
                //that we are scaling down not up
                float scale = Math.min(maxDim / bitmap.getWidth(), maxDim / bitmap.getHeight());
                int newWidth = Math.round(bitmap.getWidth() * scale);
                int newHeight = Math.round(bitmap.getHeight() * scale);
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);//scale the bitmap
            }
            
            synchronized (memoryCache) {
                memoryCache.put(imageUrl, new SoftReference<>(bitmap));
            }
        }
        pdf.setupMapSection();
    }
    
    public void downloadPinImageFromCampusmMapFragment(String imageUrl, CampusMapFragment cmf) {
        Bitmap bitmap = loadBitmap(imageUrl);
        // On failure the default pin is cached under this URL; otherwise resetupMapOnMainThread
        // would find no cached pin and start this download again, without end.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(cmf.getResources(), R.drawable.mappindark);
        }
        
        if (bitmap != null) {
            float maxDim = cmf.getResources().getDimension(R.dimen.location_pin_size);
            if ((bitmap.getWidth() > maxDim) || (bitmap.getHeight() > maxDim)) {//check
                //that we are scaling down not up
                float scale = Math.min(maxDim / bitmap.getWidth(), maxDim / bitmap.getHeight());
                int newWidth = Math.round(bitmap.getWidth() * scale);
                int newHeight = Math.round(bitmap.getHeight() * scale);
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);//scale the bitmap
            }
            
            synchronized (memoryCache) {
                memoryCache.put(imageUrl, new SoftReference<>(bitmap));
            }
        }
        cmf.resetupMapOnMainThread();
    }
    
    public Bitmap getBitMapImage(String url) {
        
        synchronized (memoryCache) {
            if (memoryCache.containsKey(url) && memoryCache.get(url).get() != null) {
                return memoryCache.get(url).get();
            }
        }
        
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        
        // Is the bitmap in our cache?
        Bitmap cachedBitImage = decodeFile(f);
        if (cachedBitImage != null) {
            return cachedBitImage;
        }
        return null;
    }
    
    public void stopThread() {
        loaderThread.interrupt();
        
    }
    
    public void displayImageOnAR(String url, Runnable UiUpdater) {
    
        Bitmap bitmap = loadBitmap(url);
        synchronized (memoryCache) {
            memoryCache.put(url, new SoftReference<>(bitmap));
        }
        UiUpdater.run();
    
    }
    
    public Bitmap getHomeScreenShotFromCahce(String ombId) {
        String filename = homeScreenPrefix + ombId;
        File f = new File(cacheDir, filename);
        Bitmap cachedBitImage = decodeFile(f);
        if (cachedBitImage != null) {
            return cachedBitImage;
        }
        return null;

    }
    
    public void insertHomeScreenShotTOCahce(String ombId, Bitmap bitmap) {
        String filename = homeScreenPrefix + ombId;
        File f = new File(cacheDir, filename);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            // The PNG is written to the "HOMESCREEN"+id file. These names do not collide with the
            // hash-named URL files unless a hash matches.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored
            out.flush();
            out.close();
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
    
    public boolean isImageOnCache(String key) {
        
        synchronized (memoryCache) {
            if (memoryCache.containsKey(key) && memoryCache.get(key).get() != null) {
                return true;
            }
        }
        return false;
        
    }
}
