package pl.com.norveno.android.libs.security.utils;

/**
 * Helpers for byte arrays.
 */
public class ByteArrays {

	/**
	 * @return a new array holding the bytes of first followed by the bytes of second.
	 */
	public static byte[] append(byte[] first, byte[] second) {
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
