/*
 * Stand-in for the tracker service that Config.service_url and HCConstants.service_url name, which
 * can't be reached from here. Run it as `java stubs/TrackerServer.java PORT`: it listens on
 * 127.0.0.1, prints the JSON body of each POSTed event on one line and answers 200.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TrackerServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            System.out.println(body.replaceAll("\\s*\\R\\s*", " "));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Tracker stand-in listening on http://127.0.0.1:" + args[0] + "/request");
    }
}
