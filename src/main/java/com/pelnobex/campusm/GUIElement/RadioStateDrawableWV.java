/*
 * Draws a tab icon and its label: the icon's alpha channel is used as a mask and filled with a
 * vertical gradient picked by shade index or given as two colours. The label is drawn centred
 * beneath it with a light or grey gradient. The URL constructor first checks a static
 * soft-reference cache keyed by URL and, on a miss, shows a placeholder and starts a thread that
 * reads a disk copy or downloads one. It then stores the result in that cache and posts
 * bitmapUpdater to the UI thread to swap the image in and redraw. Callers must set width before
 * drawing.
 */
package com.pelnobex.campusm.GUIElement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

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

public class RadioStateDrawableWV extends Drawable {
	public static final int SHADE_GRAY = 0;
	public static final int SHADE_BLUE = 1;
	public static final int SHADE_MAGENTA = 2;
	public static final int SHADE_YELLOW = 3;
	public static final int SHADE_GREEN = 4;
	public static final int SHADE_RED = 5;
	public static final int SHADE_ORANGE = 6;

	private Shader textShader;
	private Shader bitmapShader;
	private int shadeIndex;
	private Bitmap alphaBitmap;
	private String label;
	private boolean highlighted;
	Context context;
	public static int screen_width;
	public int width;
	
	private Runnable loadTask;
	private String imageUrl;
	private File cacheDir;
	private static HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
	
