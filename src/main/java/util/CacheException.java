/*
 * Checked exception that carries nothing beyond its message.
 */
package util;

/** Marks a failed tmb or toc step of a delete (result code 2). */
public class CacheException extends Exception {
  public CacheException(String message) {
    super(message);
  }
}
