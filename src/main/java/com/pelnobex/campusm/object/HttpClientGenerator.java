/*
 * Builds HttpURLConnection objects with preset headers and timeouts, and opens them while
 * following redirects by hand. Callers get an unconnected connection from one of the factory
 * methods, may add their own request properties, then pass it to openConnectionCheckRedirects for
 * the response stream. That method reads the static app and serviceaccessId fields on every
 * response, so they must be set beforehand for token parsing to happen. Helpers for hex
 * HMAC-SHA256 digests, Base64 XOR decoding and installing a TLS socket factory sit alongside.
 */
package com.pelnobex.campusm.object;

import android.util.Base64;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.iaap.CmauthTokenManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class HttpClientGenerator {

	/**
	 * When set, every response handled by openConnectionCheckRedirects is passed to
	 * CmauthTokenManager together with serviceaccessId.
	 */
	public static cmApp app;
	/**
	 * Connect and read timeout in milliseconds (60 seconds), applied only by the two
	 * header-setting factories.
	 */
	public static int CONTIMEOUT = 60 * 1000;
	public static String keyPart1 = "";
	public static String serviceaccessId;


	/**
	 * Initialises a TLS context with null key and trust managers, which makes it use the platform
	 * defaults. It installs that context's socket factory for HttpsURLConnections created
	 * afterwards; failures are only logged.
	 */
	public static void disableSSLCertificateChecking() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the lowercase hex HMAC-SHA256 of data keyed by key, both taken as bytes in the
	 * platform charset, or null if the MAC can't be set up.
	 */
	public static String encode(String key, String data) {
		try {
			byte[] secretByte = key.getBytes();
			byte[] dataByte = data.getBytes();
			Mac mac = Mac.getInstance("HmacSHA256");
			SecretKeySpec secret = new SecretKeySpec(secretByte, "HmacSHA256");
			mac.init(secret);
			byte[] doFinal = mac.doFinal(dataByte);
			// doFinal resets the Mac, so this second call yields the same digest over data, and
			// this result is the one encoded.
			byte[] hexBytes = mac.doFinal(dataByte);
			return encodeHex(hexBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected static String encodeHex(byte[] hexBytes) {
		StringBuilder hexBuilder = new StringBuilder();
		for (byte hexByte : hexBytes) {
			// %02x prints each signed byte as two lowercase hex digits, so -1 becomes ff and 10
			// becomes 0a; a 32-byte HMAC gives 64 characters.
			hexBuilder.append(String.format("%02x", hexByte));
		}
		return hexBuilder.toString();
	}

	/**
	 * Creates, without connecting, a connection for urlString with an XML content type, gzip
	 * accepted, no caching, Connection close and the shared timeouts. methodName must be a valid
	 * HTTP verb. Any failure, such as a malformed URL, yields null.
	 */
	public static HttpURLConnection getHttpURLConnection(String urlString, String methodName) {
		String methodTag = Dbg.getMethodTag("HttpClientGenerator", "getHttpUrlConnection");
		try {
			HttpURLConnection con;

			URL url = new URL(urlString);
			con = (HttpURLConnection) url.openConnection();
			con.setInstanceFollowRedirects(true);

			// Headers setup
            JSONObject headerObject = new JSONObject();
            headerObject.put("Content-Type", "application/xml");
            headerObject.put("Accept", "*/*");
            headerObject.put("Cache-Control", "no-cache");
            headerObject.put("Pragma", "no-cache");
            headerObject.put("Connection", "close");
            headerObject.put("Accept-Encoding", "gzip");

            // Properties can still be set because openConnection does not connect;
            // addRequestProperty appends values rather than replacing them.
            Iterator<String> keys = headerObject.keys();
            while(keys.hasNext()){
                String key =  keys.next();
                String value = headerObject.getString(key);
                con.addRequestProperty(key, value);
            }
            // Logs the URL and the preset headers only, not properties callers add later.
            Dbg.d(methodTag, "Sending request to url: " + urlString + " with headers: " + headerObject.toString());

			con.setRequestMethod(methodName);
			con.setConnectTimeout(CONTIMEOUT);
			con.setReadTimeout(CONTIMEOUT);

			return con;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same as getHttpURLConnection except that the content type is JSON and nothing is logged.
	 */
	public static HttpURLConnection getHttpURLConnectionJSON(String urlString, String methodName) {
		String methodTag = Dbg.getMethodTag("HttpClientGenerator", "getHttpUrlConnection");
		try {
			HttpURLConnection con;

			URL url = new URL(urlString);
			con = (HttpURLConnection) url.openConnection();
			con.setInstanceFollowRedirects(true);

			// Headers setup
            JSONObject headerObject = new JSONObject();
            headerObject.put("Content-Type", "application/json");
            headerObject.put("Accept", "*/*");
            headerObject.put("Cache-Control", "no-cache");
            headerObject.put("Pragma", "no-cache");
            headerObject.put("Connection", "close");
            headerObject.put("Accept-Encoding", "gzip");

            Iterator<String> keys = headerObject.keys();
            while(keys.hasNext()){
                String key =  keys.next();
                String value = headerObject.getString(key);
                con.addRequestProperty(key, value);
            }
            String logMsg ="Sending request to url: " + urlString + " with headers: " + headerObject.toString();

			con.setRequestMethod(methodName);
			con.setRequestMethod(methodName);
			
			con.setConnectTimeout(CONTIMEOUT);
			con.setReadTimeout(CONTIMEOUT);

			return con;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Bare connection with redirects enabled: no preset headers and no timeouts set here.
	 */
	public static HttpURLConnection getHttpURLConnectionWithoutAnyHeader(String urlString, String methodName) {
		try {
			HttpURLConnection con;

			URL url = new URL(urlString);
			con = (HttpURLConnection) url.openConnection();
			con.setInstanceFollowRedirects(true);

			con.setRequestMethod(methodName);
			return con;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decodes both Base64 inputs, XORs them byte by byte, and reads the result as UTF-8. The loop
	 * runs over the mask's length, so the mask must not be longer than the data; data bytes past
	 * the mask's end come out as zero.
	 */
	public static String getPassKey(String pass, String base64) {
		byte data1[] = Base64.decode(pass, Base64.DEFAULT);
		byte mask[] = Base64.decode(base64, Base64.DEFAULT);
		byte result[] = new byte[data1.length];

		// xor each byte of two arrays
		for (int i = 0; i < mask.length; i++) {
			result[i] = (byte) (data1[i] ^ mask[i]);
		}

		String password = null;
		try {
			password = new String(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return password;
	}
	
    /**
     * Opens the given connection, following any 3xx redirects manually.
     *
     * @param connection the connection to open
     * @return an InputStream for the final non-redirect URL's response
     */
    public static InputStream openConnectionCheckRedirects(HttpURLConnection connection) throws IOException{
        boolean redir;
        int redirects = 0;
        InputStream is = null;
        // Each pass reads one response. A redirect opens a fresh connection to the target and
        // loops again; any other code ends the loop with is holding that response's body.
        do {
            redir = false;
            if(connection!=null)
            {
               // With automatic redirects off, the 3xx response itself is read, so its headers and
               // Location can be examined below.
               connection.setInstanceFollowRedirects(false);
               is = connection.getInputStream();
            }
            if (connection!=null) {

                Map<String, List<String>> headerFields = connection.getHeaderFields();
                if(app!=null){
                    CmauthTokenManager tokenManager = new CmauthTokenManager();
                    // Runs for every response in the chain, redirects included, with that hop's
                    // URL and headers.
                    tokenManager.parseCMAUTHTokenForLDAP(connection.getURL(), headerFields, app,serviceaccessId);
                }

                // redirect codes 300-307, except 304 and 306
                int resp = connection.getResponseCode();
                // A relative Location such as /next is resolved against the current URL. 304 and
                // 306 are treated as final responses.
                if (resp >= 300 && resp <= 307 && resp != 306 &&
                        resp != 304) {
                    // normally, 3xx is redirect
                    URL base = connection.getURL();
                    URL url = null;
                    String loc = connection.getHeaderField("Location");
                    if (loc != null) {
                        url = new URL(base, loc);
                    }
                    // The old connection is released before the target is checked.
                    connection.disconnect();
                    // Throws SecurityException, which is not an IOException, when there is no
                    // Location, the scheme is other than http or https, or a redirect arrives
                    // after five were already followed.
                    if (url == null
                            || !(url.getProtocol().equals("http") || url.getProtocol().equals("https"))
                            || redirects >= 5) {
                        throw new SecurityException("illegal URL redirect");
                    }
                    // The new connection is opened from the URL alone, so it carries none of the
                    // request properties, cookies or timeouts set on the first one.
                    connection = (HttpURLConnection) url.openConnection();
                    redirects++;
                    redir = true;
                }
            }
        } while (redir);

        // When the final response is gzip-encoded, the raw stream is wrapped so callers read
        // decompressed bytes; the instanceof check avoids wrapping twice.
        if(connection!=null && "gzip".equalsIgnoreCase(connection.getContentEncoding()) && !(is instanceof GZIPInputStream)){
            is = new GZIPInputStream(is);
        }

        return is;
    }
}
