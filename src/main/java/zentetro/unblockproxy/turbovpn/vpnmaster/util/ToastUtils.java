/*
 * Shows short toasts from any thread by posting them to the main looper.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    // shown on the main thread, so background threads may call it too
    public static void show(final Context context, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context stays valid when the post runs later, even if the
                // activity passed in has finished by then.
                Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void show(Context context, int resId) {
        // The string is resolved on the calling thread, and only the text is posted.
        show(context, context.getString(resId));
    }
}
