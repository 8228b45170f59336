/*
 * Package-private ProxyDelegate with no members, used as DelegateHolder's initial delegate.
 */
package ads.identifier;

final class NoOpDelegate implements ProxyDelegate {

    public NoOpDelegate() {
    }
}
