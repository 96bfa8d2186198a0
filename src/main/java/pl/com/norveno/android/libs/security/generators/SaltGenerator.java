package pl.com.norveno.android.libs.security.generators;

/**
 * Source of the salt that MessageDigestHashCalculator puts before the hashed data.
 */
public interface SaltGenerator {

	byte[] generateSalt();
}
