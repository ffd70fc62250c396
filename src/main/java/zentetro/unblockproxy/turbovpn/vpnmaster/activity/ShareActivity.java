/*
 * Opens the system share chooser with a text that holds the app's market link, then closes at
 * once, so none of its own screen stays behind.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;

// Shares the app's market link through the system's share sheet.
public class ShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The package name fills the market link format, and that link fills the share text
        // format.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, getString(R.string.market_link, getPackageName())));
        startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
        finish();
    }
}
