package com.ibm.tscc.rtss.obfuscate.des;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscates the passwords kept in the configuration (the *.obf values): DES with this class's
 * own key, written as Base64 text. This hides a password from a casual reader; it does not
 * protect it from anyone who has this class.
 */
public class DoDesObfuscation {

	/**
	 * PKCS5 padding always adds 1 to 8 bytes. A 6-byte password becomes 8 bytes, or 12 Base64
	 * characters; an 8-byte one becomes 16. Under ECB, equal passwords always give equal values.
	 */
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	/**
	 * Every stored *.obf value depends on these exact bytes.
	 */
	private static final byte[] KEY = { 0x2B, 0x30, 0x40, 0x3B, 0x3a, 0x64, 0x37, 0x63 };

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(KEY, "DES"));
		return cipher;
	}

	/**
	 * @param password the plain password
	 * @return its obfuscated form, for a *.obf configuration value
	 */
	public static String encrypt(String password) throws Exception {
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(password.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(encrypted);
	}

	/**
	 * @param obfuscated a *.obf configuration value
	 * @return the plain password
	 * @throws Exception if the value is not one made by encrypt
	 */
	public static String decrypt(String obfuscated) throws Exception {
		// Text that is not Base64 throws IllegalArgumentException before any decryption.
		byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(obfuscated));
		return new String(decrypted, StandardCharsets.UTF_8);
	}
}
