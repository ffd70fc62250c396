/*
 * Runs the server-list pipeline on its own thread in four stages: activate the account, obtain a
 * server list from the first source that yields one, filter and pick servers, then ping them in
 * batches. Each stage broadcasts its step number in an intent and logs a statistics event named by
 * statSteps at that index. Stages pass results through the static lists in VpnState, from
 * pendingItems to selectedItems. The static current field marks a running fetcher; the constructor
 * sets it and run clears it before the final step 19 broadcast. Results are kept in a versioned
 * cache file, a daily failed-host file and time preferences.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.KeyedPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.model.User;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.util.Defaults;
import co.mellevel.lib.util.FileUtils;
import co.mellevel.lib.util.OpenVpnBroadcasts;
import co.mellevel.lib.util.ServerUrls;
import co.mellevel.lib.util.VpnState;
import co.mellevel.lib.util.VpnUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListFetcher extends Thread {

    /**
     * Servers per PingTester run; 200 servers are tested as 0–80, 80–160 and 160–200.
     */
    public static int pingBatchSize = 80;

    /**
     * Default max count of servers per country.
     */
    public static int perCountryLimit = 3;
    /**
     * Below this count of selected servers, the blocked and failed servers are added back.
     */
    public static int minServers = 10;
    /**
     * Maximum count of servers kept after the blocked and failed servers are added back.
     */
    public static int maxServers = 20;

    /**
     * Indexed by step number, so the order must match the numbers passed to broadcastStep; logStep
     * ignores any step outside 0–18.
     */
    private static final String[] statSteps = {
            "stat_3_3_0_user_init",
            "stat_3_3_0_user_activate",
            "stat_3_3_0_user_activate_error",
            "stat_3_3_0_user_activate_success",
            "stat_3_3_0_user_get_server",
            "stat_3_3_0_user_get_server_from_api",
            "stat_3_3_0_user_get_server_from_firebase",
            "stat_3_3_0_user_get_server_from_cache",
            "stat_3_3_0_user_get_server_from_apk",
            "stat_3_3_0_user_get_server_failed",
            "stat_3_3_0_user_get_server_success",
            "stat_3_3_0_user_filter_server",
            "stat_3_3_0_user_filter_server_blocked",
            "stat_3_3_0_user_filter_server_failed",
            "stat_3_3_0_user_filter_server_success",
            "stat_3_3_0_user_ping_server",
            "stat_3_3_0_user_ping_server_cancel",
            "stat_3_3_0_user_ping_server_error",
            "stat_3_3_0_user_ping_server_success",
    };

    /**
     * Static, so host names flagged is_bad by any parse stay excluded in later fetches; the shown
     * code only adds to this set.
     */
    private static final Set<String> badHosts = new HashSet<>();
    private static boolean saveServerJson = false;
    /**
     * When true, the bundled asset list replaces whatever an earlier source returned.
     */
    private static boolean fallbackOnly = false;
    private static boolean debugLog = false;
    /**
     * The fetcher currently marked as running, read and written only under the class lock.
     */
    private static ServerListFetcher current;

    private Context context;
    /**
     * Starts as the resume step given to the constructor and then holds the last step broadcast.
     */
    private int step;
    private long startTime;

    private boolean legacyMode;
    /**
     * Default port config, taken from the most recent parsed JSON that has a "config" object and
     * reused by later parses in this instance.
     */
    private JSONObject config;

    /**
     * 当前是否有 ServerListFetcher 正在执行工作
     */
    public static boolean isRunning() {
        synchronized (ServerListFetcher.class) {
            return current != null;
        }
    }

    /**
     * 当天的测速结果是否仍然有效
     */
    public static boolean isPingFresh(Context context) {
        // True only when the last successful ping happened today and an account exists whose
        // enabled flag is false.
        boolean active = VpnUtils.isSameDay(VpnUtils.getLongPref(context, "server_ping_time"));
        return active && (VpnState.broadcaster != null) && !VpnState.broadcaster.enabled;
    }

    public static boolean canStartFetch(Context context) {
        return !isRunning() && !isPingFresh(context);
    }

    /**
     * Creates a fetcher starting at step 0.
     */
    public ServerListFetcher(Context context) {
        // Step 0 runs every stage, because every threshold in run is at least 1.
        this(context, 0);
    }

    /**
     * @param step start step, or step 0 by default.
     */
    public ServerListFetcher(Context context, int step) {
        this.context = context;
        this.step = step;
        this.startTime = System.currentTimeMillis();
        // Registered at construction, so isRunning is already true before start(); a newer fetcher
        // replaces this reference.
        synchronized (ServerListFetcher.class) {
            current = this;
        }
    }

    @Override
    public void run() {
        try {
            if (VpnUtils.isNetworkConnected(context)) {
                // A stage runs when the start step is at or before that stage's first step, or
                // when its input is missing. Example: step 12 skips activation if an account
                // exists, skips fetching if pendingItems is non-empty, filters only if
                // selectedItems is empty, and always pings.
                if ((step <= 1) || (VpnState.broadcaster == null)) {
                    activate();
                }
                if ((step <= 4) || (VpnState.pendingItems.size() == 0)) {
                    fetchServers();
                }
                if ((step <= 11) || (VpnState.selectedItems.size() == 0)) {
                    filterServers();
                }
                if ((step <= 15) || (VpnState.queuedItems.size() == 0)) {
                    pingServers();
                }
            } else {
                StatAgent.trackEventParam(context, "stat_4_5_0_server_list", "error", "no_network");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        synchronized (ServerListFetcher.class) {
            current = null;
        }
        // Step 19 lies past statSteps, so it is broadcast but never logged.
        broadcastStep(19);
    }

    private void broadcastStep(int step) {
        this.step = step;
        Intent intent = new Intent(OpenVpnBroadcasts.getActivateKey());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }

    private boolean activate() {
        broadcastStep(1);
        logStepSimple(1);
        // 3 marks success and 2 marks failure, matching the statSteps entries at those indexes.
        int step = activateUser() ? 3 : 2;
        broadcastStep(step);
        logStepSimple(step);
        // Reports whether any account exists, which may be one saved earlier, not whether this
        // activation succeeded.
        return VpnState.broadcaster != null;
    }

    private void fetchServers() {
        broadcastStep(4);
        logStepSimple(4);

        // Sources are tried in order: API (needs an account), remote config, local cache, bundled
        // asset. The first non-null result wins.
        List<ServerNode> pendingItems = null;
        if (VpnState.broadcaster != null) {
            pendingItems = requestServerList(VpnState.broadcaster);
            if (pendingItems != null) {
                broadcastStep(5);
                logStepCount(5, "count", pendingItems.size());
            }
        }
        if (pendingItems == null) {
            pendingItems = loadServersFromStat();
            if (pendingItems != null) {
                broadcastStep(6);
                logStepCount(6, "count", pendingItems.size());
            }
        }
        if (pendingItems == null) {
            pendingItems = loadServersFromFile();
            if (pendingItems != null) {
                broadcastStep(7);
                logStepCount(7, "count", pendingItems.size());
            }
        }
        if ((pendingItems == null) || fallbackOnly) {
            pendingItems = loadServersFromApk();
            if (pendingItems != null) {
                broadcastStep(8);
                logStepCount(8, "count", pendingItems.size());
            }
        }
        // Only a non-empty list is saved and replaces VpnState.pendingItems; otherwise the earlier
        // list stays in place and step 9 is reported.
        if ((pendingItems != null) && (pendingItems.size() != 0)) {
            VpnUtils.saveServerList(context, pendingItems);
            VpnState.pendingItems = pendingItems;
            broadcastStep(10);
            logStepCount(10, "count", pendingItems.size());
        } else {
            broadcastStep(9);
            logStepCount(9, "count", 0);
        }
    }

    private boolean activateUser() {
        // Called before any URL is chosen.
        VpnUtils.loadBackupServers();

        String activateUrl = legacyMode ? ServerUrls.getVipUrl(ServerUrls.ApiType.ACTIVATE) : ServerUrls.getUrl(ServerUrls.ApiType.ACTIVATE);
        User user = VpnUtils.fetchAccount(context, activateUrl);
        if (user != null) {
            String userInfoUrl = legacyMode ? ServerUrls.getVipUrl(ServerUrls.ApiType.REMAIN) : ServerUrls.getUrl(ServerUrls.ApiType.REMAIN);
            // An account that was fetched but could not be refreshed is not saved, returns false
            // and does not rotate the URL.
            if (VpnUtils.refreshUser(user, userInfoUrl)) {
                //更新流量数据成功
                VpnUtils.saveUserAccount(context, user);
                return true;
            }
        } else {
            //激活失败，请求的下一个地址
            if (legacyMode) {
                ServerUrls.nextVipUrl();
            } else {
                ServerUrls.nextUrl();
            }
        }

        return false;
    }

    private List<ServerNode> requestServerList(User user) {
        List<ServerNode> items = null;

        JSONObject json;
        try {
            JSONObject body = new JSONObject();
            body.put("uid", user.userId);
            body.put("token", user.userToken);
            // user_id is sent only when vpnId is positive.
            if (user.vpnId > 0) {
                body.put("user_id", user.vpnId);
            }

            String address = legacyMode ? ServerUrls.getVipUrl(ServerUrls.ApiType.SERVER_LIST) :
                    ServerUrls.getUrl(ServerUrls.ApiType.SERVER_LIST);
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Encoding", "gzip");
            HttpClient client = HttpClient.getInstance();
            String result = client.post(address, headers, body);
            json = new JSONObject(result);
            items = parseServers(json);
            // Only a non-empty parse is cached and timestamped. An empty one returns null so that
            // the fallback sources are tried.
            if ((items != null) && (items.size() != 0)) {
                //保存服务器列表到文件
                String cacheFile = serverCachePath();
                FileUtils.writeText(cacheFile, json.toString(), "UTF-8");
                //保存列表更新时间
                VpnUtils.putLongPref(context, "server_list_time", System.currentTimeMillis());
                //保存服务器列表到 SD 卡
                if (saveServerJson) {
                    String fileName = Environment.getExternalStorageDirectory().getPath() + "/server.json";
                    // Load values are zeroed only in this external copy; the cache file above was
                    // already written with the original loads.
                    json = preprocess(json);
                    FileUtils.writeText(fileName, json.toString(), "UTF-8");
                    Log.w("VPN", "Server list(load removed) written to:" + fileName);
                }
            } else {
                items = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            items = null;
        }

        return items;
    }

    private List<ServerNode> loadServersFromStat() {
        List<ServerNode> items = null;
        try {
            String key = "server_list";
            JSONObject json = StatAgent.getConfigObject(key);
            // A missing or empty remote object leaves null, and an empty parse is turned into null
            // as well.
            if ((json != null) && (json.length() != 0)) {
                items = parseServers(json);
                if ((items == null) || (items.size() == 0)) {
                    items = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return items;
    }

    private List<ServerNode> loadServersFromFile() {
        List<ServerNode> items = null;
        try {
            // The file name contains the app version name, so a cache from another version is not
            // read.
            String fileName = serverCachePath();
            if (new File(fileName).exists()) {
                String content = FileUtils.readText(fileName, "UTF-8");
                JSONObject json = new JSONObject(content);
                items = parseServers(json);

                if ((items == null) || (items.size() == 0)) {
                    items = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return items;
    }

    private List<ServerNode> loadServersFromApk() {
        List<ServerNode> items = null;
        try {
            String content = VpnUtils.readAssetText(context, "server.json");
            // Without the asset, or with an empty parse, null is returned and fetchServers reports
            // step 9.
            if (content != null) {
                JSONObject json = new JSONObject(content);
                List<ServerNode> list = parseServers(json);
                if ((list != null) && (list.size() != 0)) {
                    items = list;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return items;
    }

    private List<ServerNode> filterServers() {
        // Copied because the extract methods remove entries from the list they get; pendingItems
        // itself stays whole.
        List<ServerNode> candidates = new ArrayList<>(VpnState.pendingItems);
        broadcastStep(11);

        //过滤服务器黑名单
        List<ServerNode> blockItems = extractBadHosts(candidates);
        broadcastStep(12);

        //过滤上次测速失效的服务器
        List<ServerNode> failedItems = extractFailedHosts(candidates);
        broadcastStep(13);

        //每个国家只取 TOP N
        List<ServerNode> selected = new ArrayList<>();
        // Only non-VIP servers are picked here; VIP servers are added only in the connected or
        // legacyMode branch below.
        List<ServerNode> countryItems = pickPerCountry(candidates, perCountryLimit, false);
        selected.addAll(countryItems);
        //如果服务器可用列表不足 minServers 个，将过滤列表加入
        if (selected.size() < minServers) {
            selected.addAll(failedItems);
            selected.addAll(blockItems);
            if (selected.size() > maxServers) {
                selected = selected.subList(0, maxServers);
            }
        }
        //已连接或 legacyMode 时，将 VIP 服务器加入列表头
        if (VpnState.isConnected() || legacyMode) {
            // Taken from the full pending list, so VIP servers that were blocked or failed are
            // still included.
            List<ServerNode> vipItems = filterVip(VpnState.pendingItems);
            selected.addAll(0, vipItems);
        }

        broadcastStep(14);

        // dedupe keeps each host name at the position where it first appears, with the node seen
        // last for that name. The list returned below is the one before deduplication.
        VpnState.selectedItems = dedupe(selected);
        return selected;
    }

    private List<ServerNode> dedupe(List<ServerNode> items) {
        // Keyed by host name.
        Map<String, ServerNode> map = new LinkedHashMap<>();
        for (ServerNode item : items) {
            map.put(item.name, item);
        }
        return new ArrayList<>(map.values());
    }

    private List<ServerNode> extractBadHosts(List<ServerNode> list) {
        List<ServerNode> result = new ArrayList<>();
        Iterator<ServerNode> iterator = list.iterator();
        while (iterator.hasNext()) {
            ServerNode item = iterator.next();
            // A host is blocked if any parse flagged it is_bad or if it appears in
            // Defaults.blockedHosts.
            if (badHosts.contains(item.name)) {
                result.add(item);
                iterator.remove();
            } else {
                for (String host : Defaults.blockedHosts) {
                    if (item.name.equals(host)) {
                        result.add(item);
                        iterator.remove();
                    }
                }
            }
        }
        return result;
    }

    private List<ServerNode> extractFailedHosts(List<ServerNode> list) {
        List<ServerNode> result = new ArrayList<>();
        try {
            // A JSON array of host names written by pingAll; when the file is absent nothing is
            // extracted.
            String fileName = serverFilePath("server_failed.json");
            if (new File(fileName).exists()) {
                String content = FileUtils.readText(fileName, "UTF-8");
                JSONArray json = new JSONArray(content);
                Set<String> failedHosts = new HashSet<>();
                for (int i = 0; i < json.length(); i++) {
                    failedHosts.add(json.getString(i));
                }
                Iterator<ServerNode> iterator = list.iterator();
                while (iterator.hasNext()) {
                    ServerNode item = iterator.next();
                    if (failedHosts.contains(item.name)) {
                        result.add(item);
                        iterator.remove();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    private List<ServerNode> pickPerCountry(List<ServerNode> list, int pickCount, boolean vip) {
        // Servers are grouped by their address field, and only those whose vip flag equals the
        // argument are kept.
        Map<String, List<ServerNode>> map = new HashMap<>();
        for (ServerNode item : list) {
            if (item.vip != vip) {
                continue;
            }
            if (!map.containsKey(item.address)) {
                map.put(item.address, new ArrayList<ServerNode>());
            }
            List<ServerNode> items = map.get(item.address);
            items.add(item);
        }

        // 按 load 从大到小排序，相同时随机
        Comparator<ServerNode> comparator = new Comparator<ServerNode>() {
            @Override
            public int compare(ServerNode o1, ServerNode o2) {
                if (o1.load > o2.load) {
                    return -1;
                } else if (o1.load == o2.load) {
                    return 0;
                }
                return 1;
            }
        };

        List<ServerNode> items = new ArrayList<>();
        for (List<ServerNode> country : map.values()) {
            // shuffled, so that the stable sort leaves equal loads in random order
            Collections.shuffle(country);
            Collections.sort(country, comparator);
            // Groups smaller than the limit are taken whole.
            int toIndex = Math.min(pickCount, country.size());
            items.addAll(country.subList(0, toIndex));
        }
        return items;
    }

    private List<ServerNode> filterVip(List<ServerNode> list) {
        List<ServerNode> result = new ArrayList<>();
        for (ServerNode item : list) {
            if (item.vip) {
                result.add(item);
            }
        }
        return result;
    }

    private void pingServers() {
        // Pinging runs only while OpenVpnService reports engine status 0; otherwise this stage
        // returns without broadcasting.
        if (OpenVpnService.getEngineStatus() != 0) {
            if (debugLog) Log.w("VPN", "Stop ping servers, vpn status:" + OpenVpnService.getEngineStatus());
            return;
        }

        broadcastStep(15);
        logStepCount(15, "count", VpnState.selectedItems.size());
        List<ServerNode> items = pingAll(VpnState.selectedItems);
        if (items == null) {
            broadcastStep(16);
            logStepSimple(16);
        } else {
            // 18 means at least one server answered and 17 means none did; a null result means the
            // run was cancelled and maps to 16.
            int step = (items.size() > 0) ? 18 : 17;
            broadcastStep(step);
            logStepCount(step, "count", items.size());
        }
    }

    private List<ServerNode> pingAll(List<ServerNode> list) {
        List<ServerNode> items = null;
        if ((list != null) && (list.size() != 0)) {
            // index jumps to the end of each batch, so each server is tested in exactly one batch.
            for (int index = 0; index < list.size(); ) {
                int tailIndex = index + pingBatchSize;
                if (tailIndex > list.size()) {
                    tailIndex = list.size();
                }
                if (debugLog) Log.w("VPN", "Ping test from " + index + " to " + tailIndex);
                PingTester tester = new PingTester();
                // A view of the caller's list; validity below is read from each node's ports after
                // all batches finish.
                tester.setTargets(list.subList(index, tailIndex));
                tester.ping();

                if (debugLog)
                    Log.w("VPN", "Ping channels:" + tester.getChannelCount() + ", failed:" + tester.getFailedCount());

                if (tester.getFailedCount() > 0) {
                    //通道数(按 100 取整)
                    int errors = tester.getChannelCount() / 100 * 100;
                    StatAgent.trackEventParam(context, "stat_4_2_0_server_test", "channel_err", errors + "+");
                }
                index = tailIndex;
            }

            // The status is checked again after testing, so results are discarded if the engine
            // left status 0 meanwhile.
            if (OpenVpnService.getEngineStatus() != 0) {
                if (debugLog)
                    Log.w("VPN", "Stop save ping result, vpn status:" + OpenVpnService.getEngineStatus());
                return null;
            }

            items = new ArrayList<>();
            JSONArray invalidArray = new JSONArray();
            JSONArray validArray = new JSONArray();
            int vipCount = 0;
            for (ServerNode item : list) {
                // A server counts as valid only if it still has at least one port.
                if ((item.getPorts() != null) && (item.getPorts().size() > 0)) {
                    items.add(item);
                    validArray.put(item.name);
                    if (item.vip) {
                        vipCount++;
                    }
                } else {
                    invalidArray.put(item.name);
                }
            }

            if (debugLog)
                Log.w("VPN", "Ping test finished, valid:" + validArray.length() + "(vip:" + vipCount + ")" + ", invalid:" + invalidArray.length());
            //上报数据
            try {
                JSONObject json = new JSONObject();
                String countryCode = VpnUtils.getCountryCode(context);
                json.put("country", countryCode);
                String operator = VpnUtils.getNetworkOperator(context);
                json.put("network", operator);
                json.put("valid", validArray);
                json.put("invalid", invalidArray);
                // Uploaded on a separate thread so that the pipeline does not wait for the
                // network.
                sendPingResult(json);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (VpnState.isConnected()) {
                StatAgent.trackEventParam(context, "stat_4_5_0_server_list", "ping", "vip_server:" + vipCount);
            }

            //保存失效服务器列表(per day)
            long lastTime = VpnUtils.getLongPref(context, "server_failed_time");
            // Written only on the first finished ping of each day; later runs that day leave the
            // file, which extractFailedHosts reads, unchanged.
            if (!VpnUtils.isSameDay(lastTime)) {
                VpnUtils.putLongPref(context, "server_failed_time", System.currentTimeMillis());
                String fileName = serverFilePath("server_failed.json");
                try {
                    FileUtils.writeText(fileName, invalidArray.toString(), "UTF-8");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            //保存有效服务器列表
            VpnUtils.saveServerList(context, items);
            if (items.size() > 0) {
                //保存最后一次测试成功时间
                VpnUtils.putLongPref(context, "server_ping_time", System.currentTimeMillis());
            }
        }

        return items;
    }

    private JSONObject preprocess(JSONObject json) {
        // Changes the given object in place and returns that same object.
        resetLoad(json.optJSONArray("servers"));
        resetLoad(json.optJSONArray("vip_servers"));
        return json;
    }

    private void resetLoad(JSONArray array) {
        if ((array == null) || (array.length() == 0)) {
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject sub = array.optJSONObject(i);
            if (sub != null) {
                try {
                    sub.put("load", 0);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private List<ServerNode> parseServers(JSONObject json) throws JSONException {
        // A JSON without "config" keeps the config remembered from an earlier parse; only when
        // none exists is the remote default loaded.
        if (json.has("config")) {
            //保存默认的配置
            config = json.getJSONObject("config");
        }
        if (config == null) {
            config = loadDefaultConfig();
        }

        // "servers" is required and throws when absent; "vip_servers" is optional.
        List<ServerNode> result = parseServerArray(json.getJSONArray("servers"), false);
        if (json.has("vip_servers")) {
            result.addAll(parseServerArray(json.getJSONArray("vip_servers"), true));
        }
        return result;
    }

    private ArrayList<ServerNode> parseServerArray(JSONArray serverJsonArray, boolean vip) throws JSONException {
        ArrayList<ServerNode> result = new ArrayList<>();
        if (serverJsonArray.length() != 0) {
            for (int i = 0; i < serverJsonArray.length(); i++) {
                JSONObject sub = serverJsonArray.getJSONObject(i);
                // "country" and "host" are required; a missing "load" becomes 0.
                ServerNode server = new ServerNode(sub.getString("country"));
                server.name = sub.getString("host");
                server.load = sub.optInt("load");
                server.vip = vip;
                // Recorded in the static set, so extractBadHosts removes this host in this and
                // later filter runs.
                if (sub.optBoolean("is_bad", false)) {
                    badHosts.add(server.name);
                }
                // A server's own config replaces the default config completely for its ports.
                if (sub.has("config")) {
                    applyPorts(server, sub.getJSONObject("config"));
                } else {
                    applyPorts(server, config);
                }
                result.add(server);
            }
        }
        return result;
    }

    private void applyPorts(ServerNode server, JSONObject json) {
        List<Port> ports = new ArrayList<>();
        // Plain ports become HostPort and prior_ports become KeyedPort; plain ports are added
        // first. Both parts are optional.
        if (json.has("ports")) {
            JSONObject subJson = json.optJSONObject("ports");
            JSONArray tcp = subJson.optJSONArray("tcp");
            if (tcp != null) {
                for (int i = 0; i < tcp.length(); i++) {
                    ports.add(new HostPort(server.name, "tcp", tcp.optInt(i)));
                }
            }
            JSONArray udp = subJson.optJSONArray("udp");
            if (udp != null) {
                for (int i = 0; i < udp.length(); i++) {
                    ports.add(new HostPort(server.name, "udp", udp.optInt(i)));
                }
            }
        }
        if (json.has("prior_ports")) {
            JSONObject subJson = json.optJSONObject("prior_ports");
            // An absent key gives an empty string and an absent MTU gives 0.
            String key = subJson.optString("obscure-key");
            int mtu = subJson.optInt("control-channel-mtu");
            JSONArray tcp = subJson.optJSONArray("tcp");
            if (tcp != null) {
                for (int i = 0; i < tcp.length(); i++) {
                    ports.add(new KeyedPort(key, mtu, server.name, "tcp", tcp.optInt(i)));
                }
            }
            JSONArray udp = subJson.optJSONArray("udp");
            if (udp != null) {
                for (int i = 0; i < udp.length(); i++) {
                    ports.add(new KeyedPort(key, mtu, server.name, "udp", udp.optInt(i)));
                }
            }
        }
        server.addPorts(ports);
    }

    private JSONObject loadDefaultConfig() {
        return StatAgent.getConfigObject("common_config.json");
    }

    private String serverFilePath(String fileName) {
        return VpnUtils.getFilePath(context, fileName);
    }

    private String serverCachePath() {
        String versionName = VpnUtils.getVersionName(context);
        return VpnUtils.getFilePath(context, versionName + "_server.json");
    }

    private void logStep(int step, String extraKey, String extraValue) {
        // Out-of-range steps, such as the final 19, produce no event.
        if ((step < 0) || (step >= statSteps.length)) {
            return;
        }
        // Seconds since this fetcher was constructed. Events more than 120 s later, or with a
        // negative duration after a clock change, are dropped.
        int duration = (int) ((System.currentTimeMillis() - startTime) / 1000);
        if ((duration < 0) || (duration > 120)) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("vpn_connected", OpenVpnService.isConnected() ? "yes" : "no");
        map.put("is_wifi", VpnUtils.isWifiConnected(context) ? "yes" : "no");
        String countryCode = VpnUtils.getCountryCode(context);
        map.put("country", countryCode);
        if ((extraKey != null) && (extraValue != null)) {
            map.put(extraKey, extraValue);
        }
        // The duration in seconds is sent as the event's value.
        StatAgent.trackEventMapValue(context, statSteps[step], map, duration);

        if (debugLog) Log.w("VPN", "Activate step:" + statSteps[step] + ", key:" + extraKey + ", value:" + extraValue);
    }

    private void logStepCount(int step, String extraKey, int extraValue) {
        logStep(step, extraKey, String.valueOf(extraValue));
    }

    private void logStepSimple(int step) {
        logStep(step, null, null);
    }

    private void sendPingResult(final JSONObject data) {
        // Fire-and-forget: failures are only logged, and the pipeline neither waits for nor
        // retries the upload.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (debugLog)
                        Log.w("VPN", "Send ping result:" + data);
                    HttpClient client = HttpClient.getInstance();
                    String address = ServerUrls.getUrl(ServerUrls.ApiType.SERVER_PING);
                    String result = client.post(address, data);

                    if (debugLog)
                        Log.w("VPN", "Send ping result resp:" + result);
                } catch (Throwable e) {
                    Log.w("VPN", "sendPingResult Exception:" + e.getMessage());
                }
            }
        }.start();
    }
}
