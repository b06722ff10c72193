/*
 * An Otto event bus whose four constructors mirror the base Bus constructors, each activating the
 * managed peer with the same arguments. Posting is sent to native code, so events posted from Java
 * reach the managed implementation rather than going directly to Bus.post.
 */
package galrerel;

public class MainThreadEventBus
	extends com.squareup.otto.Bus
	implements
		mono.android.IGCUserPeer
{

	public MainThreadEventBus ()
	{
		super ();
		if (getClass () == MainThreadEventBus.class)
			mono.android.TypeManager.Activate ("Potter.GraphicAnnunciator.MainThreadEventBus, Potter.GraphicAnnunciator", "", this, new java.lang.Object[] {  });
	}


	public MainThreadEventBus (com.squareup.otto.ThreadEnforcer enforcer)
	{
		super (enforcer);
		// The signature string names the managed type for the enforcer argument, so the peer
		// constructor that takes an enforcer is chosen.
		if (getClass () == MainThreadEventBus.class)
			mono.android.TypeManager.Activate ("Potter.GraphicAnnunciator.MainThreadEventBus, Potter.GraphicAnnunciator", "Com.Squareup.Otto.IThreadEnforcer, Otto", this, new java.lang.Object[] { enforcer });
	}


	public MainThreadEventBus (com.squareup.otto.ThreadEnforcer enforcer, java.lang.String identifier)
	{
		super (enforcer, identifier);
		// The two parameter types are listed in argument order and joined by a colon, and this
		// order must match the Object array that follows.
		if (getClass () == MainThreadEventBus.class)
			mono.android.TypeManager.Activate ("Potter.GraphicAnnunciator.MainThreadEventBus, Potter.GraphicAnnunciator", "Com.Squareup.Otto.IThreadEnforcer, Otto:System.String, System.Private.CoreLib", this, new java.lang.Object[] { enforcer, identifier });
	}


	public MainThreadEventBus (java.lang.String identifier)
	{
		super (identifier);
		if (getClass () == MainThreadEventBus.class)
			mono.android.TypeManager.Activate ("Potter.GraphicAnnunciator.MainThreadEventBus, Potter.GraphicAnnunciator", "System.String, System.Private.CoreLib", this, new java.lang.Object[] { identifier });
	}


	/**
	 * No Java-side filtering happens, so a null event is passed to the native method as it is.
	 */
	public void post (java.lang.Object event)
	{
		n_post (event);
	}

	private native void n_post (java.lang.Object event);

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
