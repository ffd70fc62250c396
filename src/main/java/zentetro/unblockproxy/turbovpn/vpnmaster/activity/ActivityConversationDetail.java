/*
 * Puts the feedback fragment in as the whole content of the screen; the activity itself holds no
 * views or state.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import zentetro.unblockproxy.turbovpn.vpnmaster.rating.FeedbackFragment;

// The feedback conversation screen.
public class ActivityConversationDetail extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored activity gets its fragment back from the fragment manager, so adding it only
        // on a fresh start keeps one FeedbackFragment rather than stacking another on each
        // rotation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FeedbackFragment(), FeedbackFragment.TAG)
                    .commit();
        }
    }
}
