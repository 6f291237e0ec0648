/*
 * Receives per-stream callbacks for headers, trailers, data and resets, each identified by a
 * stream id. NONE accepts every header and trailer block, drains data it does not use, and ignores
 * resets.
 */
package stream;

import buffer.StreamWindow;

import java.util.List;

public interface StreamListener {
    boolean onHeaders(int streamId, List headerBlock);

    boolean onTrailers(int streamId, List trailerBlock, boolean last);

    boolean onData(int streamId, StreamWindow input, int len, boolean last);

    void onReset(int streamId, ErrorCode errorCode);

    // Accepts every stream and discards incoming data.
    StreamListener NONE = new StreamListener() {
        @Override
        public boolean onHeaders(int streamId, List headerBlock) {
            return true;
        }

        @Override
        public boolean onTrailers(int streamId, List trailerBlock, boolean last) {
            return true;
        }

        @Override
        public boolean onData(int streamId, StreamWindow window, int byteCount, boolean last) {
            // The bytes are consumed so the window moves past them even though nothing reads them.
            window.skip(byteCount);
            return true;
        }

        @Override
        public void onReset(int streamId, ErrorCode errorCode) {
        }
    };
}
