/*
 * Stands in for the app's server, which is not served here: JSON over HTTP on a port of this
 * machine, computed from the data file beside it (data.json).
 * - Protocol 1037 (browse-task reward): for a task it knows (extraParam) it grants the chapters
 *   that follow chapterId; an unknown task is refused with a message.
 * - Protocol 3721 (the offer held for a costKey): the offer's pay ways and item, with the seconds
 *   left until its end time; an unknown costKey gets an answer without them.
 * By hand, from the project root: java -cp <gson jar> stubs/com/tormelin/server/AppServer.java [port] [data file]
 */
package com.tormelin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class AppServer {

    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_DATA_FILE = "stubs/com/tormelin/server/data.json";
    public static final int RESULT_OK = 10000;
    public static final int RESULT_UNKNOWN_TASK = 10001;

    private final HttpServer server;
    private final JsonObject data;

    private AppServer(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts on this port of 127.0.0.1 (0 picks a free one) with the default data file. */
    public static AppServer start(int port) throws IOException {
        return start(port, Path.of(DEFAULT_DATA_FILE));
    }

    public static AppServer start(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AppServer appServer = new AppServer(server, data);
        server.createContext("/", appServer::handle);
        server.start();
        return appServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        JsonObject answer;
        if (path.equals("/1037")) {
            answer = browseReward(query.get("extraParam"), query.get("chapterId"));
        } else if (path.equals("/3721")) {
            answer = offer(query.get("costKey"));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Protocol 1037: the task's chapters after chapterId, as comma-separated ids. */
    private JsonObject browseReward(String extraParam, String chapterId) {
        JsonObject answer = new JsonObject();
        JsonObject tasks = data.getAsJsonObject("browseTasks");
        if (extraParam == null || !tasks.has(extraParam)) {
            answer.addProperty("resultState", RESULT_UNKNOWN_TASK);
            answer.addProperty("errMsg", data.get("unknownTaskMessage").getAsString());
            return answer;
        }
        JsonObject task = tasks.getAsJsonObject(extraParam);
        int count = task.get("rewardChapters").getAsInt();
        long firstChapter = Long.parseLong(chapterId) + 1;
        StringBuilder chapterIds = new StringBuilder();
        for (long id = firstChapter; id < firstChapter + count; id++) {
            chapterIds.append(chapterIds.length() == 0 ? "" : ",").append(id);
        }
        answer.addProperty("resultState", RESULT_OK);
        answer.addProperty("rewardType", task.get("rewardType").getAsInt());
        answer.addProperty("rewardChapterIds", chapterIds.toString());
        answer.addProperty("errMsg", String.format(task.get("message").getAsString(), count));
        return answer;
    }

    /** Protocol 3721: the offer's pay ways and item, each item with its costKey and seconds left. */
    private JsonObject offer(String costKey) {
        JsonObject answer = new JsonObject();
        JsonObject offers = data.getAsJsonObject("offers");
        if (costKey == null || !offers.has(costKey)) {
            return answer;
        }
        JsonObject offer = offers.getAsJsonObject(costKey);
        long secondsLeft = Duration.between(Instant.now(), Instant.parse(offer.get("endTime").getAsString())).getSeconds();
        JsonObject activeData = new JsonObject();
        activeData.addProperty("costKey", costKey);
        activeData.addProperty("actLeftTime", Math.max(0, secondsLeft));
        for (Map.Entry<String, JsonElement> field : offer.entrySet()) {
            if (field.getKey().equals("endTime")) {
                continue;
            }
            JsonElement value = field.getValue().deepCopy();
            if (value.isJsonObject()) {
                value.getAsJsonObject().add("activeData", activeData);
            }
            answer.add(field.getKey(), value);
        }
        return answer;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dataFile = Path.of(args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
        AppServer server = start(port, dataFile);
        System.out.println("App server replacement on http://127.0.0.1:" + server.getPort() + " (data: " + dataFile + ")");
    }
}
