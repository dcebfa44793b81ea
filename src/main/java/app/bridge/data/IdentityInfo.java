/*
 * Read-only view of an identity: a name, an alias and raw data bytes.
 */
package app.bridge.data;

/**
 * An identity as the host sees it.
 */
public interface IdentityInfo {

    String getName();

    byte[] getData();

    String getAlias();
}
