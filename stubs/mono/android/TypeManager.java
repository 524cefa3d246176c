/*
 * Stand-in for the Xamarin.Android runtime's TypeManager (a host program, not rebuilt here).
 * The real one creates the managed peer of a Java wrapper; here there is no managed side.
 */
package mono.android;

public class TypeManager {
    public static void Activate(String typeName, String signature, Object instance, Object[] parameterList) {
    }
}
