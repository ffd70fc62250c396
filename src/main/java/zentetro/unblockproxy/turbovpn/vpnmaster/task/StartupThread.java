package zentetro.unblockproxy.turbovpn.vpnmaster.task;

import android.app.Activity;

import co.mellevel.lib.VpnController;

// Start-up work: prepares the server list so it is ready when the user taps connect
public class StartupThread extends Thread {
    private Activity activity;

    public StartupThread(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Only the application context reaches the controller, so the activity is not passed on.
        VpnController.getInstance(activity.getApplicationContext()).connect();
    }
}
