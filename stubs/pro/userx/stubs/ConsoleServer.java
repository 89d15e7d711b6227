/*
 * Stand-in for the recording console that DownloadService and UploadService talk to: a small HTTP
 * server on 127.0.0.1. It knows its accounts from a file (stubs/accounts.txt: per API key either
 * "active" with the client configuration as JSON, or "inactive" with a block period in
 * milliseconds), answers api/getConfigs from it, and keeps every upload that an active key sends
 * (api/appevent, api/uploadAppIcon, api/uploadCrash, api/uploadSession) as one file per request,
 * <data folder>/<key>/<kind>-<n>.json. Unknown keys are refused with 403.
 * Run it on its own with `java stubs/pro/userx/stubs/ConsoleServer.java [port] [accounts] [data]`
 * (8089, stubs/accounts.txt and target/console by default), or start it from a test with start().
 * Point the SDK at it with -Duserx.console.url=http://127.0.0.1:<port>/.
 */
package pro.userx.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ConsoleServer implements AutoCloseable {

    private static final String[] UPLOADS = {"appevent", "uploadAppIcon", "uploadCrash", "uploadSession"};

    private final HttpServer server;
    private final Path dataDir;
    private final Map<String, String[]> accounts = new HashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();

    private ConsoleServer(int port, Path accountsFile, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        List<String> lines = Files.readAllLines(accountsFile, StandardCharsets.UTF_8);
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            // key, state, then the configuration or the period
            String[] parts = trimmed.split("\\s+", 3);
            accounts.put(parts[0], parts);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/getConfigs", this::getConfigs);
        for (final String kind : UPLOADS) {
            server.createContext("/api/" + kind, exchange -> upload(exchange, kind));
        }
    }

    public static ConsoleServer start(int port, Path accountsFile, Path dataDir) throws IOException {
        ConsoleServer console = new ConsoleServer(port, accountsFile, dataDir);
        console.server.start();
        return console;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Where the uploads are kept, a folder per key. */
    public Path dataDir() {
        return dataDir;
    }

    /** The base URL to give the SDK as userx.console.url. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private void getConfigs(HttpExchange exchange) throws IOException {
        readBody(exchange);
        String[] account = accounts.get(exchange.getRequestHeaders().getFirst("Api-Key"));
        if (account == null) {
            answer(exchange, 403, "{\"status\":\"ERROR\",\"errorCode\":\"OTHER_ERROR\"}");
        } else if ("active".equals(account[1])) {
            answer(exchange, 200, "{\"status\":\"OK\",\"data\":" + account[2] + "}");
        } else {
            answer(exchange, 200, "{\"status\":\"ERROR\",\"errorCode\":\"ACCOUNT_INACTIVE\",\"data\":{\"millis\":" + account[2] + "}}");
        }
    }

    private void upload(HttpExchange exchange, String kind) throws IOException {
        byte[] body = readBody(exchange);
        String key = exchange.getRequestHeaders().getFirst("Api-Key");
        String[] account = accounts.get(key);
        if (account == null) {
            answer(exchange, 403, "{\"status\":\"ERROR\",\"errorCode\":\"OTHER_ERROR\"}");
        } else if ("active".equals(account[1])) {
            Path folder = dataDir.resolve(key);
            Files.createDirectories(folder);
            Files.write(folder.resolve(kind + "-" + sequence.incrementAndGet() + ".json"), body);
            answer(exchange, 200, "{\"status\":\"OK\"}");
        } else {
            answer(exchange, 200, "{\"status\":\"ERROR\",\"errorCode\":\"ACCOUNT_INACTIVE\"}");
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path accounts = Paths.get(args.length > 1 ? args[1] : "stubs/accounts.txt");
        Path data = Paths.get(args.length > 2 ? args[2] : "target/console");
        ConsoleServer console = start(port, accounts, data);
        System.out.println("Console stand-in at " + console.url() + ", keeping uploads in " + data);
    }
}
