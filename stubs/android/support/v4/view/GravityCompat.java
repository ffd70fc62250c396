// Stand-in for the Android support library's GravityCompat (this support-v4 has none): the platform gravity.
package android.support.v4.view;

import android.view.Gravity;

public class GravityCompat {
    public static final int START = Gravity.START;
}
