/*
 * Runs the main screen of a VPN client. Tapping the connect button starts a connection through the
 * shared VpnController. A progress bar then animates for 20 or 25 seconds, and the end of that
 * animation serves as the connect deadline. VpnConnectionListener callbacks move the screen
 * between the idle, connecting, connected and error states. Nearly all deferred work goes through
 * messageHandler, keyed by integer codes, while AppService is both started and bound, and flags
 * such as connected_count, rating_client and cancel_rate_card live in AppContext preferences. The
 * toolbar flag opens ServersActivity, whose result reconnects to the chosen node.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.VpnErrorCodes;
import co.mellevel.lib.VpnListener;
import co.mellevel.lib.VpnController;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.model.ServerNode;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.util.OpenVpnBroadcasts;

import com.example.meme.sdk_2x.com.binder.proxy.Events;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;
import zentetro.unblockproxy.turbovpn.vpnmaster.ads.callback.AdCloseListener;
import zentetro.unblockproxy.turbovpn.vpnmaster.ads.full.FullScreenAd;
import zentetro.unblockproxy.turbovpn.vpnmaster.ads.full.FullScreenAdManager;
import zentetro.unblockproxy.turbovpn.vpnmaster.application.AppContext;
import zentetro.unblockproxy.turbovpn.vpnmaster.util.AppUtils;
import zentetro.unblockproxy.turbovpn.vpnmaster.util.ToastUtils;
import zentetro.unblockproxy.turbovpn.vpnmaster.rating.NativeAdDialog;
import zentetro.unblockproxy.turbovpn.vpnmaster.rating.RatingFragment;
import zentetro.unblockproxy.turbovpn.vpnmaster.service.AppService;
import zentetro.unblockproxy.turbovpn.vpnmaster.views.HareImageView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the AnimatorListener for the connect progress animator, so onAnimationEnd below decides
 * between success and failure for every connect attempt.
 */
