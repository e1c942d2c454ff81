package com.altevio.component.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Key store helpers.
 */
public class SecurityUtils {

	/**
	 * Loads a JKS key store from a file.
	 *
	 * @param file the key store file
	 * @param passcode the key store's password
	 */
	public static KeyStore getJKSKeyStore(String file, String passcode)
			throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		// The stream is closed even when load throws, for example on a wrong password.
		try (InputStream in = new FileInputStream(file)) {
			// A null passcode throws at toCharArray.
			keyStore.load(in, passcode.toCharArray());
		}
		return keyStore;
	}
}
