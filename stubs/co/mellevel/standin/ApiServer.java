// Stand-in for the VPN API server, on loopback: activate (creates and keeps a user), remaining quota (the plan it is
// configured with, counted per user from its activation), server list (the JSON it is given), ping report and
// connection record (kept, and shown in its log on standard output). Paths: see co.mellevel.lib.util.ServerUrls.
package co.mellevel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    public final List<JSONObject> pingReports = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> connRecords = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final String serverList;
    private final long planBytes;
    private final long planSeconds;
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, User> devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    private static class User {
        JSONObject account;
        long activatedAt;
    }

    /**
     * @param serverList  the server list JSON it serves ({"servers": [...], "vip_servers": [...], "config": {...}})
     * @param planBytes   the traffic each user is granted, -1 for no limit
     * @param planSeconds the time each user is granted from its activation, -1 for no limit
     */
    public ApiServer(String serverList, long planBytes, long planSeconds) {
        this.serverList = serverList;
        this.planBytes = planBytes;
        this.planSeconds = planSeconds;
    }

    // starts on a free loopback port and returns the base address for the "api_url" setting
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int code = 200;
                String answer;
                try {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    answer = answer(exchange.getRequestURI().getPath(), new JSONObject(body));
                } catch (JSONException e) {
                    answer = "{\"error\":\"" + e.getMessage() + "\"}";
                    code = 400;
                }
                if (answer == null) {
                    answer = "{\"error\":\"unknown user or path\"}";
                    code = 403;
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return "http://" + VpnServer.getHost() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String answer(String path, JSONObject request) throws JSONException {
        if (path.equals("/activate")) {
            return activate(request).account.toString();
        } else if (path.equals("/server_ping")) {
            pingReports.add(request);
            log("ping report: " + request);
            return "{}";
        }
        User user = users.get(request.optInt("uid"));
        if (user == null || !user.account.getString("token").equals(request.optString("token"))) {
            log(path + " refused: uid " + request.optInt("uid"));
            return null;
        }
        switch (path) {
            case "/remain":
                long remainTime = planSeconds;
                if (planSeconds != -1) {
                    remainTime = Math.max(0, planSeconds - (System.currentTimeMillis() - user.activatedAt) / 1000);
                }
                log("remain of user " + request.optInt("uid") + ": " + planBytes + " bytes, " + remainTime + " s");
                return new JSONObject().put("remain_bytes", planBytes).put("remain_time", remainTime).toString();
            case "/server_list":
                log("server list to user " + request.optInt("uid"));
                return serverList;
            case "/conn_record":
                connRecords.add(request);
                log("connection record: " + request);
                return "{}";
            default:
                return null;
        }
    }

    // one user per device (app_uuid): a device that activates again gets its user back
    private User activate(JSONObject device) throws JSONException {
        String deviceId = device.optString("app_uuid");
        User user = devices.get(deviceId);
        if (user == null) {
            int uid = users.size() + 1;
            user = new User();
            user.activatedAt = System.currentTimeMillis();
            user.account = new JSONObject()
                    .put("uid", uid)
                    .put("token", secret())
                    .put("activated_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(user.activatedAt)))
                    .put("user_id", uid)
                    .put("user_name", "user" + uid)
                    .put("user_passwd", secret());
            users.put(uid, user);
            devices.put(deviceId, user);
        }
        log("activate: " + user.account.getString("user_name") + " (uid " + user.account.getInt("uid") + ")");
        return user;
    }

    private String secret() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static void log(String text) {
        System.out.println("[vpn api] " + text);
    }
}
