/*
 * Receives configuration JSON from the FenriTia framework and forwards it to the managed peer. The
 * Java class has the same simple name as the interface it implements, which is why that interface
 * is written with its full package.
 */
package garvalin;

public class FenriTiaConfigurationObserver
	implements
		mono.android.IGCUserPeer,
		com.mirerio.touchoneframework.config.FenriTiaConfigurationObserver
{

	public FenriTiaConfigurationObserver ()
	{
		super ();
		if (getClass () == FenriTiaConfigurationObserver.class)
			mono.android.TypeManager.Activate ("Potter.GraphicAnnunciator.Platforms.Android.FenriTiaConfigurationObserver, Potter.GraphicAnnunciator", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The JSON object, null included, reaches native code without parsing or checks.
	 */
	public void onDidReceiveConfigurations (org.json.JSONObject configurations)
	{
		n_onDidReceiveConfigurations (configurations);
	}

	private native void n_onDidReceiveConfigurations (org.json.JSONObject configurations);

	/**
	 * Keeps added objects reachable from this observer until cleared.
	 */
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
