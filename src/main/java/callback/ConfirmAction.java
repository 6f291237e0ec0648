/*
 * Takes no arguments and returns nothing, so any data it needs must be captured by the
 * implementation.
 */
package callback;

/** What runs when the user confirms a dialog. */
public interface ConfirmAction {
    void onConfirm();
}