	/**
	 * 0 is PixelFormat.UNKNOWN; alpha and colour filter requests below change nothing in the
	 * drawing.
	 */
	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}
	
	/**
	 * Runs on the UI thread; the soft reference may already be cleared, in which case the
	 * placeholder stays.
	 */
	private Runnable bitmapUpdater = new Runnable() {
		public void run() {
			synchronized (bitmapCache) {
				alphaBitmap = bitmapCache.get(imageUrl).get();
			}
			if (alphaBitmap != null) {
				setShade();
				invalidateSelf();
			}
		}
	};
	
	/**
	 * Disk file name is the decimal hashCode of the URL inside the cache dir; a failed download or
	 * decode leaves bmp null so nothing is cached or redrawn.
	 */
	static void downloadBitmap(RadioStateDrawableWV data) {
		String name = data.imageUrl;
		int hash = name.hashCode();
		String hashTitle = String.valueOf(hash);
		File f = new File(data.cacheDir, hashTitle);
		
		Bitmap bmp = data.decodeAlphaBitmap(f);

		// from web
	    if (bmp == null) {
	    	try {
				InputStream is = HttpClientGenerator.openConnectionCheckRedirects(HttpClientGenerator.getHttpURLConnection(name, "GET"));
				OutputStream os = new FileOutputStream(f);
				Utils.CopyStream(is, os);
				os.close();
				bmp = data.decodeAlphaBitmap(f);
			} catch (Exception e ) {
				e.printStackTrace();
				bmp = null;
			}
	    }
	    
		// Add to cache
	    if (bmp != null) {
	    	synchronized (bitmapCache) {
	    		bitmapCache.put(data.imageUrl, new SoftReference<Bitmap>(bmp));
	    	}
	    	((Activity)data.context).runOnUiThread(data.bitmapUpdater);
	    }
	}
	
	/**
	 * First pass reads only the size, then the factor grows by one per halving while both halves
	 * stay at least 32, e.g. 128x128 stops with scale 3. Any exception, such as a missing file,
	 * returns null.
	 */
	private Bitmap decodeAlphaBitmap(File f) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(f),null, o);

			// Find the sample size value.
			final int REQUIRED_SIZE=32;
			int width_tmp=o.outWidth, height_tmp=o.outHeight;
			int scale=1;
			while(true){
				if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
					break;
				width_tmp/=2;
				height_tmp/=2;
				scale++;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize=scale;
			Bitmap bmpTmp = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
			return bmpTmp.extractAlpha();

		} catch (Exception e) {}
		return null;
	}

	
	/**
	 * The decoded raw resource is reduced to its alpha channel before the shaders are built from
	 * its height.
	 */
	public RadioStateDrawableWV(Context context, int resid, String label, boolean highlighted, int shadeColor) 
	{
		this.highlighted = highlighted;
		this.context = context;
		this.label = label;

		alphaBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(resid)).extractAlpha();
		shadeIndex = shadeColor;
		setShade();
	}
	/**
	 * offset centres the icon within width; the icon sits 2 px from the top and the text baseline
	 * 10 px below the icon.
	 */
	@Override
	public void draw(Canvas canvas) 
	{
		int bmpWidth = alphaBitmap.getWidth();
		int bmpHeight = alphaBitmap.getHeight();

		int offset = (width - bmpWidth)/2;
		canvas.drawColor(Color.TRANSPARENT);
		Paint mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(10);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mPaint.setFakeBoldText(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setShader(textShader);
		mPaint.setAntiAlias(true);
		canvas.drawText(label, width/2, bmpHeight+2+8, mPaint);
		mPaint.setShader(bitmapShader);
		canvas.drawBitmap(alphaBitmap, offset, 2, mPaint);
	}

	/**
	 * An index outside 0..6 leaves both colours 0, i.e. fully transparent. The text gradient spans
	 * 10 px to match the text size set in draw.
	 */
	public void setShade() 
	{
		int gradientColour1 = 0;
		int gradientColour2 = 0;

		switch (shadeIndex) 
		{
		case 0: 
			gradientColour1 = Color.LTGRAY;
			gradientColour2 = Color.DKGRAY;
			break;
		case 1:  
			gradientColour1 = Color.CYAN;
			gradientColour2 = Color.BLUE;
			break;
		case 2: 
			gradientColour1 = Color.MAGENTA;
			gradientColour2 = Color.rgb(292, 52, 100);
			break;
		case 3:
			gradientColour1 = Color.YELLOW;
			gradientColour2 = Color.rgb(255, 126, 0);
			break;
		case 4:
			gradientColour1 = Color.GREEN;
			gradientColour2 = Color.rgb(0, 79, 4);
			break;
		case 5:
			gradientColour1 = Color.MAGENTA;
			gradientColour2 = Color.RED;
			break;
		case 6:
			gradientColour1 = Color.rgb(255, 126, 0);
			gradientColour2 = Color.rgb(255, 90, 0);
			break;	
		}
		
		bitmapShader = new LinearGradient(0, 0, 0, alphaBitmap.getHeight(), new int[] { gradientColour1, gradientColour2 }, null, Shader.TileMode.MIRROR);
		if (highlighted) {
			textShader = new LinearGradient(0, 0, 0, 10, new int[] { Color.WHITE, Color.LTGRAY }, null, Shader.TileMode.MIRROR);
		} else {
			textShader = new LinearGradient(0, 0, 0, 10, new int[] { Color.LTGRAY, Color.DKGRAY }, null, Shader.TileMode.MIRROR);
		}
	}
	
	/**
	 * Cache dir comes from the current activity when there is one, else from the given context.
	 */
	public RadioStateDrawableWV(Context context, String resUrl, String label, boolean highlighted, int shadeColor) {
		this.highlighted = highlighted;
		this.context = context;
		this.label = label;
		shadeIndex = shadeColor;
		imageUrl = resUrl;
		Context c = cmApp.currentActivity;
		if (c == null) {
			c = context;
		}
		cacheDir = Utils.GetFileCacheDir(c, "cmImageCacheDir");
		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		Bitmap cached = null;
		synchronized (bitmapCache) {
			// A cached key whose bitmap was reclaimed yields null and is treated as a miss.
			if (bitmapCache.containsKey(imageUrl)) {
				cached = bitmapCache.get(imageUrl).get();
			}
		}
		if (cached != null) {
			alphaBitmap = cached;
			setShade();
		} else {
			// Placeholder icon shown until bitmapUpdater replaces it.
			alphaBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.ic_alert)).extractAlpha();
			loadTask = new Runnable(){
				public void run() {
					downloadBitmap(RadioStateDrawableWV.this);
				}
		    };
		    
		    new Thread(null, loadTask, "MagentoBackground").start();
		}
	}
	
	/**
	 * textShader is never set here, so the label paints with the paint's plain white colour.
	 */
	public RadioStateDrawableWV(Context context, int resid, String label, boolean highlighted, int color1, int color2) {
		this.highlighted = highlighted;
		this.context = context;
		this.label = label;

		alphaBitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(resid)).extractAlpha();
		int gradientColour1 = color1;
		int gradientColour2 = color2;
		
		bitmapShader = new LinearGradient(0, 0, 0, alphaBitmap.getHeight(), new int[] { gradientColour1, gradientColour2 }, null, Shader.TileMode.MIRROR);
	}
}
