// Stand-in for the club web app's server (app.example), which can't be reached here: an HTTP server on
// 127.0.0.1 that takes the app's API calls, keeps what it is sent and prints it.
package clubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClubServer {
    // push registrations by membersaid: sysid, orgsaid, onesignalid and the authtoken they came with
    public final Map<String, Map<String, String>> pushIds = new ConcurrentHashMap<>();
    // the latest position by sysid: "lat,long"
    public final Map<String, String> positions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ClubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/onesignalid", exchange -> {
            Map<String, String> query = query(exchange);
            query.put("authtoken", exchange.getRequestHeaders().getFirst("Authorization"));
            pushIds.put(query.get("membersaid"), query);
            answer(exchange, "push id of " + query.get("membersaid") + ": " + query);
        });
        server.createContext("/api/crewtracker", exchange -> {
            Map<String, String> query = query(exchange);
            positions.put(query.get("sysid"), query.get("lat") + "," + query.get("long"));
            answer(exchange, "position of " + query.get("sysid") + ": " + positions.get(query.get("sysid")));
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String kept) throws IOException {
        System.out.println("club server kept " + kept);
        byte[] body = kept.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
