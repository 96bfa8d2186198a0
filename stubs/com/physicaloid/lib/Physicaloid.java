/*
 * Stand-in for the Physicaloid USB-serial library (not served by any registry). It is a device driver: this
 * plain stand-in has no device behind it, so open() reports that none could be opened and the USB receiver
 * code takes its "not connected" path.
 */
package com.physicaloid.lib;

import android.content.Context;

import com.physicaloid.lib.usb.driver.uart.UartConfig;

public class Physicaloid {

	public Physicaloid(Context context) {
	}

	public boolean open() {
		return false;
	}

	public boolean close() {
		return true;
	}

	public void setConfig(UartConfig config) {
	}

	public int read(byte[] buffer, int size) {
		return 0;
	}

	public int write(byte[] buffer, int size) {
		return 0;
	}
}
