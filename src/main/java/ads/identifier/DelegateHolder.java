/*
 * Holds one process-wide ProxyDelegate in a volatile static field, starting as a NoOpDelegate.
 */
package ads.identifier;

public abstract class DelegateHolder {

    private static volatile ProxyDelegate delegate = new NoOpDelegate();

    public static void reset() {
    }

    public static void setLevel(int securityLevel) {
    }
}
