package pl.com.norveno.android.libs.commons.commands;

import java.util.HashMap;
import java.util.Map;

/**
 * Application-wide registry of command factories keyed by the factory type. The first registration
 * under a type stays: an app registers its own factories before the library's defaults, so the
 * app's commands are the ones handed out.
 */
public class CommandFactoryContainer {

	private static CommandFactoryContainer instance;

	private final Map<Class<?>, Object> factories = new HashMap<Class<?>, Object>();

	public static synchronized CommandFactoryContainer getInstance() {
		if (instance == null) {
			instance = new CommandFactoryContainer();
		}
		return instance;
	}

	public synchronized <T> void registerFactory(Class<T> factoryType, T factory) {
		factories.putIfAbsent(factoryType, factory);
	}

	/**
	 * @return the factory registered under factoryType, or null when none was registered
	 */
	public synchronized <T> T getFactory(Class<T> factoryType) {
		return factoryType.cast(factories.get(factoryType));
	}
}
