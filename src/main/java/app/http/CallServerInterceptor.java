/*
 * Sends one HTTP request through the chain's codec and builds the response from what comes back.
 * Headers go out first. A body follows for requests that have one, unless an Expect: 100-continue
 * exchange already produced a response. After finishRequest, response headers are read, and an
 * interim 100 is skipped. The body stream is then attached. The start time is taken before
 * anything is written, so the response's sent time covers the whole exchange.
 */
package app.http;

import J3.p_2;
import J3.z_2;

import java.io.IOException;
import java.net.ProtocolException;

import y3.A_2;
import y3.t_2;
import y3.y_2;

public final class CallServerInterceptor implements t_2 {
    private final boolean forWebSocket;

    public CallServerInterceptor(boolean forWebSocket) {
        this.forWebSocket = forWebSocket;
    }

    /**
     * Wraps the codec's request sink and adds every written byte count to m, so the total body
     * size can be reported after the sink is closed.
     */
    static final class CountingSink extends J3.j_2 {
        /**
         * Running total of bytes written, starting at 0.
         */
        long m;

        CountingSink(z_2 sink) {
            super(sink);
        }

        @Override
        public void m(J3.f_2 source, long byteCount) {
            super.m(source, byteCount);
            this.m += byteCount;
        }
    }

    @Override
    public A_2 a(t_2.a_2 chain) throws IOException {
        A_2 finalResponse;
        RealInterceptorChain realChain = (RealInterceptorChain) chain;
        HttpCodec httpCodec = realChain.i();
        B3.g_2 streamAllocation = realChain.k();
        B3.c_2 connection = (B3.c_2) realChain.g();
        y_2 request = realChain.d();
        long sentRequestMillis = System.currentTimeMillis();
        realChain.h().o(realChain.f());
        httpCodec.writeRequestHeaders(request);
        realChain.h().n(realChain.f(), request);
        A_2.a_2 responseBuilder = null;
        if (HttpMethod.b(request.g()) && request.a() != null) {
            // With 100-continue, headers are flushed and the reply is read before any body is
            // sent; a null result falls through to sending the body below.
            if ("100-continue".equalsIgnoreCase(request.c("Expect"))) {
                httpCodec.flushRequest();
                realChain.h().s(realChain.f());
                responseBuilder = httpCodec.readResponseHeaders(true);
            }
            if (responseBuilder == null) {
                realChain.h().m(realChain.f());
                // The request body's own length is passed as the codec's content length.
                CountingSink countingSink = new CountingSink(httpCodec.createRequestBody(request, request.a().a()));
                J3.g_2 bufferedSink = p_2.c(countingSink);
                request.a().e(bufferedSink);
                // Closing flushes buffered bytes into the counting sink, so m is complete only
                // after this line.
                bufferedSink.close();
                realChain.h().l(realChain.f(), countingSink.m);
            } else if (!connection.n()) {
                streamAllocation.j();
            }
        }
        httpCodec.finishRequest();
        if (responseBuilder == null) {
            realChain.h().s(realChain.f());
            responseBuilder = httpCodec.readResponseHeaders(false);
        }
        A_2 response = responseBuilder.p(request).h(streamAllocation.d().k()).q(sentRequestMillis).o(System.currentTimeMillis()).c();
        int code = response.k();
        // A 100 status may arrive even without Expect; it is discarded and the next response
        // headers are read in its place.
        if (code == 100) {
            response = httpCodec.readResponseHeaders(false).p(request).h(streamAllocation.d().k()).q(sentRequestMillis).o(System.currentTimeMillis()).c();
            code = response.k();
        }
        realChain.h().r(realChain.f(), response);
        // A 101 upgrade for a WebSocket call gets the fixed z3.c_2.c body instead of a stream
        // opened from the codec.
        if (this.forWebSocket && code == 101) {
            finalResponse = response.L().b(z3.c_2.c).c();
        } else {
            finalResponse = response.L().b(httpCodec.openResponseBody(response)).c();
        }
        // A "close" value in either the request's or the response's Connection header triggers j()
        // on the stream allocation.
        if ("close".equalsIgnoreCase(finalResponse.X().c("Connection")) || "close".equalsIgnoreCase(finalResponse.s("Connection"))) {
            streamAllocation.j();
        }
        // A 204 or 205 response whose body reports a length above 0 is rejected, for example "HTTP
        // 204 had non-zero Content-Length: 12".
        if ((code == 204 || code == 205) && finalResponse.b().b() > 0) {
            throw new ProtocolException("HTTP " + code + " had non-zero Content-Length: " + finalResponse.b().b());
        }
        return finalResponse;
    }
}
