/*
 * A single helper that hashes text with MD5.
 */
package com.pelvotec.Presto.SDK;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
	/** The MD5 of the text's UTF-8 bytes as 32 lower-case hex digits. */
	public static String getMD5Hash(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			// Signum 1 reads the digest as a positive number, and %032x keeps leading zeros, so a
			// digest starting with a zero byte still gives 32 digits; a null s throws
			// NullPointerException.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
