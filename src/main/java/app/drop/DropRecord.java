/*
 * Immutable value holding how many items were dropped and why, built through Builder, which starts
 * from count 0 and REASON_UNKNOWN. DEFAULT is a record built with those starting values.
 */
package app.drop;

import app.serial.CodeProvider;

public final class DropRecord {

    private static final DropRecord DEFAULT = builder().build();
    private final long count;
    private final DropReason reason;

    DropRecord(long count, DropReason reason) {
        this.count = count;
        this.reason = reason;
    }

    public static Builder builder() {
        return new Builder();
    }


    public long getCount() {
        return this.count;
    }


    public DropReason getReason() {
        return this.reason;
    }

    /**
     * Each reason carries a fixed integer code exposed through CodeProvider; the codes run from 0
     * to 6 in declaration order, so here they equal the ordinals.
     */
    public enum DropReason implements CodeProvider {
        REASON_UNKNOWN(0),
        MESSAGE_TOO_OLD(1),
        CACHE_FULL(2),
        PAYLOAD_TOO_BIG(3),
        MAX_RETRIES_REACHED(4),
        INVALID_PAYLOD(5),
        SERVER_ERROR(6);

        private final int code;

        DropReason(int code) {
            this.code = code;
        }

        @Override
        public int getCode() {
            return this.code;
        }
    }


    public static final class Builder {
        private long count = 0L;
        private DropReason reason = DropReason.REASON_UNKNOWN;

        Builder() {
        }

        public DropRecord build() {
            return new DropRecord(this.count, this.reason);
        }

        public Builder setCount(long count) {
            this.count = count;
            return this;
        }

        /**
         * There is no null check, so a null reason set here is stored as is in the built record.
         */
        public Builder setReason(DropReason reason) {
            this.reason = reason;
            return this;
        }
    }
}
