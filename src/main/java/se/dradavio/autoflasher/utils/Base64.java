package se.dradavio.autoflasher.utils;

/**
 * Base64 encoding, with the flags of android.util.Base64.
 */
public class Base64 {

	public static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}
}
