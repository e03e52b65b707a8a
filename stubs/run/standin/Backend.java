package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app's backend, on this machine's loopback address: answers the config,
 * bantuan and struk endpoints from the JSON files of its data folder (stubs/data). struk looks up
 * the transaction ids asked for and echoes refid; an id it doesn't hold gets status "gagal" with
 * errorCode 404 and a description, and a transaction kept with an errorCode gets that code and its
 * description. Each request's path and form fields are kept in requests.
 */
public class Backend {

    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final File data;

    public Backend(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        handle("/config", form -> ok(read("config.json")));
        handle("/bantuan", form -> ok(read("bantuan.json")));
        handle("/struk", this::struk);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private JsonObject struk(Map<String, String> form) throws IOException {
        JsonObject transaksi = read("transaksi.json").getAsJsonObject();
        JsonArray struk = new JsonArray();
        JsonArray ids = JsonParser.parseString(form.get("id_trx")).getAsJsonArray();
        for (JsonElement id : ids) {
            if (!transaksi.has(id.getAsString())) return error(404, "Transaksi " + id.getAsString() + " tidak ditemukan.");
            JsonObject entry = transaksi.getAsJsonObject(id.getAsString());
            if (entry.has("errorCode")) return error(entry.get("errorCode").getAsInt(), entry.get("description").getAsString());
            struk.add(entry);
        }
        JsonObject result = new JsonObject();
        result.add("trxID", ids.get(0));
        result.addProperty("refid", Integer.parseInt(form.get("refid")));
        result.add("struk", struk);
        return ok(result);
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    private static JsonObject error(int errorCode, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("status", "gagal");
        error.addProperty("errorCode", errorCode);
        error.addProperty("description", description);
        return error;
    }

    private static JsonObject ok(JsonElement result) {
        JsonObject response = new JsonObject();
        response.addProperty("status", "ok");
        response.addProperty("errorCode", 0);
        response.add("result", result);
        return response;
    }

    /** Records each request (its path and form fields), then answers it. */
    private void handle(String path, Answer answer) {
        server.createContext(path, exchange -> {
            Map<String, String> form = new HashMap<>();
            form.put("path", exchange.getRequestURI().getPath());
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : request.split("&")) {
                String[] field = pair.split("=", 2);
                if (field.length == 2) form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
            }
            requests.add(form);
            reply(exchange, answer.answer(form));
        });
    }

    private interface Answer {
        JsonObject answer(Map<String, String> form) throws IOException;
    }

    private static void reply(HttpExchange exchange, JsonObject response) throws IOException {
        byte[] body = new Gson().toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
