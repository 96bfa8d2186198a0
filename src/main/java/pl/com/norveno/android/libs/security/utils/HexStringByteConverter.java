package pl.com.norveno.android.libs.security.utils;

/**
 * Converts between bytes and their hex text (two digits a byte, upper case).
 */
public class HexStringByteConverter {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * @throws IllegalArgumentException when the text has an odd length or a character that is no hex digit.
	 */
	public static byte[] toBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd length of hex string: " + hex.length());
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Not a hex string at " + (2 * i));
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	public static String fromBytes(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
			chars[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
		}
		return new String(chars);
	}
}
