/*
 * Stand-in for the admin REST API server that logintc-sync talks to. It is not that service: no
 * such server can be had here, so this small one serves the same protocol (the paths, keys and
 * statuses that com.bridatra.logintc.LoginTC uses) for trying and testing the sync jobs. It keeps
 * everything in memory, starting empty, and prints each action that a sync job performs.
 *
 * Start it from the project folder, after the build:
 *   java -cp target/logintc-sync.jar stubs/AdminApiServer.java [--keystore FILE PASSWORD] PORT API_KEY DOMAIN_ID...
 * With --keystore it serves https with the key in that PKCS12 keystore, else plain http.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminApiServer {

    private static final Pattern JOB_PATH = Pattern.compile("/api/asyncjobs/([^/]+)");
    private static final Pattern SYNC_PATH = Pattern.compile("/api/domains/([^/]+)/users/sync");

    private static String apiKey = null;
    /** The organization's users by username; only the job thread touches these maps. */
    private static final Map<String, JSONObject> users = new HashMap<>();
    /** Each known domain's member usernames. */
    private static final Map<String, Set<String>> domains = new HashMap<>();
    private static final Map<String, Set<String>> groups = new HashMap<>();
    private static final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
    /** Jobs run one at a time, each off the request thread. */
    private static final ExecutorService jobRunner = Executors.newSingleThreadExecutor();

    public static void main(String[] args) throws Exception {
        int a = 0;
        SSLContext ssl = null;
        if (args.length > 0 && args[0].equals("--keystore")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(args[1])) {
                keyStore.load(in, args[2].toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, args[2].toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            a = 3;
        }
        if (args.length < a + 3) {
            System.err.println("usage: AdminApiServer [--keystore FILE PASSWORD] PORT API_KEY DOMAIN_ID...");
            System.exit(1);
        }
        int port = Integer.parseInt(args[a]);
        apiKey = args[a + 1];
        for (int i = a + 2; i < args.length; i++) {
            domains.put(args[i], new TreeSet<>());
        }

        HttpServer server;
        if (ssl != null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        }
        server.createContext("/api/", AdminApiServer::handle);
        server.start();
        System.out.println(String.format("Admin API stand-in listening on %s port %d, domains %s",
                ssl != null ? "https" : "http", port, domains.keySet()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Matcher matcher = null;
            if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, error("unauthorized", "Missing or invalid API key."));
            } else if (method.equals("GET") && (matcher = JOB_PATH.matcher(path)).matches()) {
                JSONObject job = jobs.get(matcher.group(1));
                if (job == null) {
                    reply(exchange, 404, error("not_found", "No such job."));
                } else {
                    synchronized (job) {
                        reply(exchange, 200, job);
                    }
                }
            } else if (method.equals("POST") && (matcher = SYNC_PATH.matcher(path)).matches()) {
                String domainId = matcher.group(1);
                if (!domains.containsKey(domainId)) {
                    reply(exchange, 404, error("not_found", "No such domain."));
                    return;
                }
                JSONObject body = null;
                try {
                    body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    body.getJSONArray("users");
                    if (!body.getString("syncMode").matches("add_only|remove|delete")
                            || !body.getString("syncTokenMode").matches("do_not_issue_token|issue_token_with_email|issue_token_without_email")) {
                        throw new JSONException("Unknown syncMode or syncTokenMode.");
                    }
                } catch (JSONException e) {
                    reply(exchange, 400, error("bad_request", e.getMessage()));
                    return;
                }
                byte[] id = new byte[20];
                new SecureRandom().nextBytes(id);
                JSONObject job = new JSONObject();
                job.put("id", String.format("%040x", new java.math.BigInteger(1, id)));
                job.put("type", "SyncUsersJob");
                job.put("status", "Created");
                job.put("dtCreated", now());
                jobs.put(job.getString("id"), job);
                JSONObject request = body;
                jobRunner.submit(() -> runSync(job, domainId, request));
                synchronized (job) {
                    reply(exchange, 202, job);
                }
            } else {
                reply(exchange, 404, error("not_found", "No such resource."));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, error("internal_error", e.toString()));
        }
    }

    /**
     * Works out every action first, so that totalActions is known, then performs them in order.
     */
    private static void runSync(JSONObject job, String domainId, JSONObject body) {
        String jobId = job.getString("id");
        set(job, "status", "In Progress");
        set(job, "dtStarted", now());

        JSONArray listed = body.getJSONArray("users");
        for (int i = 0; i < listed.length(); i++) {
            JSONObject user = listed.getJSONObject(i);
            if (user.isNull("username") || user.isNull("email")) {
                String who = user.isNull("username") ? user.optString("name", user.optString("email", "#" + i)) : user.getString("username");
                set(job, "errorCode", "invalid_user");
                set(job, "errorMessage", String.format("User %s has no %s.", who, user.isNull("username") ? "username" : "email"));
                set(job, "status", "Failed");
                set(job, "dtCompleted", now());
                System.out.println(String.format("[job %s] failed: %s", jobId, job.getString("errorMessage")));
                return;
            }
        }

        String mode = body.getString("syncMode");
        String tokenMode = body.getString("syncTokenMode");
        String group = body.optString("group", null);
        Set<String> members = domains.get(domainId);
        Map<String, Runnable> actions = new LinkedHashMap<>();
        Set<String> listedNames = new TreeSet<>();
        List<String> added = new ArrayList<>();
        List<String> removed = new ArrayList<>();

        for (int i = 0; i < listed.length(); i++) {
            JSONObject user = listed.getJSONObject(i);
            String username = user.getString("username");
            listedNames.add(username);
            JSONObject existing = users.get(username);
            if (existing == null || !existing.similar(user)) {
                actions.put(String.format("%s user %s (%s, %s)", existing == null ? "Created" : "Updated", username,
                        user.opt("name"), user.getString("email")), () -> users.put(username, user));
            }
            if (!members.contains(username)) {
                added.add(username);
                actions.put(String.format("Added user %s to domain %s", username, domainId), () -> members.add(username));
                if (!tokenMode.equals("do_not_issue_token")) {
                    actions.put(String.format("Issued token to user %s %s", username, tokenMode.equals("issue_token_with_email")
                            ? "and emailed it to " + user.getString("email") : "without email"), () -> { });
                }
            }
            if (group != null && !groups.getOrDefault(group, new TreeSet<>()).contains(username)) {
                actions.put(String.format("Put user %s in group %s", username, group),
                        () -> groups.computeIfAbsent(group, g -> new TreeSet<>()).add(username));
            }
        }

        if (!mode.equals("add_only")) {
            List<String> leaving = new ArrayList<>(members);
            leaving.removeAll(listedNames);
            int maxRemoveActions = body.optInt("maxRemoveActions", 0);
            if (leaving.size() > maxRemoveActions) {
                System.out.println(String.format("[job %s] %d remove action(s) exceed maxRemoveActions %d: none is made",
                        jobId, leaving.size(), maxRemoveActions));
            } else {
                for (String username : leaving) {
                    removed.add(username);
                    if (mode.equals("delete")) {
                        actions.put(String.format("Deleted user %s from the organization", username), () -> {
                            users.remove(username);
                            domains.values().forEach(domain -> domain.remove(username));
                            groups.values().forEach(g -> g.remove(username));
                        });
                    } else {
                        actions.put(String.format("Removed user %s from domain %s", username, domainId), () -> members.remove(username));
                    }
                }
            }
        }

        if (body.has("emailNotification")) {
            // The notification action also has an empty body, so no email goes to this address.
            // Only the printed line records who would have been told.
            actions.put(String.format("Sent notification to %s: added %s, removed %s", body.getString("emailNotification"),
                    added, removed), () -> { });
        }

        set(job, "totalActions", actions.size());
        set(job, "completedActions", 0);
        int completed = 0;
        for (Map.Entry<String, Runnable> action : actions.entrySet()) {
            action.getValue().run();
            System.out.println(String.format("[job %s] %s", jobId, action.getKey()));
            set(job, "completedActions", ++completed);
        }
        set(job, "status", "Completed");
        set(job, "dtCompleted", now());
        System.out.println(String.format("[job %s] completed %d action(s)", jobId, completed));
    }

    private static void set(JSONObject job, String key, Object value) {
        synchronized (job) {
            job.put(key, value);
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject error(String code, String message) {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
