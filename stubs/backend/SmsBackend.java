// Stand-in for the SMS backend that HomeFragment calls (https://sms-backend.example/, not reachable here):
// it prices one SMS for a few countries and keeps accepted messages in an outbox instead of handing
// them to an SMS carrier.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves two request paths on the loopback interface: one answers "ok," plus the price for the
 * given country code, the other checks a time-based MD5 secret and needs a number and text before
 * storing them with the user id in the outbox. Each request's raw query is decoded into a map by
 * query and answered by reply with status 200, refusals included.
 */
public class SmsBackend {

    /** Price of one SMS in USD, by lower-case ISO country code. */
    public static final Map<String, String> PRICES = Map.of("us", "0.0070", "gb", "0.0400", "de", "0.0900");

    /** Accepted messages: number, text, user id. */
    public final List<String[]> outbox = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;

    public SmsBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/smspricingplivo", exchange -> reply(exchange, price(query(exchange))));
        server.createContext("/sendsmsplivo", exchange -> reply(exchange, send(query(exchange))));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String price(Map<String, String> query) {
        return "ok," + PRICES.getOrDefault(String.valueOf(query.get("countrycode")), "null");
    }

    private String send(Map<String, String> query) {
        if (!secretValid(query.get("scrt"))) {
            return "refused: wrong secret";
        }
        String number = query.getOrDefault("tonumber", "");
        String message = query.getOrDefault("message", "");
        if (number.isEmpty() || message.isEmpty()) {
            return "refused: number and message are needed";
        }
        outbox.add(new String[] {number, message, query.get("userId")});
        System.out.println("SMS to " + number + " from user " + query.get("userId") + ": " + message);
        return "ok";
    }

    /** The app sends the MD5 of "<UTC hour>z<UTC minute>"; this minute's and the one before are taken. */
    private static boolean secretValid(String secret) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        for (ZonedDateTime time : List.of(now, now.minusMinutes(1))) {
            if (md5(time.getHour() + "z" + time.getMinute()).equals(secret)) {
                return true;
            }
        }
        return false;
    }

    private static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
