package app.activation;

import app.bridge.data.IdentityInfo;
import app.bridge.model.SessionState;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Identity data container implementation.
 *
 * <p>
 * This implementation is used internally for temporary buffering of (identity) information.
 * </p>
 *
 * @see ProtocolData
 */
public class IdentityData implements IdentityInfo {

	private String alias;

	/**
	 * -1 means no state has been set, and reset() restores it.
	 */
	private int state = -1;

	private X509Certificate certificate;

	/**
	 * Null means no count is cached. reset() sets it back to null.
	 */
	private Integer count = null;

	private List<String> items = new ArrayList<>();

	private SessionState mode = SessionState.UNINITIALIZED;

	private String host;

	private String name;

	/** The data payload. */
	private ProtocolData payload;

	private String passphrase;

	/** @see IdentityInfo#getName() */
	@Override
	public String getName() {
		return name;
	}

	/** @see IdentityInfo#getData() */
	@Override
	public byte[] getData() {
		// Returns null instead of throwing when no payload has been set.
		return payload != null ? payload.getData() : null;
	}

	/** @see IdentityInfo#getAlias() */
	@Override
	public String getAlias() {
		return alias;
	}

	/** @return Returns the certificate. */
	public X509Certificate getCertificate() {
		return certificate;
	}

	/** @return Returns the count. */
	public Integer getCount() {
		return count;
	}

	/** @return Returns the host. */
	public String getHost() {
		return host;
	}

	/** @return Returns the state. */
	public int getState() {
		return state;
	}

	/** @return Returns the mode. */
	public SessionState getMode() {
		return mode;
	}

	/**
	 * Getter: payload passphrase.
	 *
	 * @return Returns the passphrase.
	 */
	public String getPassphrase() {
		return passphrase;
	}

	/**
	 * Getter: data items.
	 *
	 * @return The data items.
	 */
	public List<String> getItems() {
		return items;
	}

	public String getQualifiedName() {
		// Joins the three payload parts with dots; parts "a", "b", "c" give "a.b.c". Returns null
		// when no payload is set.
		return payload != null ? payload.getFirstPart() + "." + payload.getSecondPart() + "." + payload.getThirdPart() : null;
	}

	/**
	 * Reset the buffered items, certificate, count, state, mode and passphrase.
	 */
	public void reset() {
		// Clears the stored list in place, so a list passed to setItems is emptied as well. Alias,
		// host, name and payload are kept.
		items.clear();
		certificate = null;
		count = null;
		state = -1;
		mode = SessionState.UNINITIALIZED;
		passphrase = null;
	}

	/**
	 * Setter: session mode.
	 *
	 * @param _mode - The mode to set.
	 */
	public void setMode(final SessionState _mode) {
		mode = _mode;
	}

	/**
	 * Setter: cached counter.
	 *
	 * @param _count - The counter to set.
	 */
	public void setCount(final Integer _count) {
		count = _count;
	}

	/**
	 * A value that is not an Integer, or is null, fails the cast or unboxing, and the previous
	 * state is kept.
	 */
	public void setState(final Object _state) {
		try {
			state = (Integer) _state;
		}

		catch (final Exception ignore) {
			// just ignore
		}
	}

	/**
	 * Setter: cached data item identifier.
	 *
	 * @param _name - The name to set.
	 */
	public void setName(final String _name) {
		name = _name;
	}

	/**
	 * Setter: certificate.
	 *
	 * @param _certificate - The certificate to set.
	 */
	public void setCertificate(final X509Certificate _certificate) {
		certificate = _certificate;
	}

	/**
	 * Setter: cached data items.
	 *
	 * @param _items Names of data items to cache.
	 */
	public void setItems(final List<String> _items) {
		// Stores the caller's list itself, not a copy. reset() clears it, so it must be non-null
		// and modifiable.
		items = _items;
	}

	/**
	 * Setter: payload data entity.
	 *
	 * @param _payload The object to set.
	 */
	public void setPayload(final ProtocolData _payload) {
		payload = _payload;
	}

	public void setAlias(final String _alias) {
		alias = _alias;
	}

	public void setHost(final String _host) {
		host = _host;
	}

	/**
	 * Setter: passphrase.
	 *
	 * @param _passphrase - The passphrase to set.
	 */
	public void setPassphrase(final String _passphrase) {
		passphrase = _passphrase;
	}
}
