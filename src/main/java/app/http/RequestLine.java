/*
 * Builds an HTTP/1.1 request line of the form method, space, target, then " HTTP/1.1".
 */
package app.http;

import java.net.Proxy;

import y3.s_2;
import y3.y_2;

public abstract class RequestLine {
    public static String a(y_2 request, Proxy.Type proxyType) {
        StringBuilder sb = new StringBuilder();
        sb.append(request.g());
        sb.append(' ');
        // Through an HTTP proxy, when f() is false, the full URL is sent; otherwise only path and
        // query are sent.
        if (b(request, proxyType)) {
            sb.append(request.i());
        } else {
            sb.append(requestPath(request.i()));
        }
        sb.append(" HTTP/1.1");
        return sb.toString();
    }

    private static boolean b(y_2 request, Proxy.Type proxyType) {
        return !request.f() && proxyType == Proxy.Type.HTTP;
    }

    public static String requestPath(s_2 url) {
        String path = url.g();
        String query = url.i();
        // Path "/a" with query "x=1" gives "/a?x=1"; a null query leaves just "/a".
        return query != null ? path + "?" + query : path;
    }
}
