/*
 * Two callbacks with no arguments or results; the dialog decides which one to call.
 */
package listener;

/**
 * Host of a ConfirmDialog: the dialog's two buttons report here.
 */
public interface ConfirmListener {
    void onConfirm();

    void close();
}
