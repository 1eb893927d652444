/*
 * serialize writes one object with an ObjectOutputStream and hex-encodes the bytes. deserialize
 * decodes the hex and reads the object through a stream whose resolveClass accepts only the class
 * names in the allowed list. toHex and fromHex are also used on their own, for example by
 * SimpleCrypto for its cipher text.
 */
package se.dradavio.sodatools.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * Java serialization as a string of hex digits, safe to keep in preferences and to send unescaped
 * in a form body. Reading takes only the classes that the caller allows.
 */
public class ObjectSerializer {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	public static String serialize(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();

		return toHex(bytes.toByteArray());
	}

	/**
	 * Every class descriptor in the stream passes through resolveClass, including the classes of
	 * nested objects. A list of rules therefore needs both ArrayList and the rule's classes
	 * allowed. With no allowed classes, every read fails.
	 */
	public static Object deserialize(String str, final Class<?>... allowed) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(fromHex(str))) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				for (Class<?> type : allowed) {
					if (type.getName().equals(desc.getName())) {
						return super.resolveClass(desc);
					}
				}

				throw new InvalidClassException(desc.getName(), "not allowed here");
			}
		};

		try {
			// The finally block closes the stream whether readObject returns or throws.
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];

		for (int i = 0; i < bytes.length; i++) {
			// The high nibble is written first. The & 0xf drops the sign bits that the shift
			// carries in, so byte -1 (0xff) gives 15 and 15, which is ff.
			chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
			chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0xf];
		}

		return new String(chars);
	}

	public static byte[] fromHex(String hex) throws IOException {
		// Odd lengths are rejected before any byte is built. An empty string gives an empty array.
		if (hex.length() % 2 != 0) {
			throw new IOException("odd number of hex digits");
		}

		byte[] bytes = new byte[hex.length() / 2];

		for (int i = 0; i < bytes.length; i++) {
			// Character.digit accepts upper and lower case, so FF and ff decode to the same byte.
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);

			if (high < 0 || low < 0) {
				// The reported position is the character index of the pair, which is twice the
				// byte index.
				throw new IOException("not a hex digit at " + i * 2);
			}

			// For example, a7 gives high 10 and low 7, and (10 << 4) | 7 is 167, stored as byte
			// -89.
			bytes[i] = (byte) ((high << 4) | low);
		}

		return bytes;
	}
}
