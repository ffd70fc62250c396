// The start: runs the app inside Robolectric, its Android host here, the way the launcher icon does, and does the
// host's part that Robolectric lacks (stand-in servers, starting the services the app starts, the VPN permission
// dialog, the activities the app opens). Commands come from standard input, one per line (see README.md).
package zentetro.unblockproxy.turbovpn.vpnmaster.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import zentetro.unblockproxy.turbovpn.vpnmaster.activity.VpnMainActivity;
import zentetro.unblockproxy.turbovpn.vpnmaster.service.AppService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private final Deque<Opened> activities = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private Opened consentFor;
    private int toasts;
    private int shots;

    private static class Opened {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;

        Activity get() {
            return controller.get();
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // animation frames follow the clock, which the host moves with real time (the app's animations loop forever)
        ShadowChoreographer.setPaused(true);
        HostSetup.start(app);
        // the main screen binds AppService: the host creates it and hands its binder to the bind
        ServiceController<AppService> appService = Robolectric.buildService(AppService.class).create();
        services.put(AppService.class, appService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
                appService.get().onBind(new Intent(app, AppService.class)));
        open(new Intent(app, VpnMainActivity.class), VpnMainActivity.class, -1);
        pump();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!activities.peek().get().isFinishing() && (line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                command(words);
            } catch (Throwable e) {
                System.out.println("error: " + e);
            }
            pump();
        }
        if (activities.peek().get().isFinishing()) {
            System.out.println("[the app has left the screen]");
        }
        HostSetup.stop();
    }

    private void command(String[] words) throws Exception {
        Activity top = activities.peek().get();
        switch (words[0]) {
            case "tap":
                View view = find(words[1]);
                if (view == null) {
                    System.out.println("no visible view " + words[1]);
                } else {
                    view.performClick();
                }
                break;
            case "menu":
                if (!shadowOf(top).clickMenuItem(id(words[1]))) {
                    System.out.println("no menu item " + words[1]);
                }
                break;
            case "drawer":
                // the toolbar's navigation button, which opens and closes the drawer
                Toolbar toolbar = (Toolbar) top.findViewById(id("toolbar"));
                ArrayList<View> found = new ArrayList<>();
                toolbar.findViewsWithText(found, toolbar.getNavigationContentDescription(),
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                found.get(0).performClick();
                break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) find(words[1]);
                int position = Integer.parseInt(words[2]);
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                        list.getItemIdAtPosition(position));
                break;
            case "back":
                top.onBackPressed();
                break;
            case "allow":
            case "deny":
                if (consentFor == null) {
                    System.out.println("no permission dialog");
                    break;
                }
                boolean allow = words[0].equals("allow");
                if (allow) {
                    ShadowVpnService.setPrepareResult(null);
                }
                shadowOf(consentFor.get()).receiveResult(consentFor.intent,
                        allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                consentFor = null;
                break;
            case "wait":
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    pump();
                }
                break;
            case "screen":
                print();
                break;
            case "type":
                ((TextView) find(words[1])).setText(String.join(" ", java.util.Arrays.copyOfRange(words, 2, words.length)));
                break;
            default:
                System.out.println("commands: tap ID | item LIST POSITION | drawer | menu ID | type ID TEXT | back | allow | deny | wait SECONDS | screen");
        }
    }

    // The host's part: starts what the app asked to start, and closes what it finished.
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            startService(service);
        }
        for (Class<?> cls : services.keySet().toArray(new Class<?>[0])) {
            ServiceController<? extends Service> controller = services.get(cls);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                services.remove(cls);
                controller.destroy();
            }
        }
        Opened top = activities.peek();
        ShadowActivity.IntentForResult started;
        while (top != null && (started = shadowOf(top.get()).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            ComponentName component = intent.getComponent();
            if (component == null && intent.getAction() == null) {
                consentFor = top;
                consentFor.intent = intent;
                consentFor.requestCode = started.requestCode;
                System.out.println("[the system asks: allow Turbo VPN to set up a VPN connection? (allow/deny)]");
            } else if (component != null && component.getPackageName().equals(top.get().getPackageName())) {
                try {
                    open(intent, Class.forName(component.getClassName()), started.requestCode);
                } catch (ClassNotFoundException e) {
                    System.out.println("no activity " + component.getClassName());
                }
            } else {
                System.out.println("[outgoing intent] " + intent + " " + intent.getExtras());
            }
            top = activities.peek();
        }
        while (activities.size() > 1 && activities.peek().get().isFinishing()) {
            Opened done = activities.pop();
            ShadowActivity finished = shadowOf(done.get());
            done.controller.pause().stop().destroy();
            Opened parent = activities.peek();
            if (done.requestCode >= 0) {
                shadowOf(parent.get()).receiveResult(done.intent, finished.getResultCode(), finished.getResultIntent());
            }
            parent.controller.restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            System.out.println("no service " + intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Class<?> cls, int requestCode) {
        Opened parent = activities.peek();
        if (parent != null) {
            parent.controller.pause().stop();
        }
        Opened opened = new Opened();
        opened.controller = Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
        opened.intent = intent;
        opened.requestCode = requestCode;
        activities.push(opened);
        // one frame, so that the new screen is laid out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private int id(String name) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private View find(String name) {
        int id = id(name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = null;
        if (dialog != null && dialog.isShowing()) {
            view = dialog.getWindow().getDecorView().findViewById(id);
        }
        if (view == null) {
            view = activities.peek().get().getWindow().getDecorView().findViewById(id);
        }
        return view != null && view.isShown() ? view : null;
    }

    private void print() throws Exception {
        Activity top = activities.peek().get();
        System.out.println("screen: " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
        texts(top.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            texts(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = top.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/screen-" + (++shots) + ".png").getAbsoluteFile();
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + file);
        }
    }

    private void texts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = view.getId() > 0 ? name(view) : view.getClass().getSimpleName();
            System.out.println(indent + name + ": " + ((TextView) view).getText());
        } else if (view.getId() > 0 && view.isClickable()) {
            System.out.println(indent + "[" + name(view) + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), indent);
            }
        }
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return view.getClass().getSimpleName();
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon: without an exit the JVM never ends.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
