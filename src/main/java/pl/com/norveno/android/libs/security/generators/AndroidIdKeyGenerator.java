package pl.com.norveno.android.libs.security.generators;

import android.content.Context;
import android.provider.Settings;

import pl.com.norveno.android.libs.security.utils.StringByteConverter;

/**
 * Device key from Settings.Secure.ANDROID_ID; no bytes (an empty array) when the device has none.
 */
public class AndroidIdKeyGenerator implements DeviceKeyGenerator {

	@Override
	public byte[] generateDeviceKey(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null || androidId.length() == 0) {
			return new byte[0];
		}
		return StringByteConverter.toBytes(androidId);
	}
}
