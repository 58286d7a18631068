/*
 * Stand-in for the license site, a licence server that cannot be reached here: a loopback HTTP
 * server that serves the login form with a session cookie and a fresh hidden token, and refuses
 * every login. It logs nobody in and serves no license.
 * On its own: java stubs/site/licensesite/LicenseSite.java PORT
 */
package licensesite;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class LicenseSite {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // GET shows the form; POST refuses with the form again (200, never the 302 of a login).
        server.createContext("/login", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String token = UUID.randomUUID().toString().replace("-", "");
            byte[] form = ("<html><body><form action=\"/login\" method=\"post\">\n"
                    + "<input type=\"hidden\" name=\"authenticity_token\" value=\"" + token + "\" />\n"
                    + "<input type=\"text\" name=\"login\" />\n"
                    + "<input type=\"password\" name=\"password\" />\n"
                    + "</form></body></html>\n").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID().toString().replace("-", ""));
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, form.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(form);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("License site stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
