package pl.com.norveno.android.libs.security.generators;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash of data with a java.security.MessageDigest algorithm ("SHA-256", ...), salted when a
 * SaltGenerator is given: the salt is digested first, then the data.
 */
public class MessageDigestHashCalculator {

	private final String algorithm;
	private final SaltGenerator saltGenerator;

	public MessageDigestHashCalculator(String algorithm) {
		this(algorithm, null);
	}

	public MessageDigestHashCalculator(String algorithm, SaltGenerator saltGenerator) {
		this.algorithm = algorithm;
		this.saltGenerator = saltGenerator;
	}

	/**
	 * @throws IllegalStateException when the platform has no such algorithm.
	 */
	public byte[] calculateHash(byte[] data) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		if (saltGenerator != null) {
			digest.update(saltGenerator.generateSalt());
		}
		return digest.digest(data);
	}
}
