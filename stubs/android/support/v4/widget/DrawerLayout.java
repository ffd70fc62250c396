// Stand-in for the Android support library's DrawerLayout (this support-v4 has none): a FrameLayout whose child
// with a layout_gravity is the drawer, shown when opened and gone when closed.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.*;

public class DrawerLayout extends FrameLayout {
    private List<DrawerListener> listeners = new ArrayList<>();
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

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    public boolean isDrawerOpen(int gravity) {
        return drawer.getVisibility() == VISIBLE;
    }

    public void openDrawer(int gravity) {
        if (!isDrawerOpen(gravity)) {
            drawer.setVisibility(VISIBLE);
            for (DrawerListener listener : new ArrayList<>(listeners)) {
                listener.onDrawerOpened(drawer);
            }
        }
    }

    public void closeDrawer(int gravity) {
        if (isDrawerOpen(gravity)) {
            drawer.setVisibility(GONE);
            for (DrawerListener listener : new ArrayList<>(listeners)) {
                listener.onDrawerClosed(drawer);
            }
        }
    }
}
