package pl.com.norveno.android.libs.applicenseclient.modules;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import pl.com.norveno.android.libs.security.utils.ByteArrays;

/**
 * Keeps the machine key in a private file, followed by its SHA-256 so that a damaged or edited
 * file reads as no key.
 */
public class AppLicenseSafeFileHelper {

	private static final String FILE_NAME = "applicenseclient.safe";
	private static final int HASH_LENGTH = 32;

	private final File file;
	private final MessageDigest digest;

	public AppLicenseSafeFileHelper(Context context) throws GeneralSecurityException {
		this.file = new File(context.getFilesDir(), FILE_NAME);
		this.digest = MessageDigest.getInstance("SHA-256");
	}

	/**
	 * @return the stored machine key, or null when none is stored or the file does not check out.
	 */
	public synchronized byte[] getDeviceId() throws IOException {
		if (!file.isFile() || file.length() <= HASH_LENGTH) {
			return null;
		}
		byte[] all = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < all.length) {
				int n = in.read(all, read, all.length - read);
				if (n < 0) {
					return null;
				}
				read += n;
			}
		} finally {
			in.close();
		}
		byte[] deviceId = Arrays.copyOf(all, all.length - HASH_LENGTH);
		byte[] hash = Arrays.copyOfRange(all, all.length - HASH_LENGTH, all.length);
		return MessageDigest.isEqual(hash, digest.digest(deviceId)) ? deviceId : null;
	}

	public synchronized void updateDeviceId(byte[] deviceId) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(ByteArrays.append(deviceId, digest.digest(deviceId)));
		} finally {
			out.close();
		}
	}
}
