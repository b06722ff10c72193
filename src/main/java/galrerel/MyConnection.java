/*
 * A ServiceConnection that forwards every binding callback it receives to native methods of the
 * managed peer: connect, disconnect, binding died and null binding. Its Java superclass is Object,
 * so all state lives in the peer. The bus constructor hands an Otto bus to that peer without
 * keeping a Java reference to it.
 */
package galrerel;

public class MyConnection
	implements
		mono.android.IGCUserPeer,
		android.content.ServiceConnection
{

	public MyConnection ()
	{
		super ();
		if (getClass () == MyConnection.class)
			mono.android.TypeManager.Activate ("Potter.GraphicAnnunciator.MyConnection, Potter.GraphicAnnunciator", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The bus goes only into the activation arguments, so the peer alone holds it.
	 */
	public MyConnection (com.squareup.otto.Bus bus)
	{
		super ();
		if (getClass () == MyConnection.class)
			mono.android.TypeManager.Activate ("Potter.GraphicAnnunciator.MyConnection, Potter.GraphicAnnunciator", "Com.Squareup.Otto.Bus, Otto", this, new java.lang.Object[] { bus });
	}


	/**
	 * The component name and binder are passed on without any check.
	 */
	public void onServiceConnected (android.content.ComponentName name, android.os.IBinder binder)
	{
		n_onServiceConnected (name, binder);
	}

	private native void n_onServiceConnected (android.content.ComponentName name, android.os.IBinder binder);


	public void onServiceDisconnected (android.content.ComponentName name)
	{
		n_onServiceDisconnected (name);
	}

	private native void n_onServiceDisconnected (android.content.ComponentName name);


	public void onBindingDied (android.content.ComponentName name)
	{
		n_onBindingDied (name);
	}

	private native void n_onBindingDied (android.content.ComponentName name);


	/**
	 * The framework calls this when the bound service supplied no binder, and here it goes
	 * straight to the native side.
	 */
	public void onNullBinding (android.content.ComponentName name)
	{
		n_onNullBinding (name);
	}

	private native void n_onNullBinding (android.content.ComponentName name);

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
