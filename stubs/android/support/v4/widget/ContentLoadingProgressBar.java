// Stand-in for the Android support library's ContentLoadingProgressBar (this support-v4 has none): a plain ProgressBar.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * No show or hide delays, unlike the library's bar.
 */
public class ContentLoadingProgressBar extends ProgressBar {

    public ContentLoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }
}
