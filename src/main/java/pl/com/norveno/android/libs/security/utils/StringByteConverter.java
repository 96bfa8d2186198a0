package pl.com.norveno.android.libs.security.utils;

import java.nio.charset.StandardCharsets;

/**
 * Converts text to its UTF-8 bytes.
 */
public class StringByteConverter {

	public static byte[] toBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
