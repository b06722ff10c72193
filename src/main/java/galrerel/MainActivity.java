/*
 * Sends the activity's creation, destruction, window focus and touch dispatch callbacks straight
 * into native methods of the managed peer, with no Java-side logic. Either constructor activates
 * that peer after the base class is built. The layout-id constructor also passes the id along, and
 * its signature string names the matching managed parameter type.
 */
package galrerel;

public class MainActivity
	extends crc6488302ad6e9e4df1a.MauiAppCompatActivity
	implements
		mono.android.IGCUserPeer
{

	public MainActivity ()
	{
		super ();
		if (getClass () == MainActivity.class)
			mono.android.TypeManager.Activate ("Potter.GraphicAnnunciator.MainActivity, Potter.GraphicAnnunciator", "", this, new java.lang.Object[] {  });
	}


	public MainActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		// The base constructor has already received the layout id before the peer sees it.
		if (getClass () == MainActivity.class)
			mono.android.TypeManager.Activate ("Potter.GraphicAnnunciator.MainActivity, Potter.GraphicAnnunciator", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
	}


	public void onWindowFocusChanged (boolean hasFocus)
	{
		n_onWindowFocusChanged (hasFocus);
	}

	private native void n_onWindowFocusChanged (boolean hasFocus);


	/**
	 * Whatever the native side returns goes back to Android as whether the touch event was
	 * consumed.
	 */
	public boolean dispatchTouchEvent (android.view.MotionEvent event)
	{
		return n_dispatchTouchEvent (event);
	}

	private native boolean n_dispatchTouchEvent (android.view.MotionEvent event);


	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();

	/**
	 * Objects added here stay strongly reachable from this activity until monodroidClearReferences
	 * runs.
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
