/*
 * Provides AES helpers in three styles. encrypt and decrypt derive a 128-bit key from a seed
 * string and carry ciphertext as uppercase hex. decryptAES takes a text key and Base64 input in
 * CBC mode with a zero IV, while encryptAESWS and decryptAESWS work on raw bytes with a
 * caller-supplied key and IV. Hex conversion and a random alphanumeric string generator support
 * them. The three catch-all methods never throw: a failure shows only as a debug log and an empty
 * result, which callers cannot tell apart from an empty plaintext.
 */
package com.pelnobex.campusm.util;

import com.pelnobex.campusm.Dbg;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {

	/**
	 * The key comes from a seeded SHA1PRNG rather than from the seed bytes directly. encrypt and
	 * decrypt both rebuild it here, so a round trip relies on the generator producing the same key
	 * from the same seed.
	 */
	private static byte[] generateAesKey(byte[] aesSeed) throws NoSuchAlgorithmException {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		sr.setSeed(aesSeed);
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		return raw;
	}
    /**
     * Expects hex text as produced by encrypt; decryption errors are thrown to the caller rather
     * than caught.
     */
    public static String decrypt(String seed, String encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    	byte[] rawKey = generateAesKey( seed.getBytes() ); 
        byte[] enc = toByte(encrypted);
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] result = cipher.doFinal(enc);
        return new String(result);
    }
    public static String decryptAES(String encrypted, String key)
	{
		try {
			
			byte[] keyBytes = null;
			keyBytes = key.getBytes("UTF-8");
			// The UTF-8 key is cut or zero-padded to 32 bytes, giving AES-256. A 5-byte key keeps
			// its 5 bytes and adds 27 zeros, and a 40-byte key loses its last 8.
			byte[] aesKey = new byte[32];
			int i = 0;
			for (i = 0; i < 32; i++)
			{
				if (i < keyBytes.length)
					aesKey[i] = keyBytes[i];
				else
					aesKey[i] = 0;
			}		// pad to 32 bytes
			SecretKeySpec keySpec = new SecretKeySpec(aesKey,"AES");
						
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV is 16 zero bytes, so the first block decrypts correctly only if the sender
			// used the same fixed IV.
			byte[] iv = new byte[16];
			for (int y = 0; y < 16; y++)
			{
				iv[y] = 0;
			}
			IvParameterSpec ivSpec = new IvParameterSpec(iv); 
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			// Input is Base64 text; the decrypted bytes are read as UTF-8.
			byte[] decrypted = cipher.doFinal(Base64.decode(encrypted.getBytes("UTF-8")));
			
			String str = new String(decrypted, "UTF-8");
			return str;
		} catch (NoSuchAlgorithmException e) {
			
			Dbg.e("CE",e.getMessage());
			
		} catch (NoSuchPaddingException e) {
			
			Dbg.e("CE",e.getMessage());
			
		} catch (InvalidKeyException e) {
			Dbg.e("CE",e.getMessage()); 
			
		} catch (IllegalBlockSizeException e) {
			Dbg.e("CE",e.getMessage());
			
		} catch (BadPaddingException e) {
			Dbg.e("CE",e.getMessage());
			
		}catch (Exception e) {
			Dbg.e("CE",e.getMessage());
		}

		// Reached only after a caught failure.
		return "";
	}
    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes; anything else, or a null argument,
     * ends in the catch-all and an empty array.
     */
    public static byte[] decryptAESWS(byte[] encrypted, byte[] aesKey, byte[] iv)
	{
		try {
			
			SecretKeySpec keySpec = new SecretKeySpec(aesKey,"AES");
						
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec ivSpec = new IvParameterSpec(iv); 
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			byte[] decrypted = cipher.doFinal(encrypted);
			return decrypted;
		} catch (NoSuchAlgorithmException e) {
			
			Dbg.e("CE",e.getMessage());
			
		} catch (NoSuchPaddingException e) {
			
			Dbg.e("CE",e.getMessage());
			
		} catch (InvalidKeyException e) {
			Dbg.e("CE",e.getMessage()); 
			
		} catch (IllegalBlockSizeException e) {
			Dbg.e("CE",e.getMessage());
			
		} catch (BadPaddingException e) {
			Dbg.e("CE",e.getMessage());
			
		}catch (Exception e) {
			Dbg.e("CE",e.getMessage());
		}

		return new byte[0];
	}
    /**
     * Counterpart of decrypt, using the same seed-derived key and the same AES transformation,
     * with the ciphertext returned as uppercase hex.
     */
    public static String encrypt(String seed, String cleartext) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    	byte[] rawKey = generateAesKey( seed.getBytes() ); 
        byte[] result = cleartext.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        Cipher cipher= Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(result);
        return toHex(encrypted);
    }
    
    /**
     * Follows the same key and IV rules as decryptAESWS. The output is padded to a multiple of 16
     * bytes, so 20 input bytes give 32.
     */
    public static byte[] encryptAESWS(byte[] rawText, byte[] aesKey, byte[] iv)
	{
		try {
			SecretKeySpec keySpec = new SecretKeySpec(aesKey,"AES");
						
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec ivSpec = new IvParameterSpec(iv); 
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			return cipher.doFinal(rawText);
		} catch (NoSuchAlgorithmException e) {
			
			Dbg.e("CE",e.getMessage());
			
		} catch (NoSuchPaddingException e) {
			
			Dbg.e("CE",e.getMessage());
			
		} catch (InvalidKeyException e) {
			Dbg.e("CE",e.getMessage()); 
			
		} catch (IllegalBlockSizeException e) {
			Dbg.e("CE",e.getMessage());
			
		} catch (BadPaddingException e) {
			Dbg.e("CE",e.getMessage());
			
		}catch (Exception e) {
			Dbg.e("CE",e.getMessage());
		}

		return new byte[0];
	}
    
    /**
     * Inverse of toHex(String) when both use the same default charset.
     */
    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }
    public static String genRandStringLength(int len) { 
	    String CHAR_LIST = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"; 
	    int RANDOM_STRING_LENGTH = len;

        StringBuilder randStr = new StringBuilder(); 
        for(int i=0; i<RANDOM_STRING_LENGTH; i++){ 
            // The index is ceil(random times 61), which lies between 0 and 61 and so always falls
            // within the 62 characters; a len of 0 or less gives an empty string.
            int number = (int)Math.ceil(Math.random()*61); 
            char ch = CHAR_LIST.charAt(number); 
            randStr.append(ch); 
        } 
        return randStr.toString(); 
     } 
    /**
     * Reads two hex digits per byte in either case. An odd trailing digit is ignored and a non-hex
     * pair throws NumberFormatException. Example: 0aFF gives 0x0A, then 255, which byteValue
     * stores as -1.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }
    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }
    
    /**
     * Writes two uppercase digits per byte; masking with 0x0f drops sign extension, so -1 gives 15
     * for both nibbles and prints FF. A null array gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null)
        	return "";
        StringBuffer buff = new StringBuffer(bytes.length * 2);
        String HEXES = "0123456789ABCDEF";
        for (int i = 0; i < bytes.length; i++) {
            buff.append(HEXES.charAt((bytes[i] >> 4) & 0x0f)).append(HEXES.charAt(bytes[i] & 0x0f));
        }
        return buff.toString();
    }
}
