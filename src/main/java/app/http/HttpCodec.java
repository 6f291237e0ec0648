/*
 * Declares the steps CallServerInterceptor runs in order: write headers, optionally flush and
 * stream a body, finish the request, read headers, open the body.
 */
package app.http;

import E3.n_2;

import J3.z_2;

import java.io.IOException;
import java.net.ProtocolException;

import y3.A_2;
import y3.B_2;
import y3.y_2;

public interface HttpCodec {
    z_2 createRequestBody(y_2 request, long contentLength);

    void finishRequest();

    void flushRequest();

    B_2 openResponseBody(A_2 response);

    A_2.a_2 readResponseHeaders(boolean expectContinue) throws n_2, ProtocolException;

    void writeRequestHeaders(y_2 request) throws IOException;

    void cancel();
}
