/*
 * An application subclass that registers itself as the runtime package manager's context as it is
 * built and routes onTerminate to native code.
 */
package galrerel;

public class MainApplication
	extends crc6488302ad6e9e4df1a.MauiApplication
	implements
		mono.android.IGCUserPeer
{

	public MainApplication ()
	{
		super ();
		// The context is set right after the base constructor, before any other method of this
		// object runs.
		mono.MonoPackageManager.setContext (this);
	}


	public void onTerminate ()
	{
		n_onTerminate ();
	}

	private native void n_onTerminate ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
