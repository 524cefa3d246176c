/*
 * Stand-in for the Xamarin.Android runtime's IGCUserPeer (a host program, not rebuilt here):
 * the interface every callable wrapper implements so that the managed side can keep Java
 * objects alive.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
