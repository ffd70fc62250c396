// Stand-in for ShineButton (the ShineButton library is not served): a round button in its colour, filled when tapped
// (in a random colour when allowed).
package com.sackcentury.shinebuttonlib;

import android.content.Context;
import android.graphics.*;
import android.view.View;

import java.util.Random;

public class ShineButton extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int btnColor = Color.GRAY;
    private int btnFillColor = Color.BLACK;
    private boolean allowRandomColor;
    private boolean checked;

    public ShineButton(Context context) {
        super(context);
    }

    public void setBtnColor(int color) {
        btnColor = color;
    }

    public void setBtnFillColor(int color) {
        btnFillColor = color;
    }

    // the one shape here is the round button
    public void setShapeResource() {
    }

    public void setAllowRandomColor(boolean allow) {
        allowRandomColor = allow;
    }

    @Override
    public boolean performClick() {
        checked = !checked;
        if (allowRandomColor) {
            btnFillColor = new Random().nextInt() | Color.BLACK;
        }
        invalidate();
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(checked ? btnFillColor : btnColor);
        // A plain circle with no shine animation, unlike the library's shaped, animated button.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) * 0.4f, paint);
    }
}
