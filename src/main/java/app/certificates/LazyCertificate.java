/*
 * Certificate whose bytes come from the subclass's loadBytes on demand and are cached only weakly,
 * so memory can be reclaimed and the bytes reloaded on a later call.
 */
package app.certificates;

import java.lang.ref.WeakReference;

abstract class LazyCertificate extends CertificateHolder {
    /**
     * Shared sentinel whose get() is always null, so the first getBytes call triggers a load.
     */
    private static final WeakReference EMPTY_REF = new WeakReference(null);
    // Loaded bytes are held only weakly and reloaded when collected.
    private WeakReference cachedBytes = EMPTY_REF;

    LazyCertificate(byte[] bytes) {
        super(bytes);
    }

    @Override
    final byte[] getBytes() {
        // Locking on this stops two threads from loading at once; loadBytes runs while the lock is
        // held.
        synchronized(this) {
            byte[] bytes = (byte[]) this.cachedBytes.get();
            if (bytes == null) {
                bytes = this.loadBytes();
                this.cachedBytes = new WeakReference(bytes);
            }

            return bytes;
        }
    }

    protected abstract byte[] loadBytes();
}
