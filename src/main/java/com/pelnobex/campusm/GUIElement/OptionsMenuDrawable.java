/*
 * Drawable that shows an icon fetched from a URL as a light grey silhouette. The constructor takes
 * the bitmap from a static cache of soft references keyed by URL; on a miss it shows the launcher
 * icon's alpha mask and starts a thread that runs downloadBitmap. That method reads a disk copy
 * named by the URL's hash code, or downloads into that file, then decodes a reduced alpha-only
 * bitmap. It stores the bitmap in the cache and runs returnTask on the UI thread, which swaps the
 * bitmap in and invalidates. Callers must set width before drawing.
 */
package com.pelnobex.campusm.GUIElement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class OptionsMenuDrawable extends Drawable
{
    Context context;
    private Bitmap bitmap;
    private String url;
    private File cacheDir;
    private Runnable returnTask;
    private Runnable loadTask;
    public int width;
    /**
     * Shared by all instances and by the loader and UI threads; each access is inside
     * synchronized(bitmapCache).
     */
    private static HashMap<String,SoftReference<Bitmap>> bitmapCache = new HashMap<String,SoftReference<Bitmap>>();


    public OptionsMenuDrawable(Context context, String url)
    {
      // Runs on the UI thread after a download and rereads the cache by this instance's URL
      // instead of receiving the bitmap directly.
      returnTask = new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            synchronized(bitmapCache)
            {
              bitmap = bitmapCache.get(OptionsMenuDrawable.this.url).get();
            }
            if(bitmap != null)
            {
              invalidateSelf();
            }
          }
          catch(Exception ex)
          {
            AppHelpers.logError(ex,AppHelpers.startMessage(""),"OptionsMenuDrawable : ReturnLoad : ");
          }
        }
      };
      this.context = context;
      Bitmap b;
      this.url = url;
      
      Context thisCon = context;
      // The current activity, when set, is preferred for locating the disk cache directory.
      if(cmApp.currentActivity != null)
      {
        thisCon = cmApp.currentActivity;
      }            
      this.cacheDir = Utils.GetFileCacheDir(thisCon, "cmImageCacheDir");
      
      if(!cacheDir.exists())
      {
        this.cacheDir.mkdirs();
      }
      
      SoftReference<Bitmap> cachedRef;
      synchronized(bitmapCache)
      {
        cachedRef = bitmapCache.get(this.url);
      }
      Bitmap cached = cachedRef != null ? cachedRef.get() : null;
      if(cached != null)
      {
        this.bitmap = cached;        
      }
      else
      {        
        b = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.ic_launcher));
        // extractAlpha keeps only the alpha channel, so the placeholder draws as a shape filled
        // with the paint colour.
        this.bitmap = b.extractAlpha();
        this.loadTask = new Runnable()
        {

          @Override
          public void run()
          {
            OptionsMenuDrawable.downloadBitmap(OptionsMenuDrawable.this);
          }
        };
        Thread thread = new Thread ( null, this.loadTask, "MagentoBackground" ) ;
        thread.start ( ) ;
      }
    }
    
    @Override
    public void setAlpha(int alpha)
    {    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {    }

    @Override
    public int getOpacity()
    {
      return 0;
    }

    @Override
    public void draw(Canvas canvas) {
      // Centres the bitmap horizontally within the public width field, 2 pixels from the top:
      // width 96 and a 48-pixel bitmap give a margin of 24.
      int width = this.bitmap.getWidth();

        int margin = (this.width - width) / 2;

        canvas.drawColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        // For alpha-only bitmaps the paint colour fills the shape, so the icon appears light grey.
        paint.setColor(Color.LTGRAY);

        canvas.drawBitmap(this.bitmap, margin, 2, paint);
    }

    static void downloadBitmap(OptionsMenuDrawable drawable)
    {
      String url = drawable.url;
      String filename = String.valueOf(url.hashCode());
      
      File f = new File(drawable.cacheDir, filename);
      // A decodable file already on disk skips the network.
      Bitmap bmp = drawable.decodeSampledBitmap(f);
      if(bmp == null)
      {
        try
        {
          InputStream is = HttpClientGenerator.openConnectionCheckRedirects(HttpClientGenerator.getHttpURLConnection(url,"GET"));
          OutputStream os = new FileOutputStream(f);
          Utils.CopyStream(is, os);
          os.close();
          bmp = drawable.decodeSampledBitmap(f);
        }
        catch(Exception e)
        {
          e.printStackTrace();
          bmp = null;
        };
      }
      if(bmp != null)
      {
        synchronized(bitmapCache)
        {
          bitmapCache.put(drawable.url, new SoftReference<Bitmap>(bmp));
        }
        // The context must be an Activity, because runOnUiThread is how the result reaches the UI
        // thread.
        Activity a = (Activity)drawable.context;
        a.runOnUiThread(drawable.returnTask);
      }
    }
    
    /**
     * Returns null on any exception, including a file not yet downloaded, and downloadBitmap
     * treats null as a miss.
     */
    private Bitmap decodeSampledBitmap(File f)
    {
      try
      {
        //decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new FileInputStream(f),null,o);
        
        int width_temp = o.outWidth;
        int height_temp = o.outHeight;
        int scale = 1;
        // Halves the size until another halving would drop either side below 32, adding one to
        // scale per halving: 256 x 256 goes to 128, 64 and 32, then stops with scale 4.
        while(true)
        {
          if(width_temp / 2 < 32 || height_temp / 2 < 32)
          {
            break;
          }
          width_temp /= 2;
          height_temp /= 2;
          scale++;
        }
        
        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        // The second pass decodes the pixels, and the result is cut down to alpha like the
        // placeholder.
        Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);        
        bmp = bmp.extractAlpha();
        return bmp;
      }
      catch(Exception e)
      {
        return null;
      }
    }
  }
