/*
 * Draws a filled circle in the main blue color, centered on the display's horizontal midpoint,
 * with its top touching the view's top edge. Its radius comes from the arc_height dimension, and
 * how much of it shows depends on the view's bounds.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import zentetro.unblockproxy.turbovpn.vpnmaster.R;

public class PartArcView extends View {
    private Paint paint = new Paint();
    private int arcHeight;
    private int screenWidth;

    public PartArcView(Context context) {
        super(context);
        initPaint();
    }

    public PartArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public PartArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.color_main_blue));
        arcHeight = getResources().getDimensionPixelSize(R.dimen.arc_height);
        // This is the whole display's width, not the view's, so the circle is centered in the view
        // only when the view spans the full screen width.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: an arc_height of 100 px gives a radius of 240, so the circle is centered 240 px
        // down and spans y from 0 to 480.
        float radius = arcHeight * 2.4f;
        canvas.drawCircle(screenWidth / 2f, radius, radius, paint);
    }
}
