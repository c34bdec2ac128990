// Stand-in for the PNR-status web service that RailPNRApiHelper asks (GET <base URL><pnr>, one
// JSON object): an HTTP server on loopback that answers from a bookings data file, a JSON object
// whose keys are PNRs and whose values are the bookings ("tnum", "tname", "tdate" dd-MM-yyyy,
// "class", "from", "to", "charted", "pax": [{"coach", "berth", "status"}]). A PNR in the file
// gets "ok":"1", its "pnr" and the booking; any other gets "ok":"0".
// Run: java pnrservice.PnrStatusServer <bookings file> [port]; the app reads the printed base URL
// from the system property railpnrapi.url.
package pnrservice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PnrStatusServer {
    /** Starts the server on a loopback port (0: any free one) and returns its base URL. */
    public static String start(String bookingsFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String pnr = exchange.getRequestURI().getPath().substring(1);
            JsonObject answer;
            try (Reader in = Files.newBufferedReader(Paths.get(bookingsFile), StandardCharsets.UTF_8)) {
                JsonObject booking = new Gson().fromJson(in, JsonObject.class).getAsJsonObject(pnr);
                answer = booking == null ? new JsonObject() : booking.deepCopy();
                answer.addProperty("ok", booking == null ? "0" : "1");
                if (booking != null) {
                    answer.addProperty("pnr", pnr);
                }
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }
}
