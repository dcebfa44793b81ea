/*
 * Return type of StatusProvider.transfer; it declares only toString, which Object already
 * supplies.
 */
package app.bridge.http;

public interface Describable {
    @Override
    public String toString();
}
