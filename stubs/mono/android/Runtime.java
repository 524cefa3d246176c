/*
 * Stand-in for the Xamarin.Android runtime (a host program, not rebuilt here). The real runtime
 * binds each wrapper's native n_ methods to managed code; here nothing is bound, so the
 * wrappers load but their n_ methods are the host's.
 */
package mono.android;

public class Runtime {
    public static void register(String managedType, Class<?> javaType, String methods) {
    }
}
