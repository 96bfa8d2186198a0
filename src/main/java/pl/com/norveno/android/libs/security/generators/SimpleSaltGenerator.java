package pl.com.norveno.android.libs.security.generators;

/**
 * Always gives the salt it was made with.
 */
public class SimpleSaltGenerator implements SaltGenerator {

	private final byte[] salt;

	public SimpleSaltGenerator(byte[] salt) {
		this.salt = salt.clone();
	}

	@Override
	public byte[] generateSalt() {
		return salt.clone();
	}
}
