/*
 * Registers a JCA provider under the name AndroidKeyStore that offers a KeyStore and an AES
 * KeyGenerator, both backed by one static alias-to-key map. Generator takes the alias from the
 * parameter spec it is initialised with, makes a 256-bit AES key and puts it in the map. Store
 * then serves that key by alias. Certificate entries and raw-byte keys throw
 * UnsupportedOperationException; load and store do nothing.
 */
package com.pelnobex.campusm;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/** Test stand-in for the platform's AndroidKeyStore provider (secret keys only, in memory). */
public class FakeAndroidKeyStore extends Provider {
	/**
	 * Shared by every Store and Generator instance; the synchronized wrapper makes each single
	 * get, put and remove atomic.
	 */
	static final Map<String, Key> KEYS = Collections.synchronizedMap(new HashMap<String, Key>());

	public FakeAndroidKeyStore() {
		super("AndroidKeyStore", "1.0", "Test stand-in for AndroidKeyStore");
		// Each entry maps a service type and algorithm to the class name the JCA instantiates when
		// that service is requested.
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	/**
	 * Adds the provider only when nothing is registered under that name, so repeated calls
	 * register it once; addProvider appends it after the providers already present.
	 */
	public static void install() {
		if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new FakeAndroidKeyStore());
	}

	public static class Store extends KeyStoreSpi {
		public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
		public Certificate[] engineGetCertificateChain(String alias) { return null; }
		public Certificate engineGetCertificate(String alias) { return null; }
		public Date engineGetCreationDate(String alias) { return new Date(); }
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
		/**
		 * The keys are copied into a list first, so the returned enumeration is unaffected by
		 * later puts or removes.
		 */
		public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<String>(KEYS.keySet())); }
		public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		public int engineSize() { return KEYS.size(); }
		public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
		public boolean engineIsCertificateEntry(String alias) { return false; }
		public String engineGetCertificateAlias(Certificate cert) { return null; }
		public void engineStore(OutputStream stream, char[] password) {}
		public void engineLoad(InputStream stream, char[] password) {}
		/**
		 * Only secret keys come back as entries; a missing alias, or any other kind of key, yields
		 * null.
		 */
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
			Key k = KEYS.get(alias);
			return k instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) k) : null;
		}
	}

	public static class Generator extends KeyGeneratorSpi {
		private String alias;
		protected void engineInit(SecureRandom random) {}
		protected void engineInit(int keysize, SecureRandom random) {}
		/**
		 * The alias is read reflectively through a public getKeystoreAlias method, so any spec
		 * that has one works, such as the platform's KeyGenParameterSpec; a spec without it raises
		 * IllegalArgumentException.
		 */
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			try { alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params); } catch (Exception e) { throw new IllegalArgumentException(e); }
		}
		protected SecretKey engineGenerateKey() {
			try {
				KeyGenerator g = KeyGenerator.getInstance("AES");
				// Always 256 bits, because the key-size value given to engineInit(int,
				// SecureRandom) is ignored.
				g.init(256);
				SecretKey k = g.generateKey();
				// Stored under the alias from init before it is returned, so a later KeyStore
				// lookup of that alias finds this key; generating again under the same alias
				// replaces it.
				KEYS.put(alias, k);
				return k;
			} catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
		}
	}
}
