// Stand-in for the Android support library's DrawerLayout (this support-v4 has none): a FrameLayout whose child
// with a layout_gravity is the drawer, shown when opened and gone when closed.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    private DrawerListener listener;
    private View drawer;

    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (((LayoutParams) getChildAt(i).getLayoutParams()).gravity != LayoutParams.UNSPECIFIED_GRAVITY) {
                drawer = getChildAt(i);
                drawer.setVisibility(GONE);
            }
        }
    }

    // the one listener here: the drawer toggle
    public void addDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    /**
     * The gravity is ignored: the drawer is the last child given a layout_gravity.
     */
    public boolean isDrawerOpen(int gravity) {
        return drawer.getVisibility() == VISIBLE;
    }

    public void openDrawer(int gravity) {
        if (!isDrawerOpen(gravity)) {
            drawer.setVisibility(VISIBLE);
            listener.onDrawerOpened(drawer);
        }
    }

    public void closeDrawer(int gravity) {
        if (isDrawerOpen(gravity)) {
            drawer.setVisibility(GONE);
            listener.onDrawerClosed(drawer);
        }
    }
}
