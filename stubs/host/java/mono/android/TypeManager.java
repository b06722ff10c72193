/*
 * Stand-in for the .NET Android runtime (a host): activation of the managed peer of a Java object.
 * With no .NET runtime here, it records each activation and creates no managed object.
 */
package mono.android;

import java.util.ArrayList;
import java.util.List;

public class TypeManager {
	public static final List<String> activated = new ArrayList<> ();

	public static void Activate (String typeName, String sig, Object instance, Object[] parameterList)
	{
		activated.add (typeName);
	}
}
