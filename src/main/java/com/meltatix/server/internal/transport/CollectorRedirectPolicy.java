/*
 * Decides whether a collector redirect may be followed and resolves where it points. The transport
 * engine calls target for each 3xx answer: it either continues with the returned URL or stops on
 * the ProtocolException thrown here. A hop is allowed only for a POST with status 301, 302, 307 or
 * 308 and a non-blank Location. The target must keep the same http or https scheme, host and
 * effective port, and must carry no user info.
 */
package com.meltatix.server.internal.transport;

import com.meltatix.server.exception.ProtocolException;

import java.net.MalformedURLException;
import java.net.URL;

/** Redirects must preserve origin to prevent API-key disclosure to another host. */
final class CollectorRedirectPolicy {
    private CollectorRedirectPolicy() {}

    /**
     * A relative Location resolves against current, so a bare path keeps the current scheme, host
     * and port. Every refusal, including an unparsable Location, throws the same message.
     */
    static URL target(URL current, String location, int status, String method) {
        if ((status != 301 && status != 302 && status != 307 && status != 308) || !"POST".equals(method) || location == null
                || location.trim().isEmpty()) {
            throw new ProtocolException("Collector redirect was refused");
        }
        try {
            URL target = new URL(current, location);
            if ((!"http".equalsIgnoreCase(target.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol()))
                    || !current.getProtocol().equalsIgnoreCase(target.getProtocol())
                    || !current.getHost().equalsIgnoreCase(target.getHost())
                    || effectivePort(current) != effectivePort(target) || target.getUserInfo() != null) {
                throw new ProtocolException("Collector redirect was refused");
            }
            return target;
        } catch (MalformedURLException exception) {
            throw new ProtocolException("Collector redirect was refused");
        }
    }

    /**
     * getPort returns -1 when no port is written, so falling back to getDefaultPort lets an
     * explicit default port compare equal to an omitted one.
     */
    private static int effectivePort(URL url) {
        return url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
    }
}
