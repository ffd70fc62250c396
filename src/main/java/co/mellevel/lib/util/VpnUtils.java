/*
 * Static helpers for a VPN client: reading device, network and package details, keeping user and
 * server data in the app's files directory and in shared preferences, talking to account endpoints
 * through HttpClient, and writing the OpenVPN client config. getDeviceInfo gathers identifiers
 * into a JSON body that fetchAccount posts, and fetchAccount stores the returned VPN credentials
 * in the "vpn_prefs" file. The server list is saved under a name prefixed by the app version, so
 * each version name reads and writes its own list. prepareConfig reads overrides from a separate
 * "vpn.prefs" file and writes client.conf to the cache directory.
 */
package co.mellevel.lib.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.BasicPort;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.KeyedPort;
import co.mellevel.lib.model.LineBuilder;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.model.User;
import co.mellevel.lib.net.HttpClient;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnUtils {
    public static boolean useGoogleAccount = true;

    /**
     * Checks the "google_acount" key in "app.prefs" first and, only if that is null or empty,
     * takes the name of the first account of type com.google; any failure, including a missing
     * permission, gives "". The result is not written back to preferences here.
     */
    public static String getGoogleAccount(Context context) {
        String account = "";
        try {
            SharedPreferences prefs = context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
            account = prefs.getString("google_acount", null);
            if (TextUtils.isEmpty(account)) {
                AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
                Account[] accounts = am.getAccountsByType("com.google");
                if (accounts != null && accounts.length > 0) {
                    account = accounts[0].name;
                } else {
                    account = "";
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            account = "";
        }
        return account;
    }

    /**
     * Builds the registration body that fetchAccount posts. Telephony values that come back null
     * are sent as "", so these keys are always present.
     */
    public static JSONObject getDeviceInfo(Context context) throws JSONException {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        String subId = tm.getSubscriberId();
        String telNo = tm.getLine1Number();
        String netCode = tm.getNetworkOperator();
        String netName = tm.getNetworkOperatorName();
        String packageName = context.getPackageName();
        JSONObject job = new JSONObject();
        String id = Settings.Secure.getString(context.getContentResolver(), "android_id");
        job.put("app_uuid", id);
        job.put("imei", deviceId == null ? "" : deviceId);
        job.put("imsi", subId == null ? "" : subId);
        if (useGoogleAccount) {
            job.put("google_account", getGoogleAccount(context));
        } else {
            job.put("google_account", deviceId + "@gmail.com");
        }
        job.put("os_name", "Android");
        job.put("os_ver", Build.VERSION.RELEASE);
        job.put("os_lang", Locale.getDefault().toString());
        job.put("dev_model", Build.MODEL);
        job.put("dev_manufacturer", Build.MANUFACTURER);
        job.put("dev_mac_addr", getWifiMacAddress(context));
        job.put("phone_number", telNo == null ? "" : telNo);
        job.put("network_code", netCode == null ? "" : netCode);
        job.put("network_name", netName == null ? "" : netName);
        job.put("app_package_name", packageName);
        job.put("app_ver_code", getVersionCode(context));
        // Distribution channel comes from manifest meta-data, with "DEFAULT" when the entry is
        // missing or empty.
        job.put("app_dist_channel", getMetaDataString(context, "UMENG_CHANNEL", "DEFAULT"));
        return job;
    }

    /**
     * True only when there is an active network that reports itself connected; a null context or a
     * null ConnectivityManager gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                return netInfo != null && netInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Same check as isNetworkConnected, but the active network must also be of Wi-Fi type.
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                return netInfo != null &&
                        netInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                        netInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Returns the Wi-Fi MAC without separators, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff";
     * with no WifiManager or connection info it returns "".
     */
    private static String getWifiMacAddress(Context context) {
        String macAddr = "";
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            if (info != null) {
                macAddr = info.getMacAddress();
                if (macAddr == null) macAddr = "";
                macAddr = macAddr.replaceAll(":", "");
            }
        }
        return macAddr;
    }

    /**
     * Returns the raw ISO code as reported, in whatever case, or null if the lookup throws.
     */
    public static String getNetworkCountryIso2(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getNetworkCountryIso();
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Normalises the network country to upper case, so "us" becomes "US". A null context, or any
     * value that is not exactly two characters, gives "??".
     */
    public static String getCountryCode(Context context) {
        if (context == null) {
            return "??";
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String netCountryIso2 = tm.getNetworkCountryIso();
            if (netCountryIso2 != null && netCountryIso2.length() == 2) {
                return netCountryIso2.toUpperCase(Locale.US);
            } else {
                return "??";
            }
        }
    }

    /**
     * Gives "??" when the operator code is null, empty or the lookup throws.
     */
    public static String getNetworkOperator(Context context) {
        String operator = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = tm.getNetworkOperator();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(operator)) operator = "??";
        return operator;
    }

    /**
     * 0 means the package could not be found.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Starts at "1.0" and keeps it only if the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName = "1.0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Lazily built map from ISO country code to display name, filled on the first getCountryName
     * call and reused afterwards.
     */
    private static Map<String, String> countryNameCache;

    /**
     * Falls back to the code itself when no locale knows it, so an unknown "XX" comes back as
     * "XX".
     */
    public static String getCountryName(String code) {
        if (countryNameCache == null) {
            countryNameCache = buildCountryNameMap();
        }
        String name = countryNameCache.get(code);
        return name == null ? code : name;
    }

    /**
     * Several locales can share a country, for example two languages of one country; the later put
     * overwrites the earlier. The names use the default locale in effect when the map is built.
     */
    private static Map<String, String> buildCountryNameMap() {
        Map<String, String> map = new HashMap<String, String>();
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale loc : locales) {
            String iso = loc.getCountry();
            if (iso == null || iso.length() == 0) continue;
            String name = loc.getDisplayCountry();
            map.put(iso, name);
        }
        return map;
    }

    /**
     * Close errors are printed and swallowed, and a null argument is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Returns null if the asset cannot be opened or read; there is no partial result.
     */
    public static String readAssetText(Context context, String path) {
        String text = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            StringBuilder builder = new StringBuilder();
            try {
                char[] buf = new char[8192];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = reader.read(buf, 0, buf.length)) > 0) {
                    builder.append(buf, 0, len);
                }
            } finally {
                reader.close();
            }
            text = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                // The reader was already closed above, so this second close only matters when the
                // InputStreamReader constructor threw.
                closeQuietly(is);
            }
        }
        return text;
    }

    /**
     * Compares year, month and day in the default time zone, so any two moments on the same local
     * calendar date match, even a second apart across midnight they do not.
     */
    public static boolean isSameDay(long timeStamp) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTime(new Date(timeStamp));
        return cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month &&
                cal.get(Calendar.DAY_OF_MONTH) == day;
    }

    /**
     * Adds the "server" URLs through addUrl and the "vip" URLs through addVipUrl; a missing array
     * is skipped. A non-string entry throws JSONException, which stops all later entries.
     */
    public static void loadBackupServers() {
        try {
            JSONObject json = StatAgent.getConfigObject("api_backup_servers.json");
            if (json != null) {
                JSONArray urlArray = json.optJSONArray("server");
                for (int i = 0; urlArray != null && i < urlArray.length(); i++) {
                    String url = urlArray.getString(i);
                    ServerUrls.addUrl(url);
                }
                urlArray = json.optJSONArray("vip");
                for (int i = 0; urlArray != null && i < urlArray.length(); i++) {
                    String url = urlArray.getString(i);
                    ServerUrls.addVipUrl(url);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: a missing file or any read error gives an empty list, and the error is
     * also sent as a stat event.
     */
    public static List<ServerNode> loadServerList(Context context) {
        List<ServerNode> nodes;
        try {
            // The file name carries the version name, e.g. "2.1_server_valid.ser", so after an
            // update the list starts empty until saveServerList runs.
            String path = getFilePath(context, getVersionName(context) + "_server_valid.ser");
            File file = new File(path);
            if (!file.exists()) {
                nodes = new ArrayList<>();
            } else {
                nodes = (List<ServerNode>) FileUtils.readList(path);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            StatAgent.trackEventParam(context, "stat_4_5_0_server_list", "error", "load_list");
            nodes = new ArrayList<>();
        }
        return nodes;
    }

    /**
     * Sorts the caller's list in place and publishes it to VpnState.queuedItems before writing, so
     * the in-memory list is updated even if the write fails.
     */
    public static void saveServerList(Context context, List<ServerNode> nodeList) {
        try {
            Collections.sort(nodeList);
            VpnState.queuedItems = nodeList;
            String path = getFilePath(context, getVersionName(context) + "_server_valid.ser");
            FileUtils.writeList(path, nodeList);
        } catch (Throwable t) {
            t.printStackTrace();
            StatAgent.trackEventParam(context, "stat_4_5_0_server_list", "error", "save_list");
        }
    }

    /**
     * Stores each node's address as a key with value true, so duplicate addresses collapse into
     * one entry.
     */
    public static void saveCountryList(Context context, List<ServerNode> nodeList) {
        try {
            JSONObject job = new JSONObject();
            for (ServerNode node : nodeList) {
                job.put(node.address, true);
            }
            String path = getFilePath(context, "country.json");
            FileUtils.writeText(path, job.toString(), "UTF-8");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns an empty list when the file is missing or cannot be parsed. The order follows the
     * JSON object's key iteration, which need not match the saved order.
     */
    public static List<String> loadCountryList(Context context) {
        List<String> nodes = new ArrayList<>();
        try {
            String path = getFilePath(context, "country.json");
            File file = new File(path);
            if (file.exists()) {
                String content = FileUtils.readText(path, "UTF-8");
                JSONObject job = new JSONObject(content);
                Iterator it = job.keys();
                while (it.hasNext()) {
                    nodes.add((String) it.next());
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return nodes;
    }

    /**
     * Joins the app's private files directory and the given name with the platform separator.
     */
    public static String getFilePath(Context context, String filename) {
        StringBuilder builder = new StringBuilder();
        builder.append(context.getFilesDir().getAbsolutePath());
        builder.append(File.separator);
        builder.append(filename);
        return builder.toString();
    }

    /**
     * Returns null on any failure: network, bad JSON, or missing uid, token or activated_at.
     * Credentials are stored only after the user has parsed, so a partial response stores nothing.
     */
    public static User fetchAccount(Context context, String url) {
        User user = null;
        try {
            JSONObject deviceInfo = getDeviceInfo(context);
            String result = HttpClient.getInstance().post(url, deviceInfo);
            JSONObject job = new JSONObject(result);
            user = parseUserAccount(job);
            if (job.has("user_name")) {
                String vpnAccount = job.getString("user_name");
                putStringPref(context, "vpn_account", vpnAccount);
            }
            if (job.has("user_passwd")) {
                String vpnPassword = job.getString("user_passwd");
                putStringPref(context, "vpn_password", vpnPassword);
            }
            // The parsed user is published to VpnState.broadcaster only on success.
            VpnState.broadcaster = user;
        } catch (Throwable ignored) {
            user = null;
        }
        return user;
    }

    /**
     * Returns the literal placeholder when fetchAccount has never stored a value.
     */
    public static String getVpnAccount(Context context) {
        return getStringPref(context, "vpn_account", "YOUR_VPN_ACCOUNT");
    }

    public static String getVpnPassword(Context context) {
        return getStringPref(context, "vpn_password", "YOUR_VPN_PASSWORD");
    }

    /**
     * uid, token and activated_at are required and throw if absent; user_id is optional and falls
     * back to 0.
     */
    public static User parseUserAccount(JSONObject job) throws JSONException {
        User user = new User();
        user.userId = job.getInt("uid");
        user.userToken = job.getString("token");
        user.activatedAt = job.getString("activated_at");
        try {
            user.vpnId = job.getInt("user_id");
        } catch (Exception e) {
            user.vpnId = 0;
        }
        return user;
    }

    /**
     * 更新用户
     */
    public static boolean refreshUser(User user, String url) {
        // True only when the request succeeded and both remain_bytes and remain_time were read; a
        // null user gives false with no request.
        boolean refreshed = false;
        if (user != null) {
            try {
                JSONObject josn = new JSONObject();
                josn.put("uid", user.userId);
                josn.put("token", user.userToken);
                // user_id is sent only when it was known, since parseUserAccount uses 0 for
                // "absent".
                if (user.vpnId > 0) {
                    josn.put("user_id", user.vpnId);
                }
                String result = HttpClient.getInstance().post(url, josn);
                JSONObject job = new JSONObject(result);
                // After the quota is set, enabled is cleared.
                user.setQuota(job.getLong("remain_bytes"), job.getLong("remain_time"));
                user.enabled = false;
                refreshed = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return refreshed;
    }

    /**
     * 加载用户
     */
    public static User loadUserAccount(Context context) {
        // Returns null when user.dat is missing or cannot be read or parsed.
        User user = null;
        String path = VpnUtils.getFilePath(context, "user.dat");
        File file = new File(path);
        if (file.exists()) {
            try {
                String text = FileUtils.readText(path, "UTF-8");
                JSONObject job = new JSONObject(text);
                user = User.fromJson(job);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return user;
    }

    /**
     * 保存用户
     */
    public static void saveUserAccount(Context context, User user) {
        // A null user is ignored, and write errors are printed and dropped.
        if (user != null) {
            String path = VpnUtils.getFilePath(context, "user.dat");
            try {
                JSONObject job = User.toJson(user);
                FileUtils.writeText(path, job.toString(), "UTF-8");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Shared by the get and put helpers below; this file is separate from "app.prefs" and
     * "vpn.prefs".
     */
    public static SharedPreferences getVpnPrefs(Context context) {
        return context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE);
    }

    public static long getLongPref(Context context, String key) {
        // Missing keys read as 0.
        return getVpnPrefs(context).getLong(key, 0);
    }

    public static String getStringPref(Context context, String key, String defaultVal) {
        return getVpnPrefs(context).getString(key, defaultVal);
    }

    public static void putStringPref(Context context, String key, String value) {
        // commit writes synchronously, so the value is on disk when this returns.
        getVpnPrefs(context).edit().putString(key, value).commit();
    }

    public static void putLongPref(Context context, String key, long value) {
        getVpnPrefs(context).edit().putLong(key, value).commit();
    }

    /**
     * 准备OVPN配置文件
     *
     * @param context Context
     */
    public static boolean prepareConfig(Context context, ServerNode currentServer,
                                        int portOffset) throws IOException {
        // Returns false without writing when there is no server, no port list, or the offset is
        // past its end.
        if (currentServer == null || currentServer.getPorts() == null
                || portOffset >= currentServer.getPorts().size()) {
            return false;
        }

        Port currentPort = currentServer.getPorts().get(portOffset);
        String newCfgFile = context.getCacheDir().getAbsolutePath() + File.separator + "client.conf";
        // The config text starts from the template that LineBuilder returns; the remote line in it
        // is rewritten below.
        String cfgText = LineBuilder.withNewline();
        if (currentPort != null) {
            // Values saved in "vpn.prefs" override the chosen server and port; each default is
            // taken from the node, e.g. with no saved "port" the port object's own port is used.
            SharedPreferences preferences = context.getSharedPreferences("vpn.prefs", Context.MODE_PRIVATE);
            String ip = preferences.getString("ip", currentServer.name);
            int port = preferences.getInt("port", currentPort.port);
            String proto = preferences.getString("proto", currentPort.proto);
            String key = preferences.getString("key", currentPort.key);

            // Records what this attempt will use under last_* keys; apply writes in the
            // background.
            preferences.edit()
                    .putString("last_ip", ip)
                    .putInt("last_port", port)
                    .putString("last_proto", proto)
                    .putString("last_key", key)
                    .apply();

            if (OpenVpnService.isDebug()) {
                Log.w("openvpn", "Connecting to "
                        + ip + " port:" + port + "(" + proto + ")");
            }

            // All three port kinds rewrite the remote line the same way; only KeyedPort also
            // appends a control-channel-mtu line holding its index and an obscure-key line holding
            // the key.
            if (currentPort instanceof KeyedPort) {
                KeyedPort keyedPort = (KeyedPort) currentPort;
                String remote = String.format(Locale.US, "remote %s %d %s", ip, port, proto);
                cfgText += String.format(Locale.US, "\r\ncontrol-channel-mtu %d\r\n", keyedPort.index);
                cfgText += String.format("obscure-key %s\r\n", key);
                cfgText = cfgText.replaceAll("remote(.*)", remote);
            } else if (currentPort instanceof HostPort) {
                String remote = String.format(Locale.US, "remote %s %d %s", ip, port, proto);
                cfgText = cfgText.replaceAll("remote(.*)", remote);
            } else if (currentPort instanceof BasicPort) {
                String remote = String.format(Locale.US, "remote %s %d %s", ip, port, proto);
                cfgText = cfgText.replaceAll("remote(.*)", remote);
            }

            // Marks only the chosen port as connected and clears the flag on every other port of
            // this server.
            currentPort.connected = true;
            for (int i = 0; i < currentServer.getPorts().size(); i++) {
                Port otherPort = currentServer.getPorts().get(i);
                if (otherPort != currentPort) {
                    otherPort.connected = false;
                }
            }
        }

        // 增加 management socket文件的配置
        cfgText += String.format(Locale.US, "\r\nmanagement /data/data/%s/cache/mgmtsocket unix\r\n",
                context.getPackageName());
        // These directives make OpenVPN connect to the app's unix socket, ask for passwords over
        // it, wait there before starting, and print machine-readable output.
        cfgText += "management-client\r\n";
        cfgText += "management-query-passwords\r\n";
        cfgText += "management-hold\r\n";
        cfgText += "machine-readable-output\r\n";

        // Written even when the port entry was null, in which case the file holds the template
        // plus the management lines.
        FileUtils.writeText(newCfgFile, cfgText, "UTF-8");

        return true;
    }

    /**
     * Joins the package name, ".vpnsdk." and the text, e.g. "com.example" and "token" give
     * "com.example.vpnsdk.token"; a null context leaves the prefix empty.
     */
    public static String buildSdkKey(Context context, String text) {
        String packageName = context == null ? "" : context.getPackageName();
        StringBuilder builder = new StringBuilder();
        builder.append(packageName).append(".vpnsdk.").append(text);
        return builder.toString();
    }

    /**
     * Copies score as ping, the upper-cased address as country, and name as host.
     */
    public static VpnNode toVpnNode(ServerNode node) {
        if (node != null) {
            VpnNode vpn = new VpnNode();
            vpn.setPing(node.getScore());
            vpn.setCountry(node.address.toUpperCase(Locale.US));
            vpn.setHost(node.name);
            return vpn;
        } else {
            return null;
        }
    }

    /**
     * Returns null, not an empty list, for null or empty input; otherwise the result is sorted by
     * VpnNode's own ordering.
     */
    public static List<VpnNode> toVpnNodes(List<ServerNode> serverNodes) {
        if (serverNodes != null && serverNodes.size() != 0) {
            List<VpnNode> vpnNodes = new ArrayList<VpnNode>();
            for (ServerNode server : serverNodes) {
                vpnNodes.add(toVpnNode(server));
            }
            Collections.sort(vpnNodes);
            return vpnNodes;
        }
        return null;
    }

    /**
     * Missing meta-data, an empty value or any lookup error gives defaultValue; a null metaData
     * bundle throws and is caught here.
     */
    public static String getMetaDataString(Context context, String name, String defaultValue) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager
                    .GET_META_DATA | PackageManager.GET_ACTIVITIES);
            String value = ai.metaData.getString(name);
            return (value == null || value.length() <= 0) ? defaultValue : value;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return defaultValue;
    }
}
