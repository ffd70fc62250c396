package zentetro.unblockproxy.turbovpn.vpnmaster.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.text.format.Formatter;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.*;

import co.mellevel.lib.*;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.util.*;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;
import zentetro.unblockproxy.turbovpn.vpnmaster.ad.provider.AdProvider;
import zentetro.unblockproxy.turbovpn.vpnmaster.application.AppContext;
import zentetro.unblockproxy.turbovpn.vpnmaster.service.AppService;
import zentetro.unblockproxy.turbovpn.vpnmaster.util.*;

// The main screen as the app runs it, against the API and VPN server stand-ins and the native client stand-in
// (the host's part, starting the VPN service the app starts and the permission dialog, is done here); AppService.
@RunWith(RobolectricTestRunner.class)
public class VpnMainActivityTest {
    private final VpnEvents world = new VpnEvents();
    private Application app;
    private VpnMainActivity activity;
    private VpnController vpn;
    /**
     * Made but not started, it keeps the server list unready until the test calls start; tearDown
     * starts it if it is still NEW.
     */
    private ServerListFetcher fetch;
    /**
     * Set only by the speed test; tearDown uses it to reach the check thread.
     */
    private ServiceController<AppService> appService;

    @Before
    public void setUp() throws Exception {
        // the screen's animations loop forever: their frames follow the clock
        ShadowChoreographer.setPaused(true);
        // A fetcher still running from an earlier test is given up to 30 s to finish before this
        // test's servers and controller are made.
        awaitNoFetch();
        app = RuntimeEnvironment.getApplication();
        vpn = world.startServers("DE");
        // Bind requests for AppService get the binder of this created instance, so the screen
        // connects to a service that has run onCreate.
        AppService service = Robolectric.buildService(AppService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
                service.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        world.stopServers();
        StatAgent.setCachedConfig(null);
        if (appService != null) {
            // the check thread runs until interrupted
            checkThread().interrupt();
        }
        // A fetcher the test built but never started is started here, so it can run to its end
        // before awaitNoFetch waits on it.
        if (fetch != null && fetch.getState() == Thread.State.NEW) {
            fetch.start();
        }
        awaitNoFetch();
    }

    @Test
    public void mainScreenDrawerAndNoNetwork() {
        open();
        // At rest the status reads tap_to_connect, and the flag item in the toolbar opens the
        // server list.
        assertEquals(str(R.string.tap_to_connect), text(R.id.statusTextView));
        assertTrue(activity.findViewById(R.id.connectImageView).isShown());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.menuFlag).getIcon());
        shadowOf(activity).clickMenuItem(R.id.menuFlag);
        assertEquals(ServersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View drawer = activity.findViewById(R.id.nav_view);
        assertFalse(drawer.isShown());
        tapDrawerButton();
        assertTrue(drawer.isShown());
        activity.onBackPressed();
        assertFalse(drawer.isShown());
        assertFalse(activity.isFinishing());

        // a drawer item runs once the drawer has closed
        tapDrawerButton();
        activity.findViewById(R.id.textViewFaq).performClick();
        idle();
        assertFalse(drawer.isShown());
        assertEquals(QaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // no network: a toast and no connection
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(R.id.connectImageView);
        idle();
        assertEquals(str(R.string.no_available_network), ShadowToast.getTextOfLatestToast());
        // With no network, tapping connect chooses no node.
        assertEquals(null, vpn.getCurrentNode());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectScansAsksPermissionConnectsAndDisconnects() throws Exception {
        fetch = new ServerListFetcher(app);  // the list is still being prepared
        open();
        tap(R.id.connectImageView);
        ProgressDialog scan = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(scan.isShowing());
        assertEquals(str(R.string.scanning), shadowOf(scan).getMessage().toString());
        // After four seconds the scan message changes from scanning to checking_network.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(str(R.string.checking_network), shadowOf(scan).getMessage().toString());
        // no list after 28 seconds: the dialog closes, each time it is shown
        for (int i = 0; i < 2; i++) {
            // Each pass idles 28 s after the dialog was last shown, and the first pass comes on
            // top of the 4 s already idled; the tap that ends each pass shows the dialog again.
            ShadowLooper.idleMainLooper(28, TimeUnit.SECONDS);
            assertFalse(scan.isShowing());
            assertEquals(str(R.string.no_available_network), ShadowToast.getTextOfLatestToast());
            tap(R.id.connectImageView);
            assertTrue(scan.isShowing());
        }

        // Once the fetcher runs, the list arrives and the scan ends in the permission intent, not
        // in the timeout.
        fetch.start();
        Intent consent = awaitConsent();
        assertFalse(scan.isShowing());
        // Refusing permission is expected to produce the authority_fail toast.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(str(R.string.authority_fail), ShadowToast.getTextOfLatestToast());

        // asked again on the next tap, and allowed
        tap(R.id.connectImageView);
        // After allow, prepare returns null, so the app treats permission as given and connects.
        allow(awaitConsent());
        assertEquals(str(R.string.check_status_connecting), text(R.id.statusTextView));
        assertTrue(activity.findViewById(R.id.connectProgressBar).isShown());
        assertTrue(activity.findViewById(R.id.hareImageView).isShown());
        // Back while connecting moves the task to the back instead of finishing the screen.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // This await also starts OpenVpnService whenever the app asks for it; without that the
        // status would never reach connected.
        VpnEvents.await(() -> text(R.id.statusTextView).equals(str(R.string.check_status_connected)));
        assertTrue(vpn.isConnected());
        assertEquals(app.getColor(R.color.connected_text_green), ((TextView) activity.findViewById(R.id.statusTextView)).getCurrentTextColor());
        assertTrue(activity.findViewById(R.id.connectTimeTextView).isShown());
        // The timer is read within the first ten seconds of the connection, as 00:00:0 followed by
        // one digit.
        assertTrue(text(R.id.connectTimeTextView).matches("00:00:0\\d"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("rate"));
        assertEquals(str(R.string.check_status_connected), notification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("/s"));
        VpnEvents.await(() -> world.api.connRecords.size() == 1 && VpnState.broadcaster.getRemainBytes() < (1L << 30));

        // the disconnect dialog: cancel only closes it, disconnect ends the VPN
        tap(R.id.connectImageView);
        // dialogButton looks up the disconnect dialog by its fragment tag "native_ad".
        dialogButton(R.id.cancel_button);
        assertTrue(vpn.isConnected());
        tap(R.id.connectImageView);
        dialogButton(R.id.disconnect_button);
        VpnEvents.await(() -> text(R.id.statusTextView).equals(str(R.string.tap_to_connect)));
        assertFalse(vpn.isConnected());
        assertFalse(activity.findViewById(R.id.connectTimeTextView).isShown());
        assertEquals(str(R.string.tap_to_connect), notification().extras.getString(Notification.EXTRA_TITLE));
        // the user is saved with its used traffic
        assertTrue(VpnUtils.loadUserAccount(app).getRemainBytes() < (1L << 30));
    }

    @Test
    public void autoConnectsOnStartWhenSet() throws Exception {
        // The preference is written before the screen is created, so the screen reads it as it
        // starts.
        AppContext.getPreferences().edit().putBoolean("connect_when_vpn_starts", true).commit();
        fetch = new ServerListFetcher(app);
        open();
        // Within one second the scan dialog is up without any tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        fetch.start();
        assertNotNull(awaitConsent());
    }

    @Test
    public void errorWhileConnectingIsShownOnce() throws Exception {
        // Connecting here first produces the "started" event; a quota of 0 bytes then leaves the
        // plan used up, and a null prepare result means no permission is asked.
        vpn.connect();
        world.await("started");
        VpnState.broadcaster.setQuota(0, 3600);
        ShadowVpnService.setPrepareResult(null);
        open();
        // the plan is used up: the error comes while the progress runs, then its toast
        tap(R.id.connectImageView);
        // Two 100 ms steps: one for the error to arrive, one for its toast.
        idle();
        idle();
        assertEquals(str(R.string.check_status_retry), text(R.id.statusTextView));
        // Exactly one toast proves the error is not shown twice.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(str(R.string.vpn_connect_error), ShadowToast.getTextOfLatestToast());
    }

    // the toolbar's looping menu animation, carrot (style 0) or hat (style 1), stops with the screen
    @Test
    public void menuAnimationStopsOnDestroy() throws Exception {
        // The field to check is chosen by style: 0 reads menuAnimator, 1 reads menuAnimatorSet.
        String[] fields = {"menuAnimator", "menuAnimatorSet"};
        for (int style = 0; style < 2; style++) {
            // Each pass sets menu_style in the cached config before a new screen is built.
            StatAgent.setCachedConfig(new JSONObject().put("app_config", new JSONObject().put("menu_style", style)));
            ActivityController<VpnMainActivity> screen = Robolectric.buildActivity(VpnMainActivity.class).setup();
            // the menu is made on the first frame, and the hat's ears come out a little later
            idle();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Field field = VpnMainActivity.class.getDeclaredField(fields[style]);
            field.setAccessible(true);
            Animator animator = (Animator) field.get(screen.get());
            assertTrue(animator.isStarted());
            screen.destroy();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // After destroy the animator is stopped and the screen has set its field back to null.
            assertFalse(animator.isStarted());
            assertNull(field.get(screen.get()));
        }
    }

    private void open() {
        activity = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        idle();
    }

    // a few frames: the views' layout and drawing, the toolbar's menu, and what waits for them
    private static void idle() {
        // A 100 ms step of the main looper clock.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private String str(int resId) {
        return app.getString(resId);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHelper.NOTIFICATION_ID);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The drawer toggle has no id to use, so it is found by its content description,
     * navigation_drawer_open, and the first match is clicked.
     */
    private void tapDrawerButton() {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.toolbar).findViewsWithText(found, str(R.string.navigation_drawer_open),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    /**
     * Idling first lets the dialog fragment be added; after the click and a second idle, the
     * dialog must be gone or no longer showing.
     */
    private void dialogButton(int id) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("native_ad");
        dialog.getDialog().findViewById(id).performClick();
        idle();
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    // the system's VPN permission dialog, answered "OK"
    private void allow(Intent consent) {
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
    }

    /**
     * Waits until the activity has started something for a result, takes it, requires request code
     * 1, and returns its intent for receiveResult.
     */
    private Intent awaitConsent() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        VpnEvents.await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        return started.intent;
    }

    /**
     * Polls every 20 ms for up to 30 s, then moves on without failing if the fetcher is still
     * running.
     */
    private static void awaitNoFetch() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (ServerListFetcher.isRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    // AppService's check thread: the speed in the notification while the screen is on, and the P2P check
    @Test
    public void speedShownWhileScreenOnAndP2pAppStopsVpn() throws Exception {
        // The cached config turns on the P2P app check, and the package installed next gives that
        // check an installed app to find.
        StatAgent.setCachedConfig(new JSONObject("{drop_p2p: {check_p2p_app: true}}"));
        PackageInfo p2p = new PackageInfo();
        p2p.packageName = "com.utorrent.client";
        shadowOf(app.getPackageManager()).installPackage(p2p);
        // Starting totals are 1000 bytes received and 100 sent; the wait lasts until the check
        // thread has posted its first notification text.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(100);
        appService = Robolectric.buildService(AppService.class).create().startCommand(0, 1);
        VpnEvents.await(() -> speedText() != null);
        // connected from the main screen, the VPN permission given before
        ShadowVpnService.setPrepareResult(null);
        open();
        tap(R.id.connectImageView);
        VpnEvents.await(() -> text(R.id.statusTextView).equals(str(R.string.check_status_connected)));

        // Worked example: received goes from 1000 to 3000 and sent from 100 to 600, so the deltas
        // are 2000 down and 500 up.
        ShadowTrafficStats.setTotalRxBytes(3000);
        ShadowTrafficStats.setTotalTxBytes(600);
        VpnEvents.await(() -> speed(2000, 500).equals(speedText()));

        // While the screen is off, received rises to 9000, but for 2.5 s the text stays at the
        // last speed, so no update is made.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        ShadowTrafficStats.setTotalRxBytes(9000);
        long end = System.currentTimeMillis() + 2500;
        VpnEvents.await(() -> System.currentTimeMillis() > end);
        assertEquals(speed(2000, 500), speedText());
        // After screen on, the next reading is 9000 − 3000 = 6000 down and 600 − 600 = 0 up.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        VpnEvents.await(() -> speed(6000, 0).equals(speedText()));

        // every 30 seconds
        VpnEvents.await(() -> app.getString(R.string.main_notify_no_p2p).equals(ShadowToast.getTextOfLatestToast()));
        // The P2P toast is followed by the VPN being stopped and the status returning to
        // tap_to_connect.
        VpnEvents.await(() -> !vpn.isConnected());
        VpnEvents.await(() -> text(R.id.statusTextView).equals(str(R.string.tap_to_connect)));

        // the check thread ends with the service
        Thread check = checkThread();
        // Destroying the service is expected to end its check thread within the five-second join.
        appService.destroy();
        check.join(5000);
        assertFalse(check.isAlive());
    }

    /**
     * Reads the private p2pCheckThread field from the service the test started.
     */
    private Thread checkThread() throws Exception {
        Field thread = AppService.class.getDeclaredField("p2pCheckThread");
        thread.setAccessible(true);
        return (Thread) thread.get(appService.get());
    }

    /**
     * Returns null until the notification has been posted.
     */
    private String speedText() {
        return notification() == null ? null : notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Builds the notify_speed text with both byte counts formatted by Formatter, matching what the
     * notification shows.
     */
    private String speed(long down, long up) {
        return app.getString(R.string.notify_speed, Formatter.formatFileSize(app, down), Formatter.formatFileSize(app, up));
    }



    /**
     * Sets native_ad_config, or clears the config when given null, then makes a new AppService and
     * calls onVpnConnected; it returns the ad types in the order the service keeps them.
     */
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
    public void adProvidersFromCountryListUpToCountElseDefaultElseFacebookAndDu() throws Exception {
        // The country key in each config is the lower-case form of AppUtils.getCountry.
        String country = AppUtils.getCountry(RuntimeEnvironment.getApplication()).toLowerCase(Locale.US);
        // "count" bounds the entries read, known or not
        assertEquals(asList("mobvista", "du"), providersFor("{count: 2, '" + country
                + "': ['mobvista', 'du', 'facebook'], default: ['facebook']}"));
        // With count 2 only 'other' and 'du' are read, 'other' is dropped, and just du remains.
        assertEquals(asList("du"), providersFor("{count: 2, '" + country + "': ['other', 'du', 'facebook']}"));
        // The key with an extra x does not match the country, so the default list is used; its
        // four entries give three types, without the second du.
        assertEquals(asList("du", "mobvista", "facebook"),
                providersFor("{'" + country + "x': ['facebook'], default: ['du', 'mobvista', 'facebook', 'du']}"));
        // facebook and du when the config names none
        assertEquals(asList("facebook", "du"), providersFor(null));
        // A default list naming only unknown types counts as naming none.
        assertEquals(asList("facebook", "du"), providersFor("{default: ['other']}"));
    }
}
