/*
 * Holds a response body's raw content type string, length and source exactly as given. The length
 * and source are returned unchanged.
 */
package app.http;

import J3.h_2;

import y3.B_2;
import y3.u_2;

public final class RealResponseBody extends B_2 {
    private final String l;
    private final long contentLength;
    private final h_2 source;

    public RealResponseBody(String contentType, long contentLength, h_2 source) {
        this.l = contentType;
        this.contentLength = contentLength;
        this.source = source;
    }

    @Override
    public long b() {
        return this.contentLength;
    }

    @Override
    public u_2 d() {
        // The type string is parsed on each call; a null type yields null rather than a parsed
        // value.
        String str = this.l;
        if (str != null) {
            return u_2.b(str);
        }
        return null;
    }

    @Override
    public h_2 n() {
        return this.source;
    }
}
