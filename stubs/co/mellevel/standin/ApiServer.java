// Stand-in for the VPN API server, on loopback: activate (keeps a user per device), remaining quota (the plan it is
// given, counted from the user's activation), server list (the JSON it is given), ping report and connection record
// (kept, and logged on standard output). Paths: see co.mellevel.lib.util.ServerUrls.
package co.mellevel.standin;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;

import org.json.*;

public class ApiServer {
    public final List<JSONObject> pingReports = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> connRecords = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final String serverList;
    private final long planBytes;
    private final long planSeconds;
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final List<JSONObject> users = new ArrayList<>();
    private HttpServer server;

    // serverList: the server list JSON it serves; planBytes, planSeconds: each user's plan, -1 for no limit
    public ApiServer(String serverList, long planBytes, long planSeconds) {
        this.serverList = serverList;
        this.planBytes = planBytes;
        this.planSeconds = planSeconds;
    }

    // starts on a free loopback port and returns the base address for the "api_url" setting
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://" + VpnServer.getHost() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestURI().getPath(), new JSONObject(body));
        } catch (JSONException e) {
            answer = null;
        }
        byte[] bytes = (answer == null ? "{\"error\":\"refused\"}" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 403 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized String answer(String path, JSONObject request) throws JSONException {
        if (path.equals("/activate")) {
            return activate(request.optString("app_uuid")).toString();
        } else if (path.equals("/server_ping")) {
            pingReports.add(request);
            log("ping report: " + request);
            return "{}";
        }
        int uid = request.optInt("uid");
        if (uid < 1 || uid > users.size() || !users.get(uid - 1).getString("token").equals(request.optString("token"))) {
            return null;
        }
        switch (path) {
            case "/remain":
                long remainTime = planSeconds;
                if (planSeconds != -1) {
                    long activated = users.get(uid - 1).getLong("activated_ms");
                    remainTime = Math.max(0, planSeconds - (System.currentTimeMillis() - activated) / 1000);
                }
                return new JSONObject().put("remain_bytes", planBytes).put("remain_time", remainTime).toString();
            case "/server_list":
                return serverList;
            case "/conn_record":
                connRecords.add(request);
                log("connection record: " + request);
                return "{}";
            default:
                return null;
        }
    }

    // one user per device: a device that activates again gets its user back
    private JSONObject activate(String device) throws JSONException {
        JSONObject user = devices.get(device);
        if (user == null) {
            int uid = users.size() + 1;
            long now = System.currentTimeMillis();
            user = new JSONObject().put("uid", uid).put("token", secret()).put("activated_ms", now)
                    .put("activated_at", new java.sql.Timestamp(now).toString().substring(0, 19))
                    .put("user_id", uid).put("user_name", "user" + uid).put("user_passwd", secret());
            users.add(user);
            devices.put(device, user);
        }
        return user;
    }

    private String secret() {
        return Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
    }

    private static void log(String text) {
        System.out.println("[vpn api] " + text);
    }
}
