/*
 * Stand-in for the Trimble handheld SDK's direct GPS port (not served by any registry). It is a device: this
 * plain stand-in has no receiver behind it, so opening it fails as on a device without one.
 */
package com.trimble.mcs.gps;

import java.io.IOException;

public class DirectGps {

	public DirectGps() throws IOException {
		throw new IOException("No Trimble GPS receiver on this device");
	}

	public boolean isOpen() {
		return false;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		return -1;
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
	}

	public void close() throws IOException {
	}
}
