// Stand-in for the Android support library's AppCompatActivity (appcompat-v7 is not served):
// a support-v4 FragmentActivity whose support action bar is the platform's action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
