package pl.com.norveno.android.libs.security.generators;

import android.content.Context;

/**
 * Bytes that identify this device; null or no bytes when the source is not available.
 */
public interface DeviceKeyGenerator {

	byte[] generateDeviceKey(Context context);
}
