/*
 * Binds one switch to the boolean preference "connect_when_vpn_starts" in the app-wide shared
 * preferences. The stored value is read when the screen opens and written on each toggle.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Switch;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;
import zentetro.unblockproxy.turbovpn.vpnmaster.application.AppContext;

// Settings: connect when the app starts.
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Switch connectSwitch = (Switch) findViewById(R.id.switch_connect_when_start);
        // The switch is off when the key was never stored. setChecked runs before the listener is
        // attached, so loading the value does not write it straight back.
        connectSwitch.setChecked(AppContext.getPreferences().getBoolean("connect_when_vpn_starts", false));
        connectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() writes to disk in the background, but later reads see the new value at
                // once.
                AppContext.getPreferences().edit().putBoolean("connect_when_vpn_starts", isChecked).apply();
            }
        });
    }
}
