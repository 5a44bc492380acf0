/*
 * Stand-in for the app's backend API, which can't be had here: the JDK's HTTP server on
 * 127.0.0.1, serving the US and the EU data center from stubs/backend.json (per data center,
 * users by token, each user's providers in order, each provider's channels). It answers
 * Providers, profile/channels and the two uploads from the request it gets.
 */
package com.dortenix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {
    private static final long IMAGE_LIMIT = 2_500_000, FILE_LIMIT = 5_000_000;

    private final JsonObject data;
    private final HttpServer server;
    /** Each request as "DC METHOD path Authorization". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The uploaded files kept, by the uuid given to each. */
    public final Map<String, byte[]> kept = new ConcurrentHashMap<>();

    public BackendStub() throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                BackendStub.class.getResourceAsStream("/backend.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The API base URL of a data center, "US" or "EU". */
    public String url(String dataCenter) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + dataCenter.toLowerCase() + "/api/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/", 5);
            String dataCenter = path.length == 5 ? path[1].toUpperCase() : "";
            String call = path.length == 5 ? path[4] : "";
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            requests.add(dataCenter + " " + exchange.getRequestMethod() + " " + call + " " + authorization);
            if (!data.has(dataCenter) || !path[2].equals("api") || !path[3].equals("v1")) {
                send(exchange, 404, "");
                return;
            }
            JsonObject users = data.getAsJsonObject(dataCenter);
            String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
            if (!users.has(token)) {
                send(exchange, 401, "");
                return;
            }
            JsonObject providers = users.getAsJsonObject(token);
            if (call.equals("Providers")) {
                JsonArray ids = new JsonArray();
                providers.keySet().forEach(ids::add);
                send(exchange, 200, ids.toString());
            } else if (call.equals("profile/channels")) {
                String query = exchange.getRequestURI().getQuery();
                String provider = query != null && query.startsWith("providerUuid=") ? query.substring(13) : "";
                JsonArray channels = new JsonArray();
                if (providers.has(provider)) {
                    providers.getAsJsonArray(provider).forEach(channel -> {
                        JsonObject item = new JsonObject();
                        item.add("channel", channel);
                        channels.add(item);
                    });
                }
                send(exchange, 200, channels.toString());
            } else if (call.equals("Resources/UploadImage") || call.equals("Resources/UploadFile")) {
                upload(exchange, call.endsWith("Image") ? IMAGE_LIMIT : FILE_LIMIT);
            } else {
                send(exchange, 404, "");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, String.valueOf(e));
        }
    }

    /** Keeps the multipart part "file"; over the limit it answers 500. */
    private void upload(HttpExchange exchange, long limit) throws IOException {
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!boundary.find()) {
            send(exchange, 400, "no boundary");
            return;
        }
        // ISO-8859-1 keeps one char a byte, so the part's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        for (String part : body.split(Pattern.quote("\r\n" + delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher disposition = Pattern.compile("name=\"file\"(?:; filename=\"([^\"]*)\")?").matcher(part);
            if (headersEnd < 0 || !disposition.find() || disposition.start() > headersEnd) {
                continue;
            }
            byte[] file = part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (file.length > limit) {
                send(exchange, 500, "{\"message\":\"file too big\"}");
                return;
            }
            String uuid = UUID.randomUUID().toString();
            kept.put(uuid, file);
            JsonObject answer = new JsonObject();
            answer.addProperty("uuid", uuid);
            answer.addProperty("fileName", disposition.group(1));
            answer.addProperty("size", file.length);
            answer.addProperty("communityUuid", exchange.getRequestHeaders().getFirst("CommunityUuid"));
            send(exchange, 200, answer.toString());
            return;
        }
        send(exchange, 400, "no part named file");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
