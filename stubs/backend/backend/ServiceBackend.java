/*
 * Stand-in for the app's backend (the service that calls are forwarded to), which can't be had
 * here: a small HTTP server on the JDK's own, answering the JSON bodies HttpTask posts.
 * Start: ServiceBackend PORT [CALLS_FILE]; CALLS_FILE has a line "msisdn;calling_number;yyyy-MM-dd HH:mm:ss"
 * for each call the network forwarded. POST /call {"msisdn","calling_number","call_date"} stands
 * for the network forwarding one more.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceBackend {

    /** One account per device number: its id, push token and whether it is configured. */
    private static class Account {
        int id;
        String pushToken;
        boolean configured;
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> calls = new HashMap<>();
    /** Each request served, as "file body", for whoever checks what the app sent. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private ServiceBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static ServiceBackend start(int port, Path callsFile) throws IOException {
        ServiceBackend backend = new ServiceBackend(port);
        if (callsFile != null) {
            for (String line : Files.readAllLines(callsFile, StandardCharsets.UTF_8)) {
                String[] fields = line.split(";");
                if (fields.length == 3) {
                    backend.recordCall(fields[0].trim(), fields[1].trim(), fields[2].trim());
                }
            }
        }
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ServiceBackend backend = start(port, args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("Backend stand-in on " + backend.url(""));
    }

    public String url(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void recordCall(String msisdn, String callingNumber, String callDate) {
        List<Map<String, Object>> list = calls.computeIfAbsent(msisdn, k -> new ArrayList<>());
        Map<String, Object> call = new HashMap<>();
        call.put("id", list.size() + 1);
        call.put("calling_number", callingNumber);
        call.put("call_date", callDate);
        list.add(call);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(file + " " + body);
        Object answer;
        try {
            answer = answer(file, JsonParser.parseString(body).getAsJsonObject());
        } catch (RuntimeException e) {
            answer = null;
        }
        byte[] out = answer == null ? new byte[0] : new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /**
     * The answer to a request, or null for one that can't be served.
     */
    private synchronized Object answer(String file, JsonObject json) {
        String status = json.has("status") ? json.get("status").getAsString() : "";
        String msisdn = json.has("msisdn") ? json.get("msisdn").getAsString() : "";
        Account account = accounts.get(json.has("countryPrefix") ? json.get("countryPrefix").getAsString() + msisdn : "");
        switch (file) {
            case "call":
                recordCall(msisdn, json.get("calling_number").getAsString(), json.get("call_date").getAsString());
                return Collections.singletonMap("result", "ok");
            case "add_account.php":
                if (status.equals("new") && account == null) {
                    account = new Account();
                    account.id = accounts.size() + 1;
                    accounts.put(json.get("countryPrefix").getAsString() + msisdn, account);
                }
                if (account == null || !(status.equals("new") || status.equals("recall"))) {
                    return null;
                }
                account.pushToken = json.get("pushToken").getAsString();
                return Collections.singletonMap("account_id", String.valueOf(account.id));
            case "conf_account.php":
                if (account == null || !status.equals("ok")) {
                    return null;
                }
                account.configured = true;
                return Collections.singletonMap("result", "ok");
            case "update_token.php":
                if (account == null) {
                    return null;
                }
                account.pushToken = status;
                return Collections.singletonMap("result", "ok");
            case "list_call.php":
                if (!status.equals("data")) {
                    return null;
                }
                return Collections.singletonMap("item", calls.getOrDefault(msisdn, Collections.emptyList()));
            default:
                return null;
        }
    }
}
