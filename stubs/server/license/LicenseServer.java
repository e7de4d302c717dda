// Stand-in for the maker's licence server: a small HTTP server on loopback that always refuses
// activation (it hands out a session key, then answers every activation request with a refusal).
package server.license;

import server.Loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Answers the two steps of the online activation (license.OnlineLicenseRequest): a GET with
 * do=first gets "key CRLF session id"; every POST (the encrypted request, "&", the session id) gets
 * a registration response whose Code is REFUSED and which carries no LicenseKey. The app's setting
 * url_license points at {@link #address()}.
 */
public class LicenseServer {
    public static final String REFUSED = "REFUSED";

    private final HttpServer http;

    private LicenseServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on the given port of 127.0.0.1; port 0 takes a free one. */
    public static LicenseServer start(int port) throws IOException {
        Loopback.take();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.start();
        return new LicenseServer(http);
    }

    public void stop() {
        http.stop(0);
        Loopback.give();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** host:port, the form of the setting url_license. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    private static void serve(HttpExchange ex) throws IOException {
        String reply;
        String query = ex.getRequestURI().getQuery();
        if ("GET".equals(ex.getRequestMethod()) && query != null && query.contains("do=first")) {
            reply = UUID.randomUUID().toString().replace("-", "") + "\r\n" + UUID.randomUUID().toString();
        } else {
            drain(ex.getRequestBody());
            reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><registration_response><Code>" + REFUSED
                    + "</Code></registration_response>";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buf = new byte[4096];
        while (in.read(buf) >= 0) {
            // the request is refused whatever it holds
        }
        in.close();
    }

    /** Runs the server by itself: java server.license.LicenseServer [port]. */
    public static void main(String[] args) throws IOException {
        LicenseServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.address());
    }
}
