/*
 * Broadcast receiver whose onReceive ignores every intent, so any broadcast delivered to it has no
 * effect.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DuAdReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {

  }
}
