/*
 * A checked exception that carries only a message string.
 */
package texture2;

public class TextureException extends Exception {
  public TextureException(String message) {
    super(message);
  }
}
