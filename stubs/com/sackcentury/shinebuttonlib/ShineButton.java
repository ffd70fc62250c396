// Stand-in for ShineButton (the ShineButton library is not served): a round button in its colour, filled when tapped.
package com.sackcentury.shinebuttonlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Random;

public class ShineButton extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Random random = new Random();
    private int btnColor = Color.GRAY;
    private int btnFillColor = Color.BLACK;
    private int shineColor = Color.BLACK;
    private boolean allowRandomColor;
    private boolean checked;

    public ShineButton(Context context) {
        super(context);
    }

    public void setBtnColor(int color) {
        btnColor = color;
        invalidate();
    }

    public void setBtnFillColor(int color) {
        btnFillColor = color;
        invalidate();
    }

    // The one shape here is the round button
    public void setShapeResource() {
        invalidate();
    }

    public void setAllowRandomColor(boolean allow) {
        allowRandomColor = allow;
    }

    @Override
    public boolean performClick() {
        checked = !checked;
        shineColor = allowRandomColor ? Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256))
                : btnFillColor;
        invalidate();
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.8f;
        if (checked) {
            // the shine ring around the filled button
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * 0.1f);
            paint.setColor(shineColor);
            canvas.drawCircle(cx, cy, radius * 1.15f, paint);
        }
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.1f);
        paint.setColor(checked ? btnFillColor : btnColor);
        canvas.drawCircle(cx, cy, radius, paint);
    }
}
