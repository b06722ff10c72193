/*
 * Stand-in for the .NET Android runtime (a host): the package manager that loads the managed
 * assemblies. Here it only keeps the application context it is given.
 */
package mono;

import android.content.Context;

public class MonoPackageManager {
	public static Context context;

	public static void setContext (Context context)
	{
		MonoPackageManager.context = context;
	}
}