public class VpnMainActivity extends AppCompatActivity implements Animator.AnimatorListener,
        NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    private Context context;
    /**
     * Process-wide controller from VpnController.getInstance(), so connection state outlives this
     * activity and is re-read in onStart and onResume.
     */
    private VpnController vpnManager;
    /**
     * Registered in onCreate and removed in onDestroy, so callbacks reach only a live activity.
     */
    private VpnConnectionListener vpnListener = new VpnConnectionListener();
    /**
     * Built lazily on the first scan. Its staged status messages are scheduled only when it is
     * created.
     */
    private ProgressDialog scanDialog;
    private ImageView connectButton;
    private HareImageView hareView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private TextView statusText;
    private ImageView hareStatusImage;
    private TextView tipText;
    /**
     * Non-cancelable dialog shared by the resume-ad path and the exit path; showLoadingDialog
     * creates it on first use.
     */
    private ProgressDialog loadingDialog;
    private ProgressBar connectProgress;
    /**
     * Animator filling connectProgress from 0 to 100. A null value means no connect attempt is in
     * progress, and onNodeDisconnected relies on that to choose its status text.
     */
    private ObjectAnimator progressAnimator;
    private TextView connectTimeText;

    /**
     * Set by onPause and cleared by onResume; message 7 keeps postponing the full-screen ad while
     * it is true.
     */
    private boolean paused = false;
    /**
     * Node the controller reports as current; it is advanced to the next list entry when a connect
     * attempt times out.
     */
    private VpnNode selectedNode;
    /**
     * Node picked in ServersActivity. When it is non-null, onClick connects to it instead of
     * selectedNode.
     */
    private VpnNode lastNode;

    /**
     * Receives the carrot AnimatorSet from startMenuAnimation; cancelAnimators stops it.
     */
    private Animator menuAnimator;
    private AnimatorSet menuAnimatorSet;
    /**
     * True from startConnecting until success, error or disconnect. It blocks server changes,
     * postpones ads and makes Back move the task to the background.
     */
    private boolean connecting = false;
    /**
     * Stays null until the binding completes, so every use below checks it first.
     */
    private AppService appService;

    /**
     * Tracks whether any connect result has been counted yet, so each first-success or first-error
     * event is tracked at most once per install.
     */
    private boolean firstTimeConnect = true;
    /**
     * Zero means unknown. Message 13 then reloads the saved start time so the elapsed timer
     * survives activity recreation.
     */
    private long connectStartTime = 0;


    /**
     * Binding fires message 12 after 1.2 s, which hands this activity to AppService.initAdSdk.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            appService = ((AppService.LocalBinder) service).getService();
            messageHandler.sendEmptyMessageDelayed(12, 1200);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    // 0-5: drawer menu actions, 6: connected, 7: show ad, 8: auto connect,
    // 9/10: scan dialog progress and timeout, 13: connection timer, 14: exit, 15: hide loading dialog
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    startActivity(new Intent(context, ActivityConversationDetail.class));
                    break;
                case 1:
                    startActivity(new Intent(context, QaActivity.class));
                    break;
                case 2:
                    startActivity(AppUtils.getFacebookPageIntent(context, getString(R.string.facebook_page_id)));
                    // Records that the page was opened as soon as the intent is launched; nothing
                    // checks whether the user acted there.
                    AppContext.getPreferences().edit().putBoolean("like_facebook", true).apply();
                    break;
                case 3:
                    AppUtils.openAppInMarket(context, context.getPackageName());
                    // Setting rating_client stops the rate card in case 6 and stops the
                    // connected_count reset in onNodeSwitched.
                    AppContext.getPreferences().edit().putBoolean("rating_client", true).apply();
                    StatAgent.trackEvent(context, "stat_1_0_0_user_rating");
                    break;
                case 4:
                    startActivity(new Intent(context, SettingsActivity.class));
                    break;
                case 5:
                    startActivity(new Intent(context, ShareActivity.class));
                    break;
                case 6:
                    // Saved to preferences so that, after recreation, message 13 can rebuild the
                    // elapsed time from the same start point.
                    connectStartTime = System.currentTimeMillis();
                    AppContext.getPreferences().edit().putLong("vpn_start_connect_time", connectStartTime).apply();
                    connectTimeText.setVisibility(View.VISIBLE);
                    // Starts the once-per-second elapsed-time ticker handled by case 13.
                    messageHandler.sendEmptyMessage(13);

                    connectButton.setSelected(true);
                    statusText.setText(getString(R.string.check_status_connected));
                    statusText.setTextColor(getResources().getColor(R.color.connected_text_green));
                    connectProgress.setVisibility(View.INVISIBLE);
                    connectButton.setVisibility(View.VISIBLE);
                    hareView.stopRunning(hareStatusImage);
                    // Marks the attempt as finished, so a later disconnect shows the
                    // tap-to-connect text instead of the retry text.
                    progressAnimator = null;

                    // onNodeSwitched has already counted this connection before case 6 runs, so
                    // the value includes the current session.
                    long count = AppContext.getPreferences().getLong("connected_count", 0);
                    // The rate card appears only while the user has neither rated nor dismissed
                    // the card; otherwise the tip text fades in instead.
                    if (!AppContext.getPreferences().getBoolean("rating_client", false)) {
                        if (!AppContext.getPreferences().getBoolean("cancel_rate_card", false)) {
                            StatAgent.trackEvent(context, "stat_1_0_6_rate_card_show");
                            if (!isFinishing()) {
                                try {
                                    // Reuses the fragment tagged "rate" so repeated connections
                                    // show one card instead of stacking copies; startConnecting
                                    // and the failure paths hide it again.
                                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("rate");
                                    if (fragment == null) {
                                        getSupportFragmentManager().beginTransaction()
                                                .add(R.id.rateFragmentLayout, new RatingFragment(), "rate")
                                                .commitAllowingStateLoss();
                                    } else {
                                        getSupportFragmentManager().beginTransaction().show(fragment).commitAllowingStateLoss();
                                    }
                                } catch (Exception e) {
                                    // A failed fragment transaction is only tracked; the connected
                                    // UI above is already in place.
                                    StatAgent.trackEvent(context, "rate_fragment_illegal_state_exception");
                                }
                            }
                        } else {
                            showTipMessage();
                        }
                    } else {
                        showTipMessage();
                    }

                    // Example: on the fourth counted connection count is 4, so an ad is queued
                    // after 300 ms. After the reset to 1 in onNodeSwitched, ads pause until the
                    // count passes 3 again.
                    if (count > 3) {
                        messageHandler.sendEmptyMessageDelayed(7, 300);
                    }
                    // Tells AppService about the connection one second after the connected UI
                    // appears.
                    messageHandler.sendEmptyMessageDelayed(11, 1000);
                    break;
                case 7:
                    FullScreenAd ad = FullScreenAdManager.getAd(true);
                    // Reschedules itself every 500 ms until an ad exists and the screen is resumed
                    // and idle. onStop, onClick on a connected button and onDestroy drop the
                    // pending message.
                    if (ad == null || paused || connecting) {
                        messageHandler.sendEmptyMessageDelayed(7, 500);
                    } else {
                        ad.show();
                    }
                    break;
                case 8:
                    // Auto-connect runs only when the preference is on and the controller is idle.
                    // onClick also does nothing if the button is already selected.
                    if (AppContext.getPreferences().getBoolean("connect_when_vpn_starts", false)) {
                        if (!vpnManager.isConnected()) {
                            onClick(connectButton);
                        }
                    }
                    break;
                case 9:
                    // Staged text updates are dropped once the dialog is gone, because
                    // dismissScanDialog removes only the timeout message and leaves these queued.
                    if (scanDialog != null && scanDialog.isShowing() && msg.obj != null) {
                        scanDialog.setMessage((String) msg.obj);
                    }
                    break;
                case 10:
                    // Fires 28 s after the scan dialog is first shown or re-shown, unless
                    // dismissScanDialog cancels it first.
                    ToastUtils.show(context, getString(R.string.no_available_network));
                    dismissScanDialog();
                    break;
                case 11:
                    // The binding may not have completed yet, in which case the notification is
                    // skipped rather than queued.
                    if (appService != null) {
                        appService.onVpnConnected(context);
                    }
                    break;
                case 12:
                    if (appService != null) {
                        appService.initAdSdk(VpnMainActivity.this);
                    }
                    break;
                case 13:
                    // Example: a delay of 3,725,000 ms gives 1 hour, 62 − 60 = 2 minutes and 3725
                    // − 3720 = 5 seconds, which shows as "01:02:05". Hours are not wrapped at 24.
                    if (vpnManager.isConnected()) {
                        long delay;
                        if (connectStartTime == 0) {
                            // With no stored start time the fallback is now, so the timer starts
                            // at 00:00:00.
                            connectStartTime = AppContext.getPreferences().getLong("vpn_start_connect_time", System.currentTimeMillis());
                        }
                        delay = System.currentTimeMillis() - connectStartTime;
                        String tip = String.format(Locale.US, "%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(delay),
                                TimeUnit.MILLISECONDS.toMinutes(delay)
                                        - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(delay)),
                                TimeUnit.MILLISECONDS.toSeconds(delay) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(delay))
                        );
                        connectTimeText.setText(tip);
                        // Self-rescheduling tick. onPause, onNodeDisconnected and onError remove
                        // it, and the else branch ends it once the controller reports
                        // disconnected.
                        messageHandler.sendEmptyMessageDelayed(13, 1000);
                    } else {
                        connectTimeText.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 14:
                    finish();
                    break;
                case 15:
                    // The dismissal is guarded because the dialog's window may already be gone
                    // when this delayed message arrives.
                    try {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept as a field because anonymous listeners and handler cases below need an Activity
        // context.
        this.context = this;
        this.vpnManager = VpnController.getInstance();
        setContentView(R.layout.activity_main);

        // Events.init receives the activity right after its layout is set and before the views are
        // looked up.
        initEvents();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initViews();

        // The close callback is where drawer menu choices run. onNavigationItemSelected stores a
        // handler code in the drawer's tag, and closing dispatches it.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (drawerLayout.getTag() != null) {
                    messageHandler.sendEmptyMessage((Integer) drawerLayout.getTag());
                    // Clearing the tag means a drawer closed without a choice sends nothing.
                    drawerLayout.setTag(null);
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Registered before the service binding and the auto-connect message, so the first connect
        // callback already finds the listener.
        vpnManager.addListener(vpnListener);

        bindService(new Intent(context, AppService.class), serviceConnection, AppCompatActivity.BIND_AUTO_CREATE);
        // Message 8 checks the auto-connect preference one second after creation, giving the
        // controller time to settle.
        messageHandler.sendEmptyMessageDelayed(8, 1000);

        // Starting the service as well as binding it keeps AppService running after unbindService
        // in onDestroy.
        Intent service = new Intent(context, AppService.class);
        startService(service);

        // The stored flag is flipped at once, so only the very first launch sees true. The
        // in-memory copy then stays true until the first success or error is tracked.
        firstTimeConnect = AppContext.getPreferences().getBoolean("first_time_connect", true);
        if (firstTimeConnect) {
            AppContext.getPreferences().edit().putBoolean("first_time_connect", false).apply();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets a pending full-screen ad in case 7 show again.
        paused = false;
        if (vpnManager.isConnected()) {
            connectTimeText.setVisibility(View.VISIBLE);
        }
        // Sent even when disconnected: case 13 then hides the timer text and does not reschedule.
        messageHandler.sendEmptyMessage(13);

        // onVpnStateChanged has an empty body here, so this branch currently has no visible
        // effect.
        if (vpnManager.isConnected() || AppUtils.isWifi(context)) {
            onVpnStateChanged();
        }
    }

    public void onVpnStateChanged() {

    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Stops the elapsed-time ticker while the screen is in the background; onResume restarts
        // it.
        messageHandler.removeMessages(13);
    }

    public boolean isPaused() {
        return paused;
    }

    private void initViews() {
        this.connectButton = (ImageView) findViewById(R.id.connectImageView);
        this.hareView = (HareImageView) findViewById(R.id.hareImageView);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        this.connectButton.setOnClickListener(this);

        this.statusText = (TextView) findViewById(R.id.statusTextView);
        this.connectProgress = (ProgressBar) findViewById(R.id.connectProgressBar);
        this.hareStatusImage = (ImageView) findViewById(R.id.hareStatusImg);
        this.tipText = (TextView) findViewById(R.id.tipMsgTextView);
        this.connectTimeText = (TextView) findViewById(R.id.connectTimeTextView);
    }

    /**
     * Returns true only if this call actually showed the dialog. Callers use that to choose
     * between a delayed exit or dismissal and an immediate one. If the dialog is already showing,
     * it returns false.
     */
    private boolean showLoadingDialog(String msg) {
        boolean success = false;
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(msg);
        try {
            // show() is guarded so a finishing activity or a window error cannot crash the caller.
            if (!isFinishing() && !loadingDialog.isShowing()) {
                loadingDialog.show();
                success = true;
            }
        } catch (Exception ignored) {
        }
        return success;
    }

    private void showTipMessage() {
        // The fade-in runs only on the hidden-to-visible change, so repeated calls while visible
        // do not flash the text.
        if (tipText.getVisibility() != View.VISIBLE) {
            tipText.setVisibility(View.VISIBLE);
            tipText.setAlpha(0);
            tipText.animate().alpha(1).setDuration(300);
        }
        tipText.setVisibility(View.VISIBLE);
    }

    /**
     * The first call schedules text changes at 4 s, 8 s and 11 s and a timeout at 28 s. Later
     * calls reuse the dialog and only re-arm the timeout.
     */
    private void showScanDialog() {
        if (scanDialog == null) {
            scanDialog = new ProgressDialog(context);
            scanDialog.setMessage(getString(R.string.scanning));
            scanDialog.setCanceledOnTouchOutside(false);
            scanDialog.setCancelable(false);

            Message msg = new Message();
            msg.what = 9;
            msg.obj = getString(R.string.checking_network);
            messageHandler.sendMessageDelayed(msg, 4000);

            msg = new Message();
            msg.what = 9;
            msg.obj = getString(R.string.checking_security);
            messageHandler.sendMessageDelayed(msg, 8000);

            msg = new Message();
            msg.what = 9;
            msg.obj = getString(R.string.finding_the_best_server);
            messageHandler.sendMessageDelayed(msg, 11000);

            // This first timeout is also message 10, so the hasMessages check below does not add a
            // second one on the first show.
            msg = new Message();
            msg.what = 10;
            msg.obj = getString(R.string.finding_the_best_server);
            messageHandler.sendMessageDelayed(msg, 28000);
        }
        // shown again: its timeout again
        if (!messageHandler.hasMessages(10)) {
            messageHandler.sendEmptyMessageDelayed(10, 28000);
        }
        scanDialog.show();
    }

    /**
     * Removing message 10 keeps a dismissed scan from later showing the no-network toast.
     */
    private void dismissScanDialog() {
        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }

        if (messageHandler.hasMessages(10)) {
            messageHandler.removeMessages(10);
        }
    }

    @Override
    protected void onDestroy() {
        ((AppContext) getApplication()).onMainActivityDestroyed();
        // The listener is removed before the queue is cleared, so no controller callback can post
        // new work into a destroyed activity.
        vpnManager.removeListener(vpnListener);

        // A null token removes every pending message and posted Runnable, including the delayed ad
        // and reconnect runnables.
        messageHandler.removeCallbacksAndMessages(null);

        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }

        if (serviceConnection != null) {
            // Pairs with bindService in onCreate.
            unbindService(serviceConnection);
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Stops the toolbar animations, whose end listeners would otherwise restart them forever.
        cancelAnimators();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        StatAgent.init();
        new zentetro.unblockproxy.turbovpn.vpnmaster.task.StartupThread(this).start();

        // Re-syncs the node and button state with the shared controller, which may have changed
        // while the screen was stopped.
        selectedNode = vpnManager.getCurrentNode();
        connectButton.setSelected(vpnManager.isConnected());
        if (vpnManager.isConnected()) {
            statusText.setText(getString(R.string.check_status_connected));
            hareStatusImage.setImageResource(R.drawable.ic_hare_connected);
            statusText.setTextColor(getResources().getColor(R.color.connected_text_green));
        }

        // Example: if onStop ran 20 s ago the ad is skipped, and at 30 s or more it may show.
        // onStop records this timestamp.
        long prevTime = ((AppContext) getApplication()).getLastStopTime();
        if (System.currentTimeMillis() - prevTime >= 30000) {
            // When auto-connect is on and nothing is connected yet, the returning ad is skipped
            // and message 8 is left to connect.
            if (!AppContext.getPreferences().getBoolean("connect_when_vpn_starts", false) || vpnManager.isConnected()) {
                FullScreenAd ad = FullScreenAdManager.getAd(false);
                if (ad != null) {
                    // The loading dialog and the ad are both timed at one second, so message 15
                    // removes the dialog as the ad appears.
                    if (showLoadingDialog(context.getString(R.string.app_loading_tip))) {
                        messageHandler.sendEmptyMessageDelayed(15, 1000);
                    }
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ad.show();
                        }
                    }, 1000);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((AppContext) getApplication()).setLastStopTime(System.currentTimeMillis());
        // A queued connected-screen ad must not fire while the activity is stopped.
        if (messageHandler.hasMessages(7)) {
            messageHandler.removeMessages(7);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 1 is the VPN permission prompt launched from onPermissionRequired. On approval,
        // connecting is retried through the same button path.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                onClick(connectButton);
            } else {
                ToastUtils.show(context, getString(R.string.authority_fail));
            }
        } else if (requestCode == 2) {
            // Request 2 comes from ServersActivity. An existing connection is dropped first, with
            // a 600 ms wait before reconnecting to the node in the "vpn_node" extra.
            if (resultCode == RESULT_OK) {
                // Clearing the animator makes the disconnect below show the tap-to-connect text
                // instead of the retry text.
                progressAnimator = null;
                long delay = 0;
                if (vpnManager.isConnected()) {
                    delay = 600;
                    vpnManager.disconnect();
                }
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lastNode = data.getParcelableExtra("vpn_node");
                        cancelAnimators();
                        invalidateOptionsMenu();
                        // onClick connects only when the button is unselected; onNodeDisconnected
                        // clears the selection after the disconnect above.
                        onClick(connectButton);
                    }
                }, delay);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // When connected and an ad is ready, Back shows the ad. Closing it exits after a 1.5 s
        // loading dialog, or at once if that dialog could not be shown.
        FullScreenAd ad = FullScreenAdManager.getAd(false);
        if (ad != null && vpnManager.isConnected()) {
            // setListener replaces any listener the ad already had, so only this exit behaviour
            // follows the close.
            ad.setListener(new FullScreenAdManager.AdListener() {
                @Override
                public void onAdClosed(FullScreenAd ad) {
                    if (showLoadingDialog(context.getString(R.string.exit_app_tip))) {
                        messageHandler.sendEmptyMessageDelayed(14, 1500);
                    } else {
                        messageHandler.sendEmptyMessage(14);
                    }
                }

                @Override
                public void onAdOpened(FullScreenAd ad) {

                }

                @Override
                public void onAdClicked(FullScreenAd ad) {

                }

                @Override
                public void onAdLoaded(FullScreenAd ad) {

                }

                @Override
                public void onAdFailed(FullScreenAd ad) {

                }
            });
            ad.show();
        } else {
            // While the loading dialog is up, Back is ignored so the pending exit or dismissal
            // runs undisturbed.
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                assert drawer != null;
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else if (connecting) {
                    moveTaskToBack(true);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing again after restore matches the toggle's indicator to the drawer's restored open
        // or closed state.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Menu style 0 uses the shaking carrot action view; any other value uses the ear
        // animation.
        if (((AppContext) getApplication()).getMenuStyle() == 0) {
            menu.findItem(R.id.appWall).setActionView(R.layout.layout_action_view);
            final ViewGroup view = (ViewGroup) menu.findItem(R.id.appWall).getActionView();
            updateMenuView(view);

            menuAnimator = startMenuAnimation(view, 1.7f);
        } else {
            menu.findItem(R.id.appWall).setActionView(R.layout.layout_action_view_magic);
            final ViewGroup view = (ViewGroup) menu.findItem(R.id.appWall).getActionView();
            updateMenuView(view);
            // The ear animation reads view heights, so it waits 50 ms and, if the action view
            // still has zero width, another 100 ms.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // wait a little longer if the action view has not been laid out yet
                    long delay = view.getWidth() == 0 ? 100 : 0;
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final View leftEarImg = view.findViewById(R.id.leftEarImageView);
                            final View rightEarImg = view.findViewById(R.id.rightEarImageView);
                            leftEarImg.setVisibility(View.VISIBLE);
                            rightEarImg.setVisibility(View.VISIBLE);
                            // Pivots at the bottom edge make the ear rotations swing around their
                            // base.
                            leftEarImg.setPivotY(leftEarImg.getHeight());
                            rightEarImg.setPivotY(rightEarImg.getHeight());

                            menuAnimatorSet = startEarAnimation(view);
                        }
                    }, delay);
                }
            }, 50);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows the connected server's flag, using node.address as the lookup key, or else the
        // flag of the node last picked. "DEFAULT" covers both missing cases.
        if (vpnManager.isConnected()) {
            ServerNode node = vpnManager.getConnectedServer();
            if (node != null) {
                menu.findItem(R.id.menuFlag).setIcon(AppUtils.getFlagIcon(this, node.address));
            } else {
                menu.findItem(R.id.menuFlag).setIcon(AppUtils.getFlagIcon(this, "DEFAULT"));
            }
        } else {
            if (lastNode != null) {
                menu.findItem(R.id.menuFlag).setIcon(AppUtils.getFlagIcon(this, lastNode.getCountry()));
            } else {
                menu.findItem(R.id.menuFlag).setIcon(AppUtils.getFlagIcon(this, "DEFAULT"));
            }
        }
        return true;
    }

    /**
     * Listeners are removed before cancel because cancel reports onAnimationEnd, and the sets' end
     * listeners would immediately restart them. The connect paths call this before
     * invalidateOptionsMenu, which rebuilds the toolbar menu.
     */
    private void cancelAnimators() {
        if (menuAnimatorSet != null) {
            menuAnimatorSet.removeAllListeners();
            menuAnimatorSet.cancel();
            menuAnimatorSet = null;
        }

        if (menuAnimator != null) {
            menuAnimator.removeAllListeners();
            menuAnimator.cancel();
            menuAnimator = null;
        }
    }

    /**
     * Plays three 1 s shakes, each after a 50 ms delay, then a 700 ms pulse, which is about 3.85 s
     * per cycle. The end listener restarts the cycle. With xScale 1.7 the shake swings ±5.1
     * degrees.
     */
    private AnimatorSet startMenuAnimation(ViewGroup menuView, float xScale) {
        final ImageView imageView = (ImageView) menuView.findViewById(R.id.appWallImg);
        imageView.setImageResource(R.drawable.ic_app_wall_carrot1);

        ObjectAnimator animator1 = ObjectAnimator.ofPropertyValuesHolder(menuView,
                PropertyValuesHolder.ofKeyframe(
                        View.ROTATION,
                        Keyframe.ofFloat(0.0f, 0.0f),
                        Keyframe.ofFloat(0.1f, -3.0f * xScale),
                        Keyframe.ofFloat(0.2f, -3.0f * xScale),
                        Keyframe.ofFloat(0.3f, 3.0f * xScale),
                        Keyframe.ofFloat(0.4f, -3.0f * xScale),
                        Keyframe.ofFloat(0.5f, 3.0f * xScale),
                        Keyframe.ofFloat(0.6f, -3.0f * xScale),
                        Keyframe.ofFloat(0.7f, 3.0f * xScale),
                        Keyframe.ofFloat(0.8f, -3.0f * xScale),
                        Keyframe.ofFloat(0.9f, 3.0f * xScale),
                        Keyframe.ofFloat(1.0f, 0.0f)
                )).setDuration(1000);

        // Clones are taken before any listener is added, so each image swap below belongs to one
        // animator only. animator3 swaps nothing.
        ObjectAnimator animator2 = animator1.clone();
        ObjectAnimator animator3 = animator1.clone();
        animator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                imageView.setImageResource(R.drawable.ic_app_wall_carrot2);
            }
        });

        animator2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                imageView.setImageResource(R.drawable.ic_app_wall_carrot3);
            }
        });

        animator1.setStartDelay(50);
        animator2.setStartDelay(50);
        animator3.setStartDelay(50);

        ObjectAnimator animator4 = ObjectAnimator.ofPropertyValuesHolder(menuView,
                PropertyValuesHolder.ofKeyframe(
                        View.SCALE_X,
                        Keyframe.ofFloat(0f, 1f),
                        Keyframe.ofFloat(0.3f, 1.1f),
                        Keyframe.ofFloat(0.6f, 1.2f),
                        Keyframe.ofFloat(0.85f, 1.1f),
                        Keyframe.ofFloat(1f, 1f)),
                PropertyValuesHolder.ofKeyframe(
                        View.SCALE_Y,
                        Keyframe.ofFloat(0f, 1f),
                        Keyframe.ofFloat(0.3f, 1.1f),
                        Keyframe.ofFloat(0.6f, 1.2f),
                        Keyframe.ofFloat(0.85f, 1.1f),
                        Keyframe.ofFloat(1f, 1f))).setDuration(700);

        animator4.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The pulse resets the image to the first frame, so each cycle starts from the
                // same picture.
                imageView.setImageResource(R.drawable.ic_app_wall_carrot1);
            }
        });

        final AnimatorSet set = new AnimatorSet();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Restarts the finished set, which makes the loop endless until cancelAnimators
                // removes this listener.
                animation.start();
            }
        });
        set.playSequentially(animator1, animator2, animator3, animator4);
        set.start();
        return set;
    }

    private AnimatorSet startEarAnimation(ViewGroup menuView) {
        // A fixed 1.7 multiplier, independent of the screen, so the hat swings ±5.1 degrees and
        // the ears ±3.4.
        float density = 1.7f;
        final View hatImg = menuView.findViewById(R.id.hatImageView);
        final View leftEarImg = menuView.findViewById(R.id.leftEarImageView);
        final View rightEarImg = menuView.findViewById(R.id.rightEarImageView);
        ObjectAnimator hatAnimator = ObjectAnimator.ofPropertyValuesHolder(hatImg,
                PropertyValuesHolder.ofKeyframe(
                        View.ROTATION,
                        Keyframe.ofFloat(0.0f, -3.0f * density),
                        Keyframe.ofFloat(0.1f, 3.0f * density),
                        Keyframe.ofFloat(0.2f, -3.0f * density),
                        Keyframe.ofFloat(0.3f, 3.0f * density),
                        Keyframe.ofFloat(0.4f, -3.0f * density),
                        Keyframe.ofFloat(0.5f, 3.0f * density),
                        Keyframe.ofFloat(0.6f, -3.0f * density),
                        Keyframe.ofFloat(0.7f, 3.0f * density),
                        Keyframe.ofFloat(0.8f, -3.0f * density),
                        Keyframe.ofFloat(0.9f, 3.0f * density),
                        Keyframe.ofFloat(1.0f, 0.0f)
                )).setDuration(1000);

        // The ears start shifted down by their own height and rise to 0 in ten even steps over 500
        // ms. This reads the laid-out height that onCreateOptionsMenu waited for.
        float height = leftEarImg.getHeight();
        leftEarImg.setTranslationY(height);
        rightEarImg.setTranslationY(height);
        PropertyValuesHolder transYHolder = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y,
                Keyframe.ofFloat(0f, height),
                Keyframe.ofFloat(0.1f, (float) 0.9 * height),
                Keyframe.ofFloat(0.2f, (float) 0.8 * height),
                Keyframe.ofFloat(0.3f, (float) 0.7 * height),
                Keyframe.ofFloat(0.4f, (float) 0.6 * height),
                Keyframe.ofFloat(0.5f, (float) 0.5 * height),
                Keyframe.ofFloat(0.6f, (float) 0.4 * height),
                Keyframe.ofFloat(0.7f, (float) 0.3 * height),
                Keyframe.ofFloat(0.8f, (float) 0.2 * height),
                Keyframe.ofFloat(0.9f, (float) 0.1 * height),
                Keyframe.ofFloat(1.0f, 0f));
        // Real screen density from the system metrics, so the sideways drift is about one
        // device-independent pixel.
        float dp = Resources.getSystem().getDisplayMetrics().density;
        PropertyValuesHolder transXHolder = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.1f, 0.1f * dp),
                Keyframe.ofFloat(0.2f, 0.2f * dp),
                Keyframe.ofFloat(0.3f, 0.3f * dp),
                Keyframe.ofFloat(0.4f, 0.4f * dp),
                Keyframe.ofFloat(0.5f, 0.5f * dp),
                Keyframe.ofFloat(0.6f, 0.6f * dp),
                Keyframe.ofFloat(0.7f, 0.3f * dp),
                Keyframe.ofFloat(0.8f, 0.4f * dp),
                Keyframe.ofFloat(0.9f, 0.7f * dp),
                Keyframe.ofFloat(1.0f, dp));

        // Both ears share the same holders. The right ear starts from the left ear's start
        // listener, so only the left animators sit in the sequenced set.
        final ObjectAnimator leftEarAnimator = ObjectAnimator.ofPropertyValuesHolder(leftEarImg, transYHolder, transXHolder).setDuration(500);
        final ObjectAnimator rightEarAnimator = ObjectAnimator.ofPropertyValuesHolder(rightEarImg, transYHolder, transXHolder).setDuration(500);
        leftEarAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                rightEarAnimator.start();
            }
        });

        // The right-ear holder is the exact mirror of this one, so the two ears rock in opposite
        // directions.
        PropertyValuesHolder rotateLeftHolder = PropertyValuesHolder.ofKeyframe(
                View.ROTATION,
                Keyframe.ofFloat(0.0f, -2.0f * density),
                Keyframe.ofFloat(0.1f, 2.0f * density),
                Keyframe.ofFloat(0.2f, -2.0f * density),
                Keyframe.ofFloat(0.3f, 2.0f * density),
                Keyframe.ofFloat(0.4f, -2.0f * density),
                Keyframe.ofFloat(0.5f, 2.0f * density),
                Keyframe.ofFloat(0.6f, -2.0f * density),
                Keyframe.ofFloat(0.7f, 2.0f * density),
                Keyframe.ofFloat(0.8f, -2.0f * density),
                Keyframe.ofFloat(0.9f, 2.0f * density),
                Keyframe.ofFloat(1.0f, 0.0f));
        PropertyValuesHolder rotateRightHolder = PropertyValuesHolder.ofKeyframe(
                View.ROTATION,
                Keyframe.ofFloat(0.0f, 2.0f * density),
                Keyframe.ofFloat(0.1f, -2.0f * density),
                Keyframe.ofFloat(0.2f, 2.0f * density),
                Keyframe.ofFloat(0.3f, -2.0f * density),
                Keyframe.ofFloat(0.4f, 2.0f * density),
                Keyframe.ofFloat(0.5f, -2.0f * density),
                Keyframe.ofFloat(0.6f, 2.0f * density),
                Keyframe.ofFloat(0.7f, -2.0f * density),
                Keyframe.ofFloat(0.8f, 2.0f * density),
                Keyframe.ofFloat(0.9f, -2.0f * density),
                Keyframe.ofFloat(1.0f, 0.0f));

        final ObjectAnimator leftEarMaxHeightRotateAnimator = ObjectAnimator.ofPropertyValuesHolder(leftEarImg, rotateLeftHolder).setDuration(1000);
        final ObjectAnimator rightEarMaxHeightRotateAnimator = ObjectAnimator.ofPropertyValuesHolder(rightEarImg, rotateRightHolder).setDuration(1000);

        leftEarMaxHeightRotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                rightEarMaxHeightRotateAnimator.start();
            }
        });

        float height2 = leftEarImg.getHeight();
        // Reverses the rise: each ear drops back down by its height while drifting sideways from 1
        // dp to 0 over 800 ms.
        PropertyValuesHolder transYHolder2 = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.1f, 0.1f * height2),
                Keyframe.ofFloat(0.2f, 0.2f * height2),
                Keyframe.ofFloat(0.3f, 0.3f * height2),
                Keyframe.ofFloat(0.4f, 0.4f * height2),
                Keyframe.ofFloat(0.5f, 0.5f * height2),
                Keyframe.ofFloat(0.6f, 0.6f * height2),
                Keyframe.ofFloat(0.7f, 0.3f * height2),
                Keyframe.ofFloat(0.8f, 0.4f * height2),
                Keyframe.ofFloat(0.9f, 0.7f * height2),
                Keyframe.ofFloat(1.0f, height2));
        float dp2 = Resources.getSystem().getDisplayMetrics().density;
        PropertyValuesHolder transXHolder2 = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0f, dp2),
                Keyframe.ofFloat(0.1f, 0.9f * dp2),
                Keyframe.ofFloat(0.2f, 0.8f * dp2),
                Keyframe.ofFloat(0.3f, 0.7f * dp2),
                Keyframe.ofFloat(0.4f, 0.6f * dp2),
                Keyframe.ofFloat(0.5f, 0.5f * dp2),
                Keyframe.ofFloat(0.6f, 0.4f * dp2),
                Keyframe.ofFloat(0.7f, 0.3f * dp2),
                Keyframe.ofFloat(0.8f, 0.2f * dp2),
                Keyframe.ofFloat(0.9f, 0.1f * dp2),
                Keyframe.ofFloat(1.0f, 0f));

        final ObjectAnimator leftEarBackAnimator = ObjectAnimator.ofPropertyValuesHolder(leftEarImg, transYHolder2, transXHolder2).setDuration(800);
        final ObjectAnimator rightEarBackAnimator = ObjectAnimator.ofPropertyValuesHolder(rightEarImg, transYHolder2, transXHolder2).setDuration(800);
        leftEarBackAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                rightEarBackAnimator.start();
            }
        });
        final AnimatorSet set = new AnimatorSet();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                set.start();
            }
        });
        // One cycle takes 300 + 1000 + 500 + 1000 + 800 = 3600 ms. The start delay is applied
        // again on each restart from the end listener.
        set.playSequentially(hatAnimator, leftEarAnimator, leftEarMaxHeightRotateAnimator, leftEarBackAnimator);
        set.setStartDelay(300);
        set.start();
        return set;

    }

    public void updateMenuView(ViewGroup menuView) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("_MyLog:", "ServersChoice_Click");
        // Every toolbar item first passes its label to Events.loadAndShowAds before the item is
        // handled.
        Events.loadAndShowAds("ServersChoice_Click",this);
        boolean result = true;
        if (item.getItemId() == R.id.menuFlag) {
            // Changing servers is refused during an attempt, because the result path would
            // disconnect and reconnect mid-connect.
            if (connecting) {
                ToastUtils.show(context, getString(R.string.refresh_server_tip));
            } else {
                StatAgent.trackEvent(context, "stat_1_1_6_change_server");
                // Request code 2 routes the picked node back through onActivityResult.
                startActivityForResult(new Intent(context, ServersActivity.class), 2);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Log.d("_MyLog:", "NavigationItem_Selected");
        Events.loadAndShowAds("NavigationItem_Selected",this);
        // The tags match handler cases, for example Rating sets 3, which opens the market listing
        // and records rating_client. Unknown ids leave the previous tag in place.
        final int id = item.getItemId();

        // the chosen action runs once the drawer has closed
        if (id == R.id.textViewFeedback) {
            drawerLayout.setTag(0);
        } else if (id == R.id.textViewRating) {
            drawerLayout.setTag(3);
        } else if (id == R.id.textViewLike) {
            drawerLayout.setTag(2);
        } else if (id == R.id.textViewShare) {
            drawerLayout.setTag(5);
        } else if (id == R.id.textViewSetting) {
            drawerLayout.setTag(4);
        } else if (id == R.id.textViewFaq) {
            drawerLayout.setTag(1);
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onClick(View v) {
        Log.d("_MyLog:", "onConnect_Click");
        Events.loadAndShowAds("onConnect_Click",this);
        // An unselected button starts a connection. A selected button, set in case 6 once
        // connected, opens NativeAdDialog and leaves the connection up.
        if (v.getId() == R.id.connectImageView) {
            if (!v.isSelected()) {
                if (!vpnManager.isConnected()) {
                    if (!AppUtils.isNetworkAvailable(context)) {
                        StatAgent.trackEvent(context, "stat_1_0_0_home_page_network_unavailable");
                        ToastUtils.show(context, getString(R.string.no_available_network));
                    } else {
                        // The pending intent given to the controller reopens this activity.
                        Intent intent = new Intent(context, VpnMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        vpnManager.setSessionName("Turbo VPN");
                        vpnManager.setConfigureIntent(PendingIntent.getActivity(context, 0, intent, 0));
                        // A node chosen in ServersActivity wins over the controller's current
                        // node. A null selectedNode is passed as it stands.
                        if (lastNode != null) {
                            vpnManager.connect(lastNode);
                        } else {
                            vpnManager.connect(selectedNode);
                        }
                        // With no servers known, the scan dialog covers the wait. A null from
                        // prepare means no user consent is pending, as with VpnService.prepare, so
                        // the progress starts now. Otherwise onPermissionRequired or onConnected
                        // drives the next step.
                        if (!vpnManager.hasServers()) {
                            showScanDialog();
                        } else if (OpenVpnService.prepare(context) == null) {
                            startConnecting();
                        }
                        StatAgent.trackEvent(context, "stat_1_0_0_touch_to_connect_vpn");
                    }
                }
            } else {
                if (messageHandler.hasMessages(7)) {
                    messageHandler.removeMessages(7);
                }
                // Clears the attempt marker so a later disconnect shows the tap-to-connect text.
                progressAnimator = null;

                final NativeAdDialog dialog = new NativeAdDialog();
                dialog.setAppService(appService);
                getSupportFragmentManager().beginTransaction().add(dialog, "native_ad").commitAllowingStateLoss();
                dialog.setCloseListener(new AdCloseListener() {
                    @Override
                    public void onClose(String action) {
                        if (appService != null) {
                            appService.handleAdAction(action);
                        }
                    }
                });
            }
        }
    }

    /**
     * The connecting guard makes the call idempotent, because both onClick and onConnected may
     * call it for the same attempt.
     */
    private void startConnecting() {
        if (!connecting) {
            StatAgent.trackEvent(context, "stat_1_0_0_conn_vpn");
            dismissScanDialog();
            statusText.setText(getString(R.string.check_status_connecting));
            connectProgress.setProgress(0);
            // The progress animation doubles as the deadline: Wi-Fi gets 20 s and other networks
            // 25 s. The animation's end triggers onAnimationEnd, which checks whether the
            // controller connected in time.
            progressAnimator = ObjectAnimator.ofInt(connectProgress, "progress", 100);
            progressAnimator.setInterpolator(new LinearInterpolator());
            connectProgress.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.INVISIBLE);
            if (AppUtils.isWifi(context)) {
                progressAnimator.setDuration(20000);
            } else {
                progressAnimator.setDuration(25000);
            }
            progressAnimator.addListener(this);
            progressAnimator.start();
            hareView.startRunning(hareStatusImage);
            // Stops the toolbar animations before the menu is invalidated and rebuilt with the
            // current flag.
            cancelAnimators();
            invalidateOptionsMenu();
            connecting = true;
            tipText.setVisibility(View.INVISIBLE);

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("rate");
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Listeners are dropped so this animator reports its end only once. cancel() from
        // onNodeDisconnected, which keeps the listener, also lands here.
        animation.removeAllListeners();
        if (!vpnManager.isConnected()) {
            // progress ran out without a connection: give up and move on to the next node
            vpnManager.disconnect();
            connecting = false;
            statusText.setText(getString(R.string.check_status_retry));
            connectProgress.setVisibility(View.INVISIBLE);
            connectButton.setVisibility(View.VISIBLE);
            hareView.stopRunning(hareStatusImage);
            ToastUtils.show(context, R.string.vpn_connect_error);

            // Example: with nodes [A, B, C] and C selected at index 2, the choice wraps to A and
            // the controller is told all nodes were tried. A node missing from the list leaves
            // selectedNode unchanged.
            List<VpnNode> nodes = vpnManager.getNodes();
            if (nodes != null && nodes.size() > 0 && selectedNode != null) {
                int index = nodes.indexOf(selectedNode);
                if (index != -1) {
                    if ((index + 1) < nodes.size()) {
                        selectedNode = nodes.get(index + 1);
                    } else {
                        selectedNode = nodes.get(0);
                        vpnManager.setAllNodesTried(true);
                    }
                }
            }
            // Broadcasts status 0 under the library's status action so that receivers update their
            // state.
            Intent vpnIntent = new Intent(OpenVpnBroadcasts.getStatusKey());
            vpnIntent.putExtra("status", 0);
            sendBroadcast(vpnIntent);
        } else {
            // On success, case 6 builds the connected UI 200 ms later.
            messageHandler.sendEmptyMessageDelayed(6, 200);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    private class VpnConnectionListener implements VpnListener {
        @Override
        public void onConnectStarted() {
            // Keeps selectedNode equal to the node the controller actually started with, so the
            // timeout path advances from the right index.
            selectedNode = vpnManager.getCurrentNode();
        }

        @Override
        public void onPermissionRequired(Intent intent) {
            // Request code 1 brings the user's answer back to onActivityResult. The scan dialog is
            // closed so it does not sit over the system prompt.
            startActivityForResult(intent, 1);
            dismissScanDialog();
        }

        @Override
        public void onConnected(VpnNode vpnNode) {
            selectedNode = vpnNode;
            // onConnected only starts the connecting progress UI. Success bookkeeping and the
            // connected UI come from onNodeSwitched.
            startConnecting();
        }

        @Override
        public void onNodeSwitched(VpnNode vpnNode) {
            if (firstTimeConnect) {
                firstTimeConnect = false;
                StatAgent.trackEvent(context, "stat_1_0_6_first_time_vpn_connect_success");
            }
            StatAgent.trackEvent(context, "stat_1_0_0_conn_vpn_success");
            // Example: count 19 becomes 20, which is at least 20, so for a user who has not rated
            // it resets to 1 and cancel_rate_card is cleared, letting the rate card return.
            long count = AppContext.getPreferences().getLong("connected_count", 0);
            AppContext.getPreferences().edit().putLong("connected_count", count + 1).apply();
            if (count + 1 >= 20) {
                if (!AppContext.getPreferences().getBoolean("rating_client", false)) {
                    AppContext.getPreferences().edit().putLong("connected_count", 1).apply();
                    AppContext.getPreferences().edit().putBoolean("cancel_rate_card", false).apply();
                }
            }

            if (progressAnimator != null && progressAnimator.isRunning()) {
                int value = connectProgress.getProgress();
                // Below 90% the slow animator is replaced by a one-second run from the current
                // value to 100, for example 40 to 100 in 1 s. At 90% or more the original simply
                // finishes. Either way onAnimationEnd then sends message 6.
                if (value < 90) {
                    // Listeners are removed before cancel so the abandoned animator does not reach
                    // onAnimationEnd.
                    progressAnimator.removeAllListeners();
                    progressAnimator.cancel();
                    progressAnimator = ObjectAnimator.ofInt(connectProgress, "progress", value, 100);
                    progressAnimator.setInterpolator(new LinearInterpolator());
                    progressAnimator.setDuration(1000);
                    progressAnimator.addListener(VpnMainActivity.this);
                    progressAnimator.start();
                }
            } else {
                // With no running animator there is no end event to wait for, so the connected UI
                // is requested directly.
                messageHandler.sendEmptyMessage(6);
            }

            cancelAnimators();
            invalidateOptionsMenu();
            connecting = false;
        }

        @Override
        public void onTraffic(long out, long in) {

        }

        @Override
        public void onNodeDisconnected(VpnNode old) {
            // Stops the elapsed-time ticker and hides its text as soon as the tunnel drops.
            messageHandler.removeMessages(13);
            connectTimeText.setVisibility(View.INVISIBLE);

            if (firstTimeConnect) {
                firstTimeConnect = false;
                StatAgent.trackEvent(context, "stat_1_0_6_first_time_vpn_connect_error");
            }
            connectButton.setSelected(false);
            // The text changes only when no attempt is in progress. During an attempt, the cancel
            // below reaches onAnimationEnd with its listener still attached, and that path shows
            // the retry text and advances the node.
            if (progressAnimator == null) {
                statusText.setText(getString(R.string.tap_to_connect));
            }

            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }

            tipText.setVisibility(View.INVISIBLE);
            connectProgress.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setTextColor(getResources().getColor(android.R.color.white));
            hareView.stopRunning(hareStatusImage);
            cancelAnimators();
            invalidateOptionsMenu();
            connecting = false;

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("rate");
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
            }
        }

        @Override
        public void onError(int errorCode, String msg) {
            messageHandler.removeMessages(13);
            connectTimeText.setVisibility(View.INVISIBLE);

            if (firstTimeConnect) {
                firstTimeConnect = false;
                StatAgent.trackEvent(context, "stat_1_0_6_first_time_vpn_connect_error");
            }
            StatAgent.trackEvent(context, "stat_1_0_0_conn_vpn_error");
            statusText.setText(getString(R.string.check_status_retry));

            // Unlike onNodeDisconnected, the listeners are removed here, so onAnimationEnd's retry
            // and node-advance path does not run on errors.
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.removeAllListeners();
                progressAnimator.cancel();
            }

            // An invalid-server error is reported as no available network and closes a scan dialog
            // that may still be waiting.
            if (errorCode == VpnErrorCodes.VPN_SERVER_INVALID) {
                ToastUtils.show(context, getString(R.string.no_available_network));
                dismissScanDialog();
            } else {
                ToastUtils.show(context, R.string.vpn_connect_error);
            }
            connectProgress.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setTextColor(getResources().getColor(android.R.color.white));
            hareView.stopRunning(hareStatusImage);
            tipText.setVisibility(View.INVISIBLE);
            cancelAnimators();
            invalidateOptionsMenu();
            connecting = false;

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("rate");
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
            }
        }

        @Override
        public boolean onCheckConfig(int port, String protocol) {
            // Accepts every port and protocol, so the controller's config check never rejects a
            // server.
            return true;
        }

        @Override
        public boolean onSelectNode(VpnNode node) {
            // lastNode follows the controller's choice only once the user has picked a server.
            // Before that it stays null and onClick keeps using selectedNode.
            if (lastNode != null) {
                lastNode = node;
            }
            selectedNode = node;
            return true;
        }
    }


    public void initEvents(){
        // Events.init receives this activity. The later Events.loadAndShowAds calls in the click
        // handlers pass this activity too.
        Events.init(this);
    }

}
