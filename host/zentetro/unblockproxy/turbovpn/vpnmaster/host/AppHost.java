// The start: runs the app inside Robolectric, its Android host here, the way the launcher icon does, with the
// stand-in servers on loopback, and does the host's part that Robolectric lacks (starting the services and the
// activities the app starts, the VPN permission dialog). Commands come from standard input (see README.md).
package zentetro.unblockproxy.turbovpn.vpnmaster.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.time.Duration;
import java.util.*;

import org.json.*;
import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import co.mellevel.lib.util.*;
import co.mellevel.standin.*;
import com.sackcentury.shinebuttonlib.*;
import zentetro.unblockproxy.turbovpn.vpnmaster.activity.VpnMainActivity;
import zentetro.unblockproxy.turbovpn.vpnmaster.service.AppService;

/**
 * Drives one app session as a JUnit test: run() is the only test, and command, pump and open share
 * the activity stack, the services, the pending permission intent and the toast and picture
 * counters kept in these fields.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * The Robolectric application; its package name tells pump which started activities belong to
     * the app, and its resources turn id names into ids and back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    // the open activities, top first, and the request code each was started with
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Request code -1 marks an activity opened directly, whose finish returns nothing; one started
     * for a result with code 0 or more has its result delivered to the activity beneath it when
     * pump pops it.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /**
     * Keyed by service class name, so a second start of the same service reuses its controller and
     * only runs startCommand again; pump removes and destroys an entry once the service has
     * stopped itself.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The intent of the pending permission dialog, set by pump and cleared by allow or deny; null
     * means no dialog is waiting.
     */
    private Intent consent;
    /**
     * The number of toasts already reported, so print shows each toast once.
     */
    private int toasts;
    /**
     * Numbers the saved pictures, so successive prints write screen-1.png, screen-2.png and so on.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        // frames follow the clock, which the host moves with real time (the app's animations loop forever)
        ShadowChoreographer.setPaused(true);
        VpnServer vpn = new VpnServer();
        vpn.openTcp(0);
        vpn.openUdp(0);
        // The second entry is the same server with its "host" replaced by the name localhost,
        // since put on an existing key overwrites it.
        JSONArray servers = new JSONArray().put(vpn.toServerJson("US", 50))
                .put(vpn.toServerJson("DE", 40).put("host", "localhost"));
        ApiServer api = new ApiServer(new JSONObject().put("servers", servers).toString(), 1L << 30, 30L * 24 * 3600);
        // commit writes the setting before any screen opens; ServerUrls reads this key on every
        // getUrl call, so the app's API requests go to the address api.start() returned.
        VpnUtils.getVpnPrefs(app).edit().putString(ServerUrls.API_URL, api.start()).commit();
        FileUtils.writeText(new File(app.getFilesDir(), "online_config.json").getPath(), "{}", "UTF-8");
        // Installed under the app's data folder, the parent of its files folder, which is also
        // where ShadowLocalSocket maps /data/data/PACKAGE.
        NativeVpnClient.install(app.getFilesDir().getParentFile());
        // the main screen binds AppService: the host creates it and hands its binder to the bind
        ServiceController<AppService> appService = Robolectric.buildService(AppService.class).create();
        services.put(AppService.class.getName(), appService);
        // Registered before the main screen is opened, because that screen binds AppService while
        // it is being set up.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
                appService.get().onBind(null));
        // Request code -1: the main screen has no caller to return a result to.
        open(new Intent(app, VpnMainActivity.class), -1);
        pump();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The finishing check comes before the read, so when the app leaves the screen the loop
        // ends without waiting for another line; end of input also ends it.
        while (!top().isFinishing() && (line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            // A blank line trims to an empty string, which split returns as a single empty word.
            if (words[0].isEmpty()) continue;
            System.out.println("> " + line.trim());
            // Any failure, such as a missing argument or a view that is not shown, is printed and
            // the session goes on.
            try {
                command(words);
            } catch (Throwable e) {
                System.out.println("error: " + e);
            }
            // Runs after failed commands too, so whatever a command set off before failing is
            // still carried out.
            pump();
        }
        if (top().isFinishing()) System.out.println("[the app has left the screen]");
        api.stop();
        vpn.close();
    }

    /**
     * words[0] picks the command and the words after it are its arguments, for example "item list
     * 3" or "wait 1.5".
     */
    private void command(String[] words) throws Exception {
        switch (words[0]) {
            case "tap" -> find(words[1]).performClick();
            case "drawer" -> {
                // the toolbar's navigation button, which opens and closes the drawer
                ArrayList<View> found = new ArrayList<>();
                // The navigation button has no id of its own, so it is found by the content
                // description the toolbar reports for it; if nothing matches, get(0) throws and
                // run prints the error.
                top().findViewById(id("toolbar")).findViewsWithText(found,
                        ((Toolbar) top().findViewById(id("toolbar"))).getNavigationContentDescription(),
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                found.get(0).performClick();
            }
            case "item" -> {
                AdapterView<?> list = (AdapterView<?>) find(words[1]);
                int position = Integer.parseInt(words[2]);
                // getChildAt counts only the views on screen, so the adapter position is shifted
                // by the first visible one: with positions 5 onwards shown, position 7 is child 2.
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                        list.getItemIdAtPosition(position));
            }
            // Everything after the id is the text, rejoined with single spaces, since the line was
            // split on runs of whitespace.
            case "type" -> ((TextView) find(words[1])).setText(String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            case "back" -> top().onBackPressed();
            case "allow", "deny" -> {
                if (consent == null) throw new IllegalStateException("no permission dialog");
                // Clearing the prepare result makes VpnService.prepare report the permission as
                // already granted from then on.
                if (words[0].equals("allow")) ShadowVpnService.setPrepareResult(null);
                // The result is matched to the dialog's request through the same intent pump
                // stored when the dialog was asked for.
                shadowOf(top()).receiveResult(consent, words[0].equals("allow") ? Activity.RESULT_OK
                        : Activity.RESULT_CANCELED, null);
                consent = null;
            }
            case "wait" -> {
                // The argument is seconds and may be fractional: wait 1.5 runs until 1500 ms of
                // real time have passed.
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                    // Each 50 ms of real sleep advances the paused main-looper clock by 30 ms here
                    // and 20 ms in pump, keeping the app's clock in step with real time.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30)); // and pump's 20
                    pump();
                }
            }
            case "screen" -> print();
            // FloatView's example: the floating gift button over the open screen
            case "gift" -> FloatView.show(top(), () -> System.out.println("[gift tapped]"));
            default -> System.out.println("commands: see README.md");
        }
    }

    // The host's part: starts what the app asked to start, and closes what it finished.
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        // one frame, so that what the app shows is laid out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent intent;
        // Each queued start creates the service if its class has no controller yet, then delivers
        // the intent through startCommand.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
        // The keys are copied first, so removing a stopped service does not disturb the iteration.
        for (String name : services.keySet().toArray(new String[0])) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        }
        ShadowActivity.IntentForResult started;
        // Only starts made by the top activity are read; each is the permission dialog, a screen
        // of this app, or an intent for elsewhere, which is only printed.
        while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            intent = started.intent;
            ComponentName component = intent.getComponent();
            // An intent with neither a component nor an action is taken as the VPN permission
            // request and held until allow or deny.
            if (component == null && intent.getAction() == null) {
                consent = intent;
                System.out.println("[the system asks: allow Turbo VPN to set up a VPN connection? (allow/deny)]");
            } else if (component != null && component.getPackageName().equals(app.getPackageName())) {
                open(intent, started.requestCode);
            } else {
                System.out.println("[outgoing intent] " + intent + " " + intent.getExtras());
            }
        }
        // Finished screens are popped one by one, but the last one stays, so run sees it finishing
        // and ends.
        while (activities.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = activities.pop();
            ShadowActivity finished = shadowOf(done.get());
            done.pause().stop().destroy();
            // open records a code for every activity it pushes, so the lookup always finds one to
            // unbox.
            int requestCode = requestCodes.remove(done.get());
            if (requestCode >= 0) {
                // The finished activity's own intent identifies the request it was started with,
                // so the result reaches the caller that asked for it.
                shadowOf(top()).receiveResult(done.getIntent(), finished.getResultCode(), finished.getResultIntent());
            }
            // The uncovered activity is brought back, and the looper is idled so what it posted on
            // resume runs before the next check.
            activities.peek().restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) throws Exception {
        // The current top is paused and stopped first, as when a new screen covers it.
        if (!activities.isEmpty()) activities.peek().pause().stop();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and showing its window.
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(cls, intent).setup();
        requestCodes.put(opened.get(), requestCode);
        activities.push(opened);
        // one frame, so that the new screen is laid out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private Activity top() {
        // Never empty after run opens the main screen, since pump always keeps the bottom
        // activity.
        return activities.peek().get();
    }

    private int id(String name) {
        // Returns 0 for an unknown name, which findViewById does not match, so find reports the
        // view as missing.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    // the visible view with that id name, in the open dialog first
    private View find(String name) {
        // The gift button lives in its own window, outside both the dialog and the activity, so it
        // is looked up separately.
        if (name.equals("gift") && gift() != null) return gift();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog is skipped, so its leftover views are not found.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id(name)) : null;
        if (view == null) view = top().findViewById(id(name));
        // isShown requires the view and every ancestor to be visible and attached.
        if (view == null || !view.isShown()) throw new IllegalArgumentException("no visible view " + name);
        return view;
    }

    // FloatView's button: a window of its own, added to the window manager
    private View gift() {
        for (View view : ((ShadowWindowManagerImpl) shadowOf(top().getWindowManager())).getViews()) {
            // Its window's root is a ViewGroup whose first child is the ShineButton; that child is
            // what tap clicks.
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof ShineButton) {
                return ((ViewGroup) view).getChildAt(0);
            }
        }
        return null;
    }

    private void print() throws Exception {
        System.out.println("screen: " + top().getClass().getSimpleName() + " \"" + top().getTitle() + "\"");
        View root = top().getWindow().getDecorView();
        texts(root);
        if (gift() != null) System.out.println("  [gift]");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            texts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.shownToastCount() > toasts++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Set to the current count so the next print reports only newer toasts.
        toasts = ShadowToast.shownToastCount();
        // Before the first layout the decor view has no size, and no picture is made.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Relative to the working folder; the folders are created on first use.
            File file = new File("target/screens/screen-" + (++shots) + ".png").getAbsoluteFile();
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + file);
        }
    }

    // the visible texts, and the clickable views with an id, by id name
    private void texts(View view) {
        if (!view.isShown()) return;
        // App resource ids carry package id 0x7f in their top byte, so only those get an id name
        // (0x7f0a0042 >>> 24 is 0x7f); framework and generated ids fall back to the class name.
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? app.getResources().getResourceEntryName(view.getId())
                : view.getClass().getSimpleName();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + name + ": " + ((TextView) view).getText());
        } else if (view.getId() > 0 && view.isClickable()) {
            System.out.println("  [" + name + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Runs run() as a JUnit test under the Robolectric runner named on the class.
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Robolectric's main thread is not a daemon: without an exit the JVM never ends.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
