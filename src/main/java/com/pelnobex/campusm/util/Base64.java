/*
 * decode reads the standard alphabet with DEFAULT flags, so padded input that contains line breaks
 * is still accepted. encodeBytes uses NO_WRAP, so its result is a single line with no trailing
 * newline, as a header value such as Basic auth needs.
 */
package com.pelnobex.campusm.util;

/**
 * The two Base64 calls the app makes (SimpleCrypto.decryptAES, CMAUTHWebServiceHelper's Basic
 * auth header), handed on to android.util.Base64.
 */
public class Base64 {

	public static byte[] decode(byte[] source) {
		return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
	}

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
