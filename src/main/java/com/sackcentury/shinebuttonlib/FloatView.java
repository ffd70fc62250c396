/*
 * Shows a floating animated button in its own window at the bottom-right of an activity's screen
 * and removes it again after it is tapped. show builds a RelativeLayout around a ShineButton from
 * getShineButton and adds it to the window manager with parameters from getLayoutParams, which
 * size and place it using getSize. Both the window manager and the latest layout are kept in
 * static fields, so hideGift removes only the most recently shown layout. A tap runs the caller's
 * callback, waits 500 ms, passes the tapped layout to Team.destroy, then removes it from the
 * window 700 ms later.
 */
package com.sackcentury.shinebuttonlib;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import static android.content.ContentValues.TAG;

public class FloatView {
    private static WindowManager windowManager;
    private static RelativeLayout viewGroup;
    public interface GifViewOnClick {
        void onClick();
    }

    /**
     * If opening the asset fails, the error is only printed and decoding still runs on a null
     * stream, so callers should be ready for a missing bitmap.
     */
    public static Bitmap getBitmapFromAssets(String fileName, Activity activity) {
        AssetManager assetManager = activity.getAssets();
        InputStream inputStream = null;

        try {

            inputStream = assetManager.open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static WindowManager.LayoutParams getLayoutParams(Context context) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        // With right and bottom gravity, x and y below count inward from the right and bottom
        // edges rather than from the top-left corner.
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        // Not focusable and not touch modal let key input and touches outside this small window
        // reach the activity behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;


        // The window is a square one tenth of the screen height on each side and is inset by the
        // same amount. A screen 1920 px high gives a 192 by 192 window, 192 px from the right and
        // bottom.
        layoutParams.width = FloatView.getSize(context);
        layoutParams.height = FloatView.getSize(context);

        layoutParams.y=getSize(context);
        layoutParams.x=getSize(context);
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.softInputMode =  WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        return layoutParams;
    }

    public static ShineButton getShineButton(Activity activity) {
        ShineButton shineButton = new ShineButton(activity);
        shineButton.setBtnColor(Color.GRAY);
        shineButton.setBtnFillColor(Color.RED);
        shineButton.setShapeResource();
        shineButton.setAllowRandomColor(true);
        // These fixed 118 by 118 parameters are replaced in show, where the button is set to fill
        // its layout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(118,118);
        shineButton.setLayoutParams(layoutParams);
        return shineButton;
    }

    public static int getSize(Context context){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        Log.e(TAG, "getSize: "+screenHeight+"  "+screenWidth );

        // Integer division drops the remainder, so a height of 1925 also gives 192.
        return screenHeight / 10;
    }

    /**
     * Only the layout from the latest show call is reachable here. Any failure is caught and
     * printed, including when show was never called or the layout is already removed.
     */
    public static void hideGift(){
        try {
            windowManager.removeView(viewGroup);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void show(final Activity activity, final GifViewOnClick onClick) {
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        viewGroup = new RelativeLayout(activity);
        // the view that this tap removes, even when another one is shown meanwhile
        final RelativeLayout shownGroup = viewGroup;
        ShineButton imageView = FloatView.getShineButton(activity);
        Team.startAnim(imageView);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        viewGroup.addView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClick.onClick();


                // The timers are only used for their onFinish delays. Because they are started
                // inside the click handler, their callbacks run on the UI thread.
                new CountDownTimer(500,500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        Team.destroy(shownGroup);
                        new CountDownTimer(700,700) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                try {
                                    // This can fail if hideGift has already removed the same
                                    // layout, so the error is caught.
                                    windowManager.removeView(shownGroup);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                }.start();


            }
        });

        // The layout is added only after its listener is attached. Each call overwrites both
        // static fields, so earlier layouts are removed only by their own tap.
        windowManager.addView(viewGroup,getLayoutParams(activity));
    }
}
