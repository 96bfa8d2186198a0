package pl.com.norveno.android.libs.security.generators;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import pl.com.norveno.android.libs.security.utils.StringByteConverter;

/**
 * Device key from the Wi-Fi MAC address.
 */
public class WifiMacAddressKeyGenerator implements DeviceKeyGenerator {

	/** What Android 6+ reports to apps instead of the real address. */
	private static final String PLACEHOLDER_MAC_ADDRESS = "02:00:00:00:00:00";

	private final boolean ignorePlaceholderAddress;

	/**
	 * @param ignorePlaceholderAddress when true, the placeholder address counts as no address.
	 */
	public WifiMacAddressKeyGenerator(boolean ignorePlaceholderAddress) {
		this.ignorePlaceholderAddress = ignorePlaceholderAddress;
	}

	@Override
	public byte[] generateDeviceKey(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return null;
		}
		WifiInfo info = wifiManager.getConnectionInfo();
		String mac = (info == null) ? null : info.getMacAddress();
		if (mac == null || mac.length() == 0 || (ignorePlaceholderAddress && PLACEHOLDER_MAC_ADDRESS.equals(mac))) {
			return null;
		}
		return StringByteConverter.toBytes(mac.toUpperCase(java.util.Locale.ENGLISH));
	}
}
