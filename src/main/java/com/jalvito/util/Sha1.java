package com.jalvito.util;

import java.security.MessageDigest;

/**
 * Passwords go to the server as the hex SHA-1 of their UTF-8 bytes.
 */
public class Sha1 {

	public static String getHash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
