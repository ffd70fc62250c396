package zentetro.unblockproxy.turbovpn.vpnmaster.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import co.mellevel.lib.stat.StatAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentetro.unblockproxy.turbovpn.vpnmaster.ad.provider.AdProvider;
import zentetro.unblockproxy.turbovpn.vpnmaster.util.AppUtils;

// The native ad providers AppService loads once connected, as chosen by the online config "native_ad_config"
@RunWith(RobolectricTestRunner.class)
public class AppServiceAdsTest {

    @After
    public void tearDown() {
        StatAgent.setCachedConfig(null);
    }

    private List<String> providersFor(String adConfig) throws Exception {
        StatAgent.setCachedConfig(adConfig == null ? null
                : new JSONObject().put("native_ad_config", new JSONObject(adConfig)));
        AppService service = Robolectric.buildService(AppService.class).create().get();
        service.onVpnConnected(service);
        List<String> types = new ArrayList<>();
        for (AdProvider ad : service.getNativeAds()) {
            types.add(ad.getType());
        }
        return types;
    }

    @Test
    public void countryListUpToCountElseDefaultListElseFacebookAndDu() throws Exception {
        String country = AppUtils.getCountry(RuntimeEnvironment.getApplication()).toLowerCase(Locale.US);
        // "count" bounds the entries read, known or not
        assertEquals(asList("mobvista", "du"), providersFor("{count: 2, '" + country
                + "': ['mobvista', 'du', 'facebook'], default: ['facebook']}"));
        assertEquals(asList("du"), providersFor("{count: 2, '" + country + "': ['other', 'du', 'facebook']}"));
        assertEquals(asList("du", "mobvista", "facebook"),
                providersFor("{'" + country + "x': ['facebook'], default: ['du', 'mobvista', 'facebook', 'du']}"));
        // facebook and du when the config names none
        assertEquals(asList("facebook", "du"), providersFor(null));
        assertEquals(asList("facebook", "du"), providersFor("{default: ['other']}"));
    }
}
