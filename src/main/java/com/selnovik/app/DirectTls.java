/*
 * Performs one HTTPS request to a fixed IP address while using a host name for SNI and certificate
 * verification, then parses the HTTP/1.1 reply itself. request validates its inputs and connects a
 * raw TCP socket, then wraps it in TLS and writes a hand-built request that asks the server to
 * close the connection. It hands the stream to read, which uses line and copy to parse the status
 * line, headers and body. The body may be chunked, length-delimited or read to end of stream. One
 * shared daemon scheduler closes each socket after an overall deadline, and every body is capped
 * at LIMIT.
 */
package com.selnovik.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class DirectTls {
    /**
     * 512 KiB, i.e. 524288 bytes; Api.normal applies the same cap.
     */
    static final int LIMIT = 512 * 1024;
    static final class Response { final int code; final String body; Response(int c, String b) { code = c; body = b; } }
    /**
     * A single daemon thread serves all requests, so pending deadlines do not keep the JVM alive.
     */
    private static final java.util.concurrent.ScheduledExecutorService deadlines =
        java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "SELNOVIK TLS deadline"); t.setDaemon(true); return t;
        });
    static Response request(String host, String address, String path, String token, byte[] body) throws java.io.IOException { return request(host, address, path, token, body, 15000); }
    static Response request(String host, String address, String path, String token, byte[] body, int timeoutMs) throws java.io.IOException {
        // Rejects CR or LF in the path so it cannot add header lines; the token must be exactly 43
        // characters of A–Z, a–z, 0–9, '_' and '-'.
        if (!host.matches("[a-z0-9.-]+") || !path.startsWith("/") || path.indexOf('\r') >= 0 ||
            path.indexOf('\n') >= 0 || !token.matches("[A-Za-z0-9_-]{43}") ||
            timeoutMs < 1000 || timeoutMs > 900000) throw new java.io.IOException("Invalid request");
        java.net.Socket tcp = new java.net.Socket();
        // setSoTimeout bounds only each single read, so this closes the socket after a total
        // deadline: timeout plus 5 s, but at least 30 s (15000 gives 30000, 900000 gives 905000).
        java.util.concurrent.ScheduledFuture<?> deadline = deadlines.schedule(() -> {
            try { tcp.close(); } catch (java.io.IOException ignored) {}
        }, Math.max(30000L, timeoutMs + 5000L), java.util.concurrent.TimeUnit.MILLISECONDS);
        try {
            // The connect timeout is capped at 7 s even for long requests.
            tcp.connect(new java.net.InetSocketAddress(address, 443), Math.min(7000, timeoutMs)); tcp.setSoTimeout(timeoutMs);
            // autoClose is true, so closing tls also closes tcp.
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(tcp, host, 443, true);
            try (tls) {
                SSLParameters parameters = tls.getSSLParameters();
                // HTTPS identification checks the certificate against host, not against the
                // numeric address that was dialed.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                parameters.setServerNames(java.util.Collections.singletonList(new SNIHostName(host)));
                tls.setSSLParameters(parameters); tls.startHandshake();
                OutputStream out = tls.getOutputStream();
                // Connection: close lets read take an unframed body up to end of stream; identity
                // encoding keeps the body uncompressed.
                StringBuilder request = new StringBuilder(body == null ? "GET " : "POST ").append(path).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(host).append("\r\n")
                    .append("Authorization: Bearer ").append(token).append("\r\n")
                    .append("Accept: application/json\r\n").append("Accept-Encoding: identity\r\n")
                    .append("Connection: close\r\n");
                if (body != null) request.append("Content-Type: application/json\r\nContent-Length: ").append(body.length).append("\r\n");
                request.append("\r\n"); out.write(request.toString().getBytes(StandardCharsets.US_ASCII));
                if (body != null) out.write(body); out.flush();
                return read(new BufferedInputStream(tls.getInputStream()));
            }
        } finally { deadline.cancel(false); tcp.close(); }
    }
    static void copy(InputStream in, ByteArrayOutputStream out, long count) throws java.io.IOException {
        // The check is against the space left under LIMIT: with 500000 bytes buffered, a count of
        // 30000 exceeds the 24288 remaining and fails.
        if (count < 0 || count > LIMIT - out.size()) throw new java.io.IOException("Response too large");
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int n = in.read(buffer, 0, (int) Math.min(count, buffer.length));
            if (n < 0) throw new java.io.EOFException("Incomplete HTTP body");
            out.write(buffer, 0, n); count -= n;
        }
    }
    /**
     * Reads byte by byte so it never consumes body bytes after the line; a bare LF without a
     * preceding CR is rejected.
     */
    static String line(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (;;) {
            int n = in.read();
            if (n < 0) throw new java.io.EOFException("Incomplete HTTP response");
            if (n == '\n') break;
            if (out.size() >= 8192) throw new java.io.IOException("HTTP header too large");
            out.write(n);
        }
        byte[] data = out.toByteArray();
        if (data.length == 0 || data[data.length - 1] != '\r')
            throw new java.io.IOException("Invalid HTTP framing");
        return new String(data, 0, data.length - 1, StandardCharsets.US_ASCII);
    }
    static Response read(InputStream in) throws java.io.IOException {
        String status = line(in);
        if (!status.matches("HTTP/1\\.[01] [0-9]{3}.*")) throw new java.io.IOException("Invalid HTTP status");
        // The regex guarantees three digits at offsets 9–11, e.g. "HTTP/1.1 204 No Content" gives
        // 204.
        int code = Integer.parseInt(status.substring(9, 12));
        Map<String, String> headers = new HashMap<>(); int total = 0;
        for (String line; !(line = line(in)).isEmpty();) {
            // Counts characters without the CRLF, across all header lines together.
            total += line.length(); if (total > 32768) throw new java.io.IOException("HTTP headers too large");
            int colon = line.indexOf(':'); if (colon < 1) throw new java.io.IOException("Invalid HTTP header");
            String name = line.substring(0, colon).toLowerCase(Locale.ROOT), value = line.substring(colon + 1).trim();
            // A repeated length or transfer-encoding header is rejected; for other repeated names
            // the last value wins.
            if (headers.containsKey(name) && (name.equals("content-length") || name.equals("transfer-encoding")))
                throw new java.io.IOException("Ambiguous HTTP framing");
            headers.put(name, value);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            String chunked = headers.get("transfer-encoding"), lengthText = headers.get("content-length");
            if (chunked != null) {
                // Only a lone "chunked" value is accepted, and never together with Content-Length.
                if (!chunked.equalsIgnoreCase("chunked") || lengthText != null)
                    throw new java.io.IOException("Unsupported HTTP framing");
                for (;;) {
                    String token = line(in).split(";", 2)[0];
                    // At most 8 hex digits keep the size within a long; chunk extensions after ';'
                    // are dropped, and copy enforces LIMIT across all chunks.
                    if (!token.matches("[0-9A-Fa-f]{1,8}")) throw new java.io.IOException("Invalid chunk size");
                    long size = Long.parseLong(token, 16); if (size == 0) break;
                    copy(in, body, size);
                    // Each chunk's data must be followed directly by an empty CRLF line.
                    if (!line(in).isEmpty()) throw new java.io.IOException("Invalid chunk end");
                }
                // Trailer lines are read to the blank line and discarded, under their own
                // 32768-character cap.
                total = 0; do {
                    String trailer = line(in); if (trailer.isEmpty()) break;
                    total += trailer.length(); if (total > 32768) throw new java.io.IOException("Trailers too large");
                } while (true);
            } else if (lengthText != null) {
                // Up to 10 digits, so values above LIMIT reach copy, which rejects them.
                if (!lengthText.matches("[0-9]{1,10}")) throw new java.io.IOException("Invalid body length");
                copy(in, body, Long.parseLong(lengthText));
            } else {
                // With neither header, the body runs to end of stream, which the Connection: close
                // request makes well defined.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;) {
                    if (body.size() + n > LIMIT) throw new java.io.IOException("Response too large");
                    body.write(buffer, 0, n);
                }
            }
        } catch (NumberFormatException e) { throw new java.io.IOException("Invalid HTTP length", e); }
        // Decoded as UTF-8 whatever charset the headers name.
        return new Response(code, new String(body.toByteArray(), StandardCharsets.UTF_8));
    }
}
