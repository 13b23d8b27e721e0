/*
 * Checked exception that carries only a message text.
 */
package oracle.opatchauto.core.binary;

public class BinarySessionException extends Exception {

	public BinarySessionException(String message) {
		super(message);
	}
}
