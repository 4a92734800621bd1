/*
 * Encrypts UTF-8 text with AES/CBC/PKCS5 padding under a fixed key and IV, and decrypts hex text,
 * so decrypt(bytesToHex(encrypt(s))) gives the UTF-8 bytes of s.
 */
package de.cytalin.weltreise;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MCrypt {

	private static final String SCHLUESSEL = "CasaLunaWeltreis";
	private static final String IV = "VisumPassStempel";

	private Cipher cipher(int modus) throws Exception {

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(modus, new SecretKeySpec(SCHLUESSEL.getBytes("UTF-8"), "AES"), new IvParameterSpec(IV.getBytes("UTF-8")));
		return cipher;

	}

	public byte[] encrypt(String text) throws Exception {

		return cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));

	}

	public byte[] decrypt(String hex) throws Exception {

		// Two hex digits make one byte, and an odd last digit is dropped: "0aff" gives 10 and -1.
		byte[] daten = new byte[hex.length() / 2];
		for (int i = 0; i < daten.length; i++) {
			daten[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return cipher(Cipher.DECRYPT_MODE).doFinal(daten);

	}

	public static String bytesToHex(byte[] daten) {

		StringBuilder hex = new StringBuilder();
		for (byte b : daten) {
			// The mask keeps negative bytes to two digits, so -1 gives "ff".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();

	}

}
