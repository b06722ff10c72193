/*
 * Receives over-the-air update notifications from the FenriTia framework as a FenriTiaOtaObserver:
 * update info, status codes and download progress. It passes each one unchanged to native methods
 * of a managed nested type, named with a plus sign in the activation string.
 */
package garvalin;

public class PlatformSpecificAndroid_OtaObserver
	implements
		mono.android.IGCUserPeer,
		com.mirerio.touchoneframework.ota.FenriTiaOtaObserver
{

	public PlatformSpecificAndroid_OtaObserver ()
	{
		super ();
		if (getClass () == PlatformSpecificAndroid_OtaObserver.class)
			mono.android.TypeManager.Activate ("Potter.GraphicAnnunciator.Platforms.Android.PlatformSpecificAndroid+OtaObserver, Potter.GraphicAnnunciator", "", this, new java.lang.Object[] {  });
	}


	public void onDidReceiveOtaInfo (org.json.JSONObject info)
	{
		n_onDidReceiveOtaInfo (info);
	}

	private native void n_onDidReceiveOtaInfo (org.json.JSONObject info);


	public void onOtaStatusChanged (int status)
	{
		n_onOtaStatusChanged (status);
	}

	private native void n_onOtaStatusChanged (int status);


	/**
	 * Progress and total are passed as raw counts, and no ratio is computed here, so a zero total
	 * is left to the native side.
	 */
	public void onOtaDownloadProgress (long progress, long total)
	{
		n_onOtaDownloadProgress (progress, total);
	}

	private native void n_onOtaDownloadProgress (long progress, long total);

	/**
	 * Created lazily on the first added reference.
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
