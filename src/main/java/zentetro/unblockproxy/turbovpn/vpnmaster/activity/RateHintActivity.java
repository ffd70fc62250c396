package zentetro.unblockproxy.turbovpn.vpnmaster.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;

// The hint shown over the market after a 4 or 5 star rating; a tap closes it.
public class RateHintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_hint);

        // The whole layout takes the tap, so a touch anywhere closes the hint and leaves the
        // market page underneath.
        findViewById(R.id.rate_hint_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
