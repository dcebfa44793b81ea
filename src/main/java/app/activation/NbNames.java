/*
 * Holds a fixed array of three name strings in a set order.
 */
package app.activation;

public class NbNames {
	public static final String[] NB_NAMES = { "nb", "nb2", "nb3" };
}
