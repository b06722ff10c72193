/*
 * An MCU service subclass whose only behaviour comes from its base class and its managed peer. The
 * class registers with the runtime when it is loaded and activates the peer on construction.
 */
package galrerel;

public class CustomMcuService
	extends com.mirerio.touchoneframework.mcu.BaseMcuService
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The method list is empty because this class declares no native overrides to bind.
		__md_methods = 
			"";
		mono.android.Runtime.register ("Potter.GraphicAnnunciator.CustomMcuService, Potter.GraphicAnnunciator", CustomMcuService.class, __md_methods);
	}


	public CustomMcuService ()
	{
		super ();
		// Only the exact class activates here, so subclasses are not activated twice.
		if (getClass () == CustomMcuService.class)
			mono.android.TypeManager.Activate ("Potter.GraphicAnnunciator.CustomMcuService, Potter.GraphicAnnunciator", "", this, new java.lang.Object[] {  });
	}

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
