/*
 * Downloads a data package by posting the JSON from RequestDataJsonCreator to a URL and streaming
 * the response body into a temporary .zip file, which it returns. A status outside 2xx aborts the
 * request and throws IOException. During the copy, an optional listener receives the running byte
 * count and the Content-Length total after each buffer read.
 */
package pl.com.norveno.android.libs.mapdata.osm.remote;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class TCloudOSMPackageDownloader {

	/**
	 * A 30-minute socket read timeout (1,800,000 ms); only the socket timeout is set on the client
	 * parameters.
	 */
	private static final int TIMEOUT = 1000 * 60 * 30;

	private static final int BUFFER_SIZE = 4096;
	
	public interface PackageDownloaderListener {
		void downloadProgressCallback(long bytesDownloaded,long bytesMax);
	}

	/**
	 * Uses the first Content-Length header and returns 0 when it is missing or not a number, in
	 * which case listeners receive a bytesMax of 0.
	 */
	private long getContentLength(HttpResponse response){
			long length = 0L;
			for (Header header : response.getAllHeaders()) {
				if (!"Content-Length".equalsIgnoreCase(header.getName())) {
				continue;
			}
			try {
				length = Long.valueOf(header.getValue());
			} catch (NumberFormatException ignore) {
				/* ignored */
			}
			break;
		}
		return length;
	}

	public File download(String destinationUrl, String clipAreaWkt,
			int clipAreaSrid, int targetSRid, String[] layers,
			PackageDownloaderListener progressListener) throws IOException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);

		HttpClient httpClient = new DefaultHttpClient(params);
		HttpPost postDownloadRequest = new HttpPost(destinationUrl);
		String json = RequestDataJsonCreator.prepareJson(clipAreaWkt,
				clipAreaSrid, targetSRid, layers);
		HttpEntity data = new StringEntity(json, HTTP.UTF_8);
		postDownloadRequest.addHeader(HTTP.CONTENT_TYPE,
				RequestLayersJsonCreator.CONTENT_TYPE);
		postDownloadRequest.setEntity(data);
		HttpResponse response = httpClient.execute(postDownloadRequest);
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			postDownloadRequest.abort();
			throw new IOException("Package download failed with HTTP status " + statusCode);
		}
		// The file is not deleted here; the caller owns the returned file.
		File tcloudPackage = File.createTempFile("tcloud_download", ".zip");
		int numBytesRead = 0;
		long bytesRead = 0;
		long bytesTotal = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		bytesTotal = getContentLength(response);
		InputStream input = null;
		OutputStream output = new FileOutputStream(tcloudPackage);
		try {
			input = response.getEntity().getContent();
			// read returns -1 only at end of stream. For example, a 10,000-byte body with a
			// 4096-byte buffer reports 4096, 8192 and then 10000.
			while ((numBytesRead = input.read(buffer)) >= 0) {
				bytesRead += numBytesRead;
				output.write(buffer, 0, numBytesRead);
				if (progressListener != null) {
					progressListener.downloadProgressCallback(bytesRead,bytesTotal);
				}
			}
		} finally {
			// closeQuietly accepts a null input (when getContent failed) and swallows close
			// errors, so an exception from the loop is not replaced.
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
		}
		return tcloudPackage;
	}
}
