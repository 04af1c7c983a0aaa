/*
 * Static helpers for copying a stream, choosing a directory for cached files, building a Google
 * API client for location services and logging heap usage. None of them share any state.
 */
package com.pelnobex.campusm.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.pelnobex.campusm.Dbg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class Utils{
	//Copy a stream in, to a stream out
	public static void CopyStream(InputStream is, OutputStream os) throws IOException
    {
        // Copies until end of stream, in chunks of up to 1024 bytes. An I/O error ends the copy
        // and is passed to the caller, and neither stream is closed.
        final int buffer_size=1024;
        byte[] bytes=new byte[buffer_size];
        for(;;)
        {
          int count=is.read(bytes, 0, buffer_size);
          if(count==-1)
              break;
          os.write(bytes, 0, count);
        }
    }


	/**
	 * On Android R and later, with external storage mounted, this returns the app-specific
	 * external files folder; on older versions it returns a folder on shared external storage, a
	 * fixed-name one when filesFolderName is null. If storage is not mounted it returns the
	 * internal cache dir, and any exception gives null.
	 */
	@SuppressLint("ObsoleteSdkInt")
	public static File GetFileCacheDir(Context c,String filesFolderName){
		try {
			if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					File theFolder = c.getExternalFilesDir(filesFolderName);
					return theFolder;
				} else {
					if (filesFolderName == null) {
						return new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "com.pelnobex.campusm.barcelona" + File.separator);
					} else {
						return new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), filesFolderName);
				   }
				}
			} else {
				return c.getCacheDir();
			}
		} catch (Exception e){
			Dbg.e("Utils:GetFileCacheDir", "Error in GetFileCacheDir: ", e);
		}
		return null;
	}

	/**
	 * Returns a client that is built but not connected, so callers must connect it themselves;
	 * synchronized locks on the Utils class.
	 */
	public static synchronized GoogleApiClient buildGoogleApiClient(Context context, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
		return new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(connectionCallbacks)
				.addOnConnectionFailedListener(connectionFailedListener)
				.addApi(LocationServices.API).build();
    }

    /**
     * Logs native heap and Java runtime memory in megabytes with exactly two decimals, then
     * requests a garbage collection.
     */
    public static void logHeap(Class<?> clazz) {
        // Dividing by 1048576 (1024*1024) converts bytes to MB; for example, 5242880 bytes is
        // logged as "5.00".
        double allocated = (double) Debug.getNativeHeapAllocatedSize() / ((double) 1048576);
        double available = (double) Debug.getNativeHeapSize() / 1048576.0;
        double free = (double) Debug.getNativeHeapFreeSize() / 1048576.0;
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        Dbg.d("HEAP", "==== LOG HEAP ====");
        Dbg.d("HEAP", new StringBuilder("debug.heap native: allocated ").append(df.format(allocated)).append("MB of ").append(df.format(available)).append("MB (").append(df.format(free)).append("MB free) in [").append(clazz.getName()).append("]").toString());
        Dbg.d("HEAP", "debug.memory: allocated: " + df.format(Double.valueOf(((double) Runtime.getRuntime().totalMemory()) / 1048576.0)) + "MB of " + df.format(Double.valueOf(((double) Runtime.getRuntime().maxMemory()) / 1048576.0)) + "MB (" + df.format(Double.valueOf(((double) Runtime.getRuntime().freeMemory()) / 1048576.0)) + "MB free)");
        System.gc();
    }
}
