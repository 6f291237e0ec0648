/*
 * Closed result type: the private constructor lets only the three nested classes extend it, so a
 * caller tells the cases apart with instanceof and reads the matching intent or reason.
 */
package app.txd2;

import android.content.Intent;

/**
 * What IntentResolver makes of an opened file: the intent that opens it, the same for a menu.txt
 * whose game must still be asked, or why it can't be opened.
 */
public abstract class PickResult {
    public enum PickErrorReason {
        CACHE_NOT_FOUND,
        FILE_NOT_ACCESSIBLE
    }

    private PickResult() {
    }

    public static final class PickSuccess extends PickResult {
        private final Intent data;

        public PickSuccess(Intent data) {
            this.data = data;
        }

        public Intent getData() {
            return data;
        }
    }

    public static final class PickSelectCache extends PickResult {
        private final Intent data;

        public PickSelectCache(Intent data) {
            this.data = data;
        }

        public Intent getData() {
            return data;
        }
    }

    /**
     * Holds only a reason and no intent, so nothing can be opened from this case.
     */
    public static final class PickError extends PickResult {
        private final PickErrorReason reason;

        public PickError(PickErrorReason reason) {
            this.reason = reason;
        }

        public PickErrorReason getReason() {
            return reason;
        }
    }
}
