package pl.com.norveno.android.libs.commons.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.com.norveno.android.libs.commons.Recyclable;

/**
 * Downloads and decodes a bitmap over HTTP. When a parent is set and gets recycled, a running
 * download stops and gives null.
 */
public class BitmapDownloader {

	private final int timeoutMs;

	private Recyclable recyclableParent;

	public BitmapDownloader(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	public void setRecyclableParent(Recyclable parent) {
		this.recyclableParent = parent;
	}

	private boolean isParentRecycled() {
		return recyclableParent != null && recyclableParent.isRecycled();
	}

	/**
	 * @return the bitmap, or null when the answer is no picture or the parent was recycled
	 * @throws IOException when the connection fails or the server answers with an error
	 */
	public Bitmap fromURL(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					if (isParentRecycled()) {
						return null;
					}
					data.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			byte[] bytes = data.toByteArray();
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} finally {
			connection.disconnect();
		}
	}
}
