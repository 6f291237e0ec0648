/*
 * Checked exception that carries only a message.
 */
package texture2;

public class TxdException extends Exception { 
	public TxdException(String message) {
		super(message); 
	}
}
