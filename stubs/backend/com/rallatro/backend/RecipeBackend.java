/*
 * Stand-in for the recipe backend, which cannot be had here. A small HTTP server on
 * 127.0.0.1:18080 (the port that the app's settings name) that computes every answer from
 * stubs/backend/backend-data.json:
 *   GET /status/{app code}        the status config of that app (Config's short keys), else 404
 *   GET /apps                     the promoted-apps feed, {"entries": [...]}
 *   GET /recipes?keyword=&limit=&skip=
 *                                 recipes whose tags or title words hold every "_"-separated part
 *                                 of the keyword (any case), paged: {"blobUrl", "recipes"}
 *   GET /recipes/{id}             one recipe's details {ingNam, ingQty, steps, tag}, else 404
 *   GET /images/{name}            a plain placeholder image
 * Tests may change the loaded data through data() while it runs.
 */
package com.rallatro.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RecipeBackend {

    public static final int PORT = 18080;
    private static final Path DIR = Paths.get("stubs", "backend");
    private static final String BASE = "http://127.0.0.1:" + PORT;

    private final HttpServer server;
    private final JsonObject data;

    private RecipeBackend() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(DIR.resolve("backend-data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static RecipeBackend start() throws IOException {
        return new RecipeBackend();
    }

    public void stop() {
        server.stop(0);
    }

    /** The loaded data: "status" by app code, "apps", and "recipes". */
    public JsonObject data() {
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        try {
            if (path.length == 3 && path[1].equals("status")) {
                JsonElement status = data.getAsJsonObject("status").get(path[2]);
                sendJson(exchange, status);
            } else if (path.length == 2 && path[1].equals("apps")) {
                JsonObject feed = new JsonObject();
                feed.add("entries", data.get("apps"));
                sendJson(exchange, feed);
            } else if (path.length == 2 && path[1].equals("recipes")) {
                sendJson(exchange, search(query(exchange.getRequestURI().getRawQuery())));
            } else if (path.length == 3 && path[1].equals("recipes")) {
                sendJson(exchange, details(path[2]));
            } else if (path.length == 3 && path[1].equals("images")) {
                send(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve("placeholder.png")));
            } else {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject search(Map<String, String> query) {
        List<String> parts = Arrays.asList(query.get("keyword").toLowerCase(Locale.ROOT).split("_"));
        int limit = Integer.parseInt(query.get("limit"));
        int skip = Integer.parseInt(query.get("skip"));
        JsonArray page = new JsonArray();
        int matched = 0;
        for (JsonElement element : data.getAsJsonArray("recipes")) {
            JsonObject recipe = element.getAsJsonObject();
            if (!matches(recipe, parts) || matched++ < skip || page.size() >= limit) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.add("_id", recipe.get("_id"));
            row.add("title", recipe.get("title"));
            row.add("imgTyp", recipe.get("imgTyp"));
            page.add(row);
        }
        JsonObject result = new JsonObject();
        result.addProperty("blobUrl", BASE + "/images/");
        result.add("recipes", page);
        return result;
    }

    private static boolean matches(JsonObject recipe, List<String> parts) {
        List<String> words = new ArrayList<String>(Arrays.asList(
                recipe.get("title").getAsString().toLowerCase(Locale.ROOT).split("\\s+")));
        for (JsonElement tag : recipe.getAsJsonArray("tag")) {
            words.add(tag.getAsString().toLowerCase(Locale.ROOT));
        }
        return words.containsAll(parts);
    }

    private JsonObject details(String id) {
        for (JsonElement element : data.getAsJsonArray("recipes")) {
            JsonObject recipe = element.getAsJsonObject();
            if (recipe.get("_id").getAsString().equals(id)) {
                JsonObject result = new JsonObject();
                for (String key : new String[] {"ingNam", "ingQty", "steps", "tag"}) {
                    result.add(key, recipe.get(key));
                }
                return result;
            }
        }
        return null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, JsonElement body) throws IOException {
        if (body == null) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
