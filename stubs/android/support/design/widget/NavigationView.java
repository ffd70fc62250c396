// Stand-in for the Android design library's NavigationView (not served): a vertical list of the items of its
// app:menu, a tap on an item reported to its OnNavigationItemSelectedListener.
package android.support.design.widget;

import android.content.Context;
import android.content.res.*;
import android.util.AttributeSet;
import android.view.*;
import android.widget.*;

public class NavigationView extends LinearLayout {
    private OnNavigationItemSelectedListener listener;

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        Menu menu = new PopupMenu(context, this).getMenu();
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{getResources().getIdentifier("menu", "attr", context.getPackageName())});
        new MenuInflater(context).inflate(a.getResourceId(0, 0), menu);
        a.recycle();
        // one row per item, with the item's id
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            TextView row = new TextView(context);
            row.setId(item.getItemId());
            row.setText(item.getTitle());
            row.setPadding(40, 40, 40, 40);
            row.setOnClickListener(v -> {
                if (listener != null) {
                    // The listener's result is ignored here, while the library's view marks the
                    // item selected when it returns true.
                    listener.onNavigationItemSelected(item);
                }
            });
            addView(row);
        }
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    // the rows show no icons
    public void setItemIconTintList(ColorStateList tint) {
    }
}
