/*
 * Stateless helpers used across the app: network and country checks handed to the library, market
 * and page intents, flag icon lookup, installed-package checks and traffic counters. The only data
 * held is the fixed list of peer-to-peer package names.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Process;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.util.VpnUtils;

import org.json.JSONObject;

import java.util.Locale;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;

public class AppUtils {
    /**
     * Checked in order by isP2pAppInstalled, which stops at the first one found installed.
     */
    private static final String[] P2P_APPS = {"com.bittorrent.client", "com.utorrent.client",
            "com.delphicoder.flud", "hu.tagsoft.ttorrent.lite", "com.frostwire.android", "com.vuze.torrent.downloader"};

    public static boolean isNetworkAvailable(Context context) {
        return VpnUtils.isNetworkConnected(context);
    }

    public static boolean isWifi(Context context) {
        return VpnUtils.isWifiConnected(context);
    }

    public static String getCountry(Context context) {
        return VpnUtils.getCountryCode(context);
    }

    // a JSON value of the app's online config
    public static JSONObject getJsonConfig(Context context, String key) {
        // The context is not used; the value comes from the stat agent's config and may be null, a
        // case getMenuStyle handles.
        return StatAgent.getConfigObject(key);
    }

    private static Intent getMarketIntent(String pkg) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
    }

    // the market app's page, or the web page without a market app
    public static void openAppInMarket(Context context, String pkg) {
        Intent intent = getMarketIntent(pkg);
        // resolveActivity returns null when no installed app handles market: links, and in that
        // case the https store page is opened in a browser.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
        }
        // The context may be the application rather than an activity, and starting an activity
        // from a non-activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If nothing handles the web address either, the start fails silently instead of crashing
        // the caller.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    // the rate hint shows over the market app, so there must be one
    public static boolean canShowRateHint(Context context) {
        return getMarketIntent(context.getPackageName()).resolveActivity(context.getPackageManager()) != null;
    }

    public static Intent getFacebookPageIntent(Context context, String pageId) {
        // When the app is installed, its own page scheme opens the page there; otherwise the web
        // address is used, which any browser can open.
        if (isInstalled(context, "com.facebook.katana")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + pageId));
    }

    // drawable "flag_<code>", or the blank default flag
    public static int getFlagIcon(Context context, String code) {
        // getIdentifier returns 0 for an unknown name, so code "ZZ" looks up flag_zz and, when no
        // such drawable exists, falls back to flag_default, as a null code does. Locale.US keeps a
        // Turkish locale from turning "I" into a dotless i.
        int resId = code == null ? 0 : context.getResources().getIdentifier(
                "flag_" + code.toLowerCase(Locale.US), "drawable", context.getPackageName());
        return resId != 0 ? resId : R.drawable.flag_default;
    }

    public static boolean isP2pAppInstalled(Context context) {
        for (String pkg : P2P_APPS) {
            if (isInstalled(context, pkg)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInstalled(Context context, String pkg) {
        try {
            // Flags of 0 ask for no extra package data; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // {down, up} bytes of this app, or of the device without a per-app count
    public static long[] getTrafficBytes(Context context) {
        long down = TrafficStats.getUidRxBytes(Process.myUid());
        long up = TrafficStats.getUidTxBytes(Process.myUid());
        // If either per-app counter is UNSUPPORTED, both switch to the device totals, so down and
        // up always come from the same source.
        if (down == TrafficStats.UNSUPPORTED || up == TrafficStats.UNSUPPORTED) {
            down = TrafficStats.getTotalRxBytes();
            up = TrafficStats.getTotalTxBytes();
        }
        return new long[]{down, up};
    }
}
