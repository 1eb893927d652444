/*
 * encrypt draws a fresh 16-byte IV for each call, encrypts the UTF-8 text with AES in CBC mode
 * with PKCS5 padding, and hex-encodes the IV followed by the cipher text. decrypt splits that same
 * layout back into IV and cipher text. Both go through cipher, which derives the key from the seed
 * in the same way, so only the same seed decrypts the text.
 */
package se.dradavio.autoflasher.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import se.dradavio.sodatools.utils.ObjectSerializer;

/**
 * AES with a key made from the seed; the encrypted text is the hex of a random IV and the cipher text.
 */
public class SimpleCrypto {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(cleartext.getBytes("UTF-8"));
		// The IV is copied into a larger array and the cipher text is appended after it. For 5
		// bytes of text, padding gives one 16-byte block, so the result is 32 bytes and 64 hex
		// characters.
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);

		return ObjectSerializer.toHex(result);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] data = ObjectSerializer.fromHex(encrypted);
		// The first 16 bytes are read back as the IV, and the remaining bytes are decrypted as the
		// cipher text.
		byte[] clear = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(data, IV_LENGTH))
				.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);

		return new String(clear, "UTF-8");
	}

	private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
		// The key is the first 16 bytes of the SHA-256 digest of the seed, so AES runs with a
		// 128-bit key.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

		return cipher;
	}
}
