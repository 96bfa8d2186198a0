package pl.com.norveno.android.libs.security.generators;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.security.utils.ByteArrays;

/**
 * Device key made of the keys of several generators, joined in the order they were added.
 */
public class ComplexDeviceKeyGenerator implements DeviceKeyGenerator {

	private final List<DeviceKeyGenerator> generators = new ArrayList<DeviceKeyGenerator>();
	private final List<Boolean> optionals = new ArrayList<Boolean>();

	/**
	 * @param optional when true, a generator that gives no bytes is skipped; otherwise the whole key is null then.
	 */
	public void addGenerator(DeviceKeyGenerator generator, boolean optional) {
		generators.add(generator);
		optionals.add(optional);
	}

	/**
	 * @return the joined key, or null when a required part is missing or no part gave any bytes.
	 */
	@Override
	public byte[] generateDeviceKey(Context context) {
		byte[] key = new byte[0];
		for (int i = 0; i < generators.size(); i++) {
			byte[] part = generators.get(i).generateDeviceKey(context);
			if (part == null || part.length == 0) {
				if (!optionals.get(i)) {
					return null;
				}
			} else {
				key = ByteArrays.append(key, part);
			}
		}
		return key.length == 0 ? null : key;
	}
}
