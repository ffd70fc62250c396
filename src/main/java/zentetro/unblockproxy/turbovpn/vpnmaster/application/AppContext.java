/*
 * Sets up the app-wide services once per process and keeps the state that screens share: the
 * default shared preferences, a stop time that callers set and clear, and the menu style read from
 * the online config.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import co.mellevel.lib.VpnController;
import co.mellevel.lib.stat.StatAgent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

import zentetro.unblockproxy.turbovpn.vpnmaster.util.AppUtils;

public class AppContext extends Application {
    private static SharedPreferences preferences;
    private long lastStopTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // getPreferences returns this static field, so it is null until this onCreate has run.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        StatAgent.setContext(this);
        // The return value is dropped; the call only creates the shared controller with the
        // application context.
        VpnController.getInstance(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public long getLastStopTime() {
        return lastStopTime;
    }

    public void setLastStopTime(long time) {
        lastStopTime = time;
    }

    // the next main screen is a fresh start
    public void onMainActivityDestroyed() {
        lastStopTime = 0;
    }

    // 0: the carrot app-wall action view, otherwise the magic hat one ("menu_style" of the app config)
    public int getMenuStyle() {
        JSONObject appConfig = AppUtils.getJsonConfig(this, "app_config");
        // Both a missing config and a config without the key give 0, the latter through optInt's
        // default.
        return appConfig == null ? 0 : appConfig.optInt("menu_style", 0);
    }
}
