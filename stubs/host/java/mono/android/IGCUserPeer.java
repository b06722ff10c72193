/*
 * Stand-in for the .NET Android runtime (a host): the marker interface of a Java peer of a managed
 * object. The real runtime is not rebuilt here.
 */
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (java.lang.Object obj);
	void monodroidClearReferences ();
}
