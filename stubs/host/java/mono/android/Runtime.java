/*
 * Stand-in for the .NET Android runtime (a host): registration of a Java class's native methods
 * with the managed side. With no .NET runtime here, it keeps the registered type names.
 */
package mono.android;

import java.util.HashMap;
import java.util.Map;

public class Runtime {
	public static final Map<String, Class<?>> registered = new HashMap<> ();

	public static void register (String managedType, Class<?> nativeClass, String methods)
	{
		registered.put (managedType, nativeClass);
	}
}
