/*
 * Fetches a URL and returns its body as one string, joining lines without their line breaks. On
 * any failure it returns whatever was read so far, possibly an empty string.
 */
package com.pelnobex.councilm.object;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

public class JsonHelper {
	
	public static String getJson(String url){
		URLConnection urlConnection;
		InputStream is;
		String jsonOutput = ""; //$NON-NLS-1$
		try {
			urlConnection = new URL(url).openConnection();
			is = urlConnection.getInputStream();
			Scanner sc = new Scanner(is);
			while(sc.hasNextLine())
				jsonOutput += sc.nextLine();
			sc.close();
			is.close();
		}
		catch(Exception e) {e.printStackTrace();}
		return jsonOutput;
	}

}
