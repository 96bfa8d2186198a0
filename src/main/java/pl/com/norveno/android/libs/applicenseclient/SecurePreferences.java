/*
 * Stores string and number values in a private SharedPreferences file. Each value is AES/CBC
 * encrypted under the caller's key, and with encryptKeys each entry name is replaced by a hex
 * HMAC-SHA256 of it. putString encrypts and commits, and getString looks up the same derived name
 * and decrypts. A missing, undecodable or undecryptable value comes back as the caller's default.
 * The number methods convert to and from decimal text on top of these two.
 */
package pl.com.norveno.android.libs.applicenseclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.com.norveno.android.libs.security.utils.HexStringByteConverter;

/**
 * Preferences whose values are kept AES-encrypted (CBC, random IV) with the given key, in the
 * private preferences file "<name>.secure". With encryptKeys the entry names are stored as an
 * HMAC-SHA256 of the name. A value that does not decrypt with the key reads as the default.
 */
public class SecurePreferences {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * 16 bytes is the AES block size; the IV is stored as the prefix of each value and read back
	 * from the same offset.
	 */
	private static final int IV_LENGTH = 16;

	private final SharedPreferences preferences;
	private final SecretKeySpec keySpec;
	private final boolean encryptKeys;
	/**
	 * Shared by encrypt calls so each value gets a fresh IV; saving the same text twice gives
	 * different stored strings.
	 */
	private final SecureRandom random = new SecureRandom();

	public SecurePreferences(Context context, String preferencesName, byte[] secureKey, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(preferencesName + ".secure", Context.MODE_PRIVATE);
		this.keySpec = new SecretKeySpec(secureKey, "AES");
		this.encryptKeys = encryptKeys;
	}

	private String storedKey(String key) {
		if (!encryptKeys) {
			return key;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			// The AES key bytes double as the HMAC key, so an entry name maps to the same stored
			// name only under the same key and encryptKeys setting.
			mac.init(new SecretKeySpec(keySpec.getEncoded(), "HmacSHA256"));
			return HexStringByteConverter.fromBytes(mac.doFinal(key.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private String encrypt(String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			// Layout is IV then ciphertext: a 5-byte value pads to one 16-byte block, giving 32
			// bytes and 44 Base64 characters.
			byte[] all = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, all, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(all, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private String decrypt(String stored) {
		try {
			byte[] all = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(all, 0, IV_LENGTH));
			return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	public String getString(String key, String defaultValue) {
		String stored = preferences.getString(storedKey(key), null);
		String value = (stored == null) ? null : decrypt(stored);
		return (value == null) ? defaultValue : value;
	}

	public long getLong(String key, long defaultValue) {
		String value = getString(key, null);
		if (value != null) {
			try {
				// Stored text such as "abc" fails to parse and falls back like a missing entry.
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				// falls back to the default
			}
		}
		return defaultValue;
	}

	/**
	 * A null value removes the entry.
	 */
	public void putString(String key, String value) {
		if (value == null) {
			preferences.edit().remove(storedKey(key)).commit();
		} else {
			// commit() writes synchronously on the calling thread before returning.
			preferences.edit().putString(storedKey(key), encrypt(value)).commit();
		}
	}

	public void putLong(String key, long value) {
		putString(key, Long.toString(value));
	}

	public void putInt(String key, int value) {
		putString(key, Integer.toString(value));
	}
}
