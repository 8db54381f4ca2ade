/*
 * Stand-in for the ad and news backend that the library talks to; not the real server. It answers
 * from the files of a data folder and makes up no answer of its own. See the README.
 *
 *   java stubs/server/com/aigestudio/stubs/StubServer.java PORT DATA_DIR
 */
package com.aigestudio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Listens on 127.0.0.1 only. Data folder:
 * adv/AD_POS.json (ad config at /adv/dgfly, or at / with ad_pos), index.json (operation config at
 * /index.php, or at / with prcs), category.json (get_category.php), list/CHANEL_ID.json
 * (get_list.php), log.json (new_log.php, optional), any other path as a file. In .json files
 * "{server}" reads as this server's host:port.
 */
public final class StubServer {
    /** Every request, as path?query, in the order it came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Path data;
    private final HttpServer server;

    public StubServer(int port, String dataDir) throws IOException {
        data = Paths.get(dataDir).toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Stand-in server on " + stub.address() + " serving " + stub.data);
    }

    /** host:port, the value for the omni.server setting. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String line = null == query ? path : path + "?" + query;
        System.out.println(line);
        requests.add(line);
        Map<String, String> params = parse(query);
        String name = path.substring(path.lastIndexOf('/') + 1);
        switch (name) {
            case "get_msg.php":
                String token = new BigInteger(128, random).toString(16);
                String type = String.valueOf(1 + random.nextInt(9));
                tokens.put(token, type);
                reply(exchange, 200, ("{\"token\":\"" + token + "\",\"type\":\"" + type + "\"}").getBytes(StandardCharsets.UTF_8));
                return;
            case "get_category.php":
            case "get_list.php":
                // An unknown token is answered with a plain number, an error code
                if (!String.valueOf(params.get("type")).equals(tokens.get(String.valueOf(params.get("token"))))) {
                    reply(exchange, 200, "401".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                file(exchange, name.equals("get_list.php") ? "list/" + params.get("chanel_id") + ".json" : "category.json");
                return;
            case "new_log.php":
                if (Files.isRegularFile(data.resolve("log.json"))) file(exchange, "log.json");
                else reply(exchange, 200, "0".getBytes(StandardCharsets.UTF_8));
                return;
            case "dgfly":
                file(exchange, "adv/" + params.get("ad_pos") + ".json");
                return;
            case "index.php":
                file(exchange, "index.json");
                return;
        }
        if (path.equals("/") && params.containsKey("ad_pos")) file(exchange, "adv/" + params.get("ad_pos") + ".json");
        else if (path.equals("/") && params.containsKey("prcs")) file(exchange, "index.json");
        else file(exchange, path.substring(1));
    }

    private void file(HttpExchange exchange, String relative) throws IOException {
        Path file = data.resolve(relative).normalize();
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file);
        if (file.toString().endsWith(".json"))
            body = new String(body, StandardCharsets.UTF_8).replace("{server}", address()).getBytes(StandardCharsets.UTF_8);
        reply(exchange, 200, body);
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (null != query) for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return params;
    }
}
