/*
 * Presents a byte array to Android's media framework as a MediaDataSource by sending every size
 * query, read and close straight to native methods backed by the managed peer. Constructing the
 * object activates that peer, and the one-argument constructor also hands the array to the peer's
 * constructor.
 */
package galrerel;

public class ByteArrayMediaDataSource
	extends android.media.MediaDataSource
	implements
		mono.android.IGCUserPeer
{

	public ByteArrayMediaDataSource ()
	{
		super ();
		// Activation runs only for this exact class, so a subclass does its own activation and the
		// peer is never created twice.
		if (getClass () == ByteArrayMediaDataSource.class)
			mono.android.TypeManager.Activate ("Potter.GraphicAnnunciator.ByteArrayMediaDataSource, Potter.GraphicAnnunciator", "", this, new java.lang.Object[] {  });
	}


	public ByteArrayMediaDataSource (byte[] data)
	{
		super ();
		if (getClass () == ByteArrayMediaDataSource.class)
			mono.android.TypeManager.Activate ("Potter.GraphicAnnunciator.ByteArrayMediaDataSource, Potter.GraphicAnnunciator", "System.Byte[], System.Private.CoreLib", this, new java.lang.Object[] { data });
	}


	public long getSize ()
	{
		return n_getSize ();
	}

	private native long n_getSize ();


	public void close ()
	{
		n_close ();
	}

	private native void n_close ();


	/**
	 * No bounds or position checks happen on the Java side, and the native result is returned
	 * unchanged.
	 */
	public int readAt (long position, byte[] buffer, int offset, int size)
	{
		return n_readAt (position, buffer, offset, size);
	}

	private native int n_readAt (long position, byte[] buffer, int offset, int size);

	/**
	 * Stays null until the first monodroidAddReference call, and clearing it while null does
	 * nothing.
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
