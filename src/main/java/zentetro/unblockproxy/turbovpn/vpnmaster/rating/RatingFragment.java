/*
 * Shows an animated five-star rating card and acts on the grade the user taps. After the view is
 * created, the stars slide in one after another and each pulses. When the fifth star finishes, all
 * stars reset and a looping animation moves a ring from its resting spot onto the fifth star,
 * restarted every 2.1 s by loopRunnable on the shared handler. Tapping a star stops that loop and
 * fills the stars up to it. Grades 1 to 3 reveal a feedback link and mark the card as dismissed,
 * while 5, and 4 unless config turns it off, hide the card, record the grade and open the app's
 * market page. A countdown may then launch a one-time rate hint activity while the host activity
 * is paused.
 */
package zentetro.unblockproxy.turbovpn.vpnmaster.rating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.fb.FeedbackAgent;

import co.mellevel.lib.stat.StatAgent;
import zentetro.unblockproxy.turbovpn.vpnmaster.R;
import zentetro.unblockproxy.turbovpn.vpnmaster.activity.ActivityConversationDetail;
import zentetro.unblockproxy.turbovpn.vpnmaster.activity.RateHintActivity;
import zentetro.unblockproxy.turbovpn.vpnmaster.activity.VpnMainActivity;
import zentetro.unblockproxy.turbovpn.vpnmaster.application.AppContext;
import zentetro.unblockproxy.turbovpn.vpnmaster.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment keeps its inflated root view and returns it again when onCreateView runs later, so
 * its view fields stay bound to the same views. All delayed work goes through the one Handler
 * created with the fragment.
 */
public class RatingFragment extends Fragment {

    private View loopLayout;
    private ImageView loopImageView;
    private ImageView dotImageView;
    private Handler handler = new Handler();
    /**
     * Ordered by id Star1 to Star5, so index i stands for grade i + 1.
     */
    private ImageView[] starViews;
    private View rootView;
    /**
     * Written by each star's pulse runnable just before chainLoopAnimation reads it, so only the
     * fifth star's pulse gets the listener that starts the loop.
     */
    private boolean isLastStar;
    /**
     * These two fields hold only the animator made most recently; each star overwrites them.
     */
    private Animator slideInAnimator;
    private Animator pulseAnimator;

    private View rateTextView;
    /**
     * Captured in onCreate and used for stats, config lookups and starting the hint activity.
     */
    private Context activity;
    /**
     * Built lazily the first time the loop starts, because createLoopAnimator measures on-screen
     * positions that exist only after layout.
     */
    private AnimatorSet loopAnimator;
    private RateHintTimer hintTimer;
    /**
     * Moves loopLayout back to its resting spot at scale 0 and full alpha before restarting,
     * because the previous pass left it translated onto the fifth star. Each pass runs 2000 ms
     * (800 ms delay plus the 1200 ms jumps), so rescheduling after 2100 ms lets a pass finish
     * before the next begins.
     */
    private Runnable loopRunnable = new Runnable() {
        @Override
        public void run() {
            loopLayout.setTranslationX(0);
            loopLayout.setTranslationY(0);
            loopLayout.setAlpha(1.0f);
            loopLayout.setScaleX(0);
            loopLayout.setScaleY(0);

            loopAnimator.cancel();
            loopAnimator.start();

            // Removing before posting keeps at most one pending copy of this runnable on the
            // handler.
            handler.removeCallbacks(loopRunnable);
            handler.postDelayed(loopRunnable, 2100);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null rootView means the view was built earlier, so the loop is restarted straight
        // away instead of waiting for the star intro.
        if (rootView != null) {
            // Undoes the INVISIBLE that onDestroyView set on the ring.
            loopImageView.setVisibility(View.VISIBLE);
            if (loopAnimator == null) {
                loopAnimator = createLoopAnimator();
            }
            loopLayout.setVisibility(View.VISIBLE);
            loopAnimator.cancel();
            loopAnimator.start();
            handler.removeCallbacks(loopRunnable);
            handler.postDelayed(loopRunnable, 2100);
            return rootView;
        } else {
            // First creation only inflates; the views are looked up and the intro is scheduled in
            // onViewCreated.
            return inflater.inflate(R.layout.fragment_rating, container, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the loop and any running hint countdown once the view goes away.
        if (loopAnimator != null && loopAnimator.isRunning()) {
            loopAnimator.cancel();
        }
        // the loop starts again in onCreateView
        handler.removeCallbacks(loopRunnable);
        if (hintTimer != null) {
            hintTimer.cancel();
        }
        // Keeps the ring hidden until a loop start makes it visible again.
        loopImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored so a later onCreateView returns this same view.
        rootView = view;

        loopLayout = view.findViewById(R.id.loopLayout);
        dotImageView = (ImageView) view.findViewById(R.id.dotImageView);
        loopImageView = (ImageView) view.findViewById(R.id.loopImageView);
        rateTextView = view.findViewById(R.id.textViewRate);
        rateTextView.setOnClickListener(clickListener);
        loopImageView.setOnClickListener(clickListener);

        // The rate link stays hidden until applyRating receives a grade below 4.
        rateTextView.setVisibility(View.GONE);

        View cancelView = view.findViewById(R.id.cancelImageView);
        cancelView.setOnClickListener(clickListener);

        TextView descView = (TextView) view.findViewById(R.id.tv_rating_desc);
        String text = getString(R.string.text_worth_5_star);
        // The span is applied only when "100%" appears after the first character, so -1 (absent)
        // and 0 keep the plain text. For "a 100%" the index is 2, and characters 2 to 5 get the
        // color; the 4 is the length of "100%".
        int index = text.indexOf("100%");
        if (index > 0) {
            SpannableString span = new SpannableString(text);
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.vpn_connected_color)), index, index + 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            descView.setText(span);
        }

        starViews = new ImageView[5];
        starViews[0] = (ImageView) view.findViewById(R.id.imageViewStar1);
        starViews[1] = (ImageView) view.findViewById(R.id.imageViewStar2);
        starViews[2] = (ImageView) view.findViewById(R.id.imageViewStar3);
        starViews[3] = (ImageView) view.findViewById(R.id.imageViewStar4);
        starViews[4] = (ImageView) view.findViewById(R.id.imageViewStar5);
        // Star i starts sliding at 200 + 50*i ms, giving 200, 250, 300, 350 and 400 ms.
        long delay = 200;
        for (int i = 0; i < starViews.length; i++) {
            starViews[i].setOnClickListener(clickListener);

            final ImageView starView = starViews[i];
            // True only for the fifth star, the one that hands off to the loop animation.
            final boolean lastStar = i == 4;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    slideInAnimator = createSlideInAnimator(starView);
                    slideInAnimator.setInterpolator(new DecelerateInterpolator());
                    slideInAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The star is made visible only as its slide begins.
                            starView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // 300 ms after a star stops sliding, it pulses from scale 0 and
                            // switches to the ic_start_1 image.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pulseAnimator = createPulseAnimator(starView);
                                    pulseAnimator.start();
                                    starView.setImageResource(R.drawable.ic_start_1);

                                    // Because all these runnables run on the same handler, the
                                    // flag read by chainLoopAnimation on the next line is this
                                    // star's own value.
                                    isLastStar = lastStar;
                                    chainLoopAnimation(pulseAnimator);
                                }
                            }, 300);
                        }
                    });
                    slideInAnimator.start();
                }
            }, delay);
            delay += 50;
        }

        // Drops any countdown started by an earlier submit when the view is rebuilt.
        if (hintTimer != null) {
            hintTimer.cancel();
            hintTimer = null;
        }
    }

    /**
     * Shared by the slide-in and pulse animators, 500 ms each.
     */
    private long translationDuration = 500;

    private Animator createSlideInAnimator(final View view) {
        // Moves the star from 1200 px right of its laid-out position back to its place.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", 1_200, 0).setDuration(translationDuration);
        animator.setInterpolator(new DecelerateInterpolator());
        return animator;

    }

    private AnimatorSet createPulseAnimator(final View view) {
        // Scale goes 0 to 1.3 and back to 1, an overshoot pop on both axes at once.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0, 1.3f, 1).setDuration(translationDuration);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0, 1.3f, 1).setDuration(translationDuration);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        return animatorSet;
    }

    /**
     * Must run after layout, because it reads global rects. It is first called 1000 ms after the
     * fifth star's pulse ends. The measured offsets are baked into the returned set, which is
     * cached in loopAnimator, so later moves of the stars are not picked up.
     */
    private AnimatorSet createLoopAnimator() {
        //初始化圆圈的动画
        PropertyValuesHolder scaleHolderX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0, 0),
                Keyframe.ofFloat(0.2f, 0.2f),
                Keyframe.ofFloat(0.4f, 0.4f),
                Keyframe.ofFloat(0.6f, 0.6f),
                Keyframe.ofFloat(0.8f, 0.8f),
                Keyframe.ofFloat(1.0f, 1.0f)
        );

        PropertyValuesHolder scaleHolderY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0, 0),
                Keyframe.ofFloat(0.2f, 0.2f),
                Keyframe.ofFloat(0.4f, 0.4f),
                Keyframe.ofFloat(0.6f, 0.6f),
                Keyframe.ofFloat(0.8f, 0.8f),
                Keyframe.ofFloat(1.0f, 1.0f)
        );

        // Grows loopLayout from 0 to full size over 200 ms; the keyframes are evenly spaced, so
        // the growth is linear.
        ObjectAnimator dotAppear = ObjectAnimator.ofPropertyValuesHolder(loopLayout, scaleHolderX, scaleHolderY).setDuration(200);

        Rect loopRect = new Rect();
        loopLayout.getGlobalVisibleRect(loopRect);

        Rect starRect = new Rect();
        starViews[4].getGlobalVisibleRect(starRect);

        // Center-to-center distance from the loop layout to the fifth star. For example, a star
        // centre at x 600 and a loop centre at x 100 give offsetX 500, covered in equal fifths
        // over 800 ms.
        float offsetX = starRect.centerX() - loopRect.centerX();
        float offsetY = starRect.centerY() - loopRect.centerY();

        //远点的移动动画
        PropertyValuesHolder xHolder = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0, 0),
                Keyframe.ofFloat(0.2f, 0.2f * offsetX),
                Keyframe.ofFloat(0.4f, 0.4f * offsetX),
                Keyframe.ofFloat(0.6f, 0.6f * offsetX),
                Keyframe.ofFloat(0.8f, 0.8f * offsetX),
                Keyframe.ofFloat(1.0f, offsetX)
        );
        PropertyValuesHolder yHolder = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y,
                Keyframe.ofFloat(0, 0),
                Keyframe.ofFloat(0.2f, 0.2f * offsetY),
                Keyframe.ofFloat(0.4f, 0.4f * offsetY),
                Keyframe.ofFloat(0.6f, 0.6f * offsetY),
                Keyframe.ofFloat(0.8f, 0.8f * offsetY),
                Keyframe.ofFloat(1.0f, offsetY)
        );
        ObjectAnimator translation = ObjectAnimator.ofPropertyValuesHolder(loopLayout, xHolder, yHolder).setDuration(800);

        PropertyValuesHolder scaleHolderX2 = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0, 0.9f),
                Keyframe.ofFloat(0.2f, 1f),
                Keyframe.ofFloat(0.4f, 1.1f),
                Keyframe.ofFloat(0.6f, 1.f),
                Keyframe.ofFloat(0.8f, 0.9f),
                Keyframe.ofFloat(1.0f, 1f)
        );

        PropertyValuesHolder scaleHolderY2 = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0, 0.9f),
                Keyframe.ofFloat(0.2f, 1f),
                Keyframe.ofFloat(0.4f, 1.1f),
                Keyframe.ofFloat(0.6f, 1.f),
                Keyframe.ofFloat(0.8f, 0.9f),
                Keyframe.ofFloat(1.0f, 1f)
        );

        PropertyValuesHolder scaleHolderX3 = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0, 1.1f),
                Keyframe.ofFloat(0.2f, 1f),
                Keyframe.ofFloat(0.4f, 0.9f),
                Keyframe.ofFloat(0.6f, 1.f),
                Keyframe.ofFloat(0.8f, 1.1f),
                Keyframe.ofFloat(1.0f, 1f)
        );

        PropertyValuesHolder scaleHolderY3 = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0, 1.1f),
                Keyframe.ofFloat(0.2f, 1f),
                Keyframe.ofFloat(0.4f, 0.9f),
                Keyframe.ofFloat(0.6f, 1.f),
                Keyframe.ofFloat(0.8f, 1.1f),
                Keyframe.ofFloat(1.0f, 1f)
        );

        PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofKeyframe(View.ALPHA,
                Keyframe.ofFloat(0, 1f),
                Keyframe.ofFloat(0.2f, 0.8f),
                Keyframe.ofFloat(0.4f, 1f),
                Keyframe.ofFloat(0.6f, 0.8f),
                Keyframe.ofFloat(0.8f, 1f),
                Keyframe.ofFloat(1.0f, 0.8f)
        );

        // Both jumps wait 800 ms, until the translation ends, then run 1200 ms in opposite phase:
        // the dot goes 0.9, 1.1, 0.9 while the ring goes 1.1, 0.9, 1.1. Both share one alpha curve
        // flickering between 1 and 0.8.
        ObjectAnimator dotJump = ObjectAnimator.ofPropertyValuesHolder(dotImageView, scaleHolderX2, scaleHolderY2, alphaHolder).setDuration(1_200);
        dotJump.setStartDelay(800);

        ObjectAnimator loopJump = ObjectAnimator.ofPropertyValuesHolder(loopImageView, scaleHolderX3, scaleHolderY3, alphaHolder).setDuration(1_200);
        loopJump.setStartDelay(800);

        AnimatorSet loopAnimatorSet = new AnimatorSet();
        // The four animators start together, but their delays make the set last 2000 ms in total.
        loopAnimatorSet.playTogether(dotAppear, translation, loopJump, dotJump);

        return loopAnimatorSet;
    }

    /**
     * Acts only for the fifth star. 500 ms after its pulse ends, all stars switch to ic_start_0
     * and the ring appears, and 500 ms later the loop starts. The second post is on loopImageView
     * rather than handler, so handler.removeCallbacks does not cancel it.
     */
    private void chainLoopAnimation(Animator animator) {
        if (isLastStar) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            starViews[0].setImageResource(R.drawable.ic_start_0);
                            starViews[1].setImageResource(R.drawable.ic_start_0);
                            starViews[2].setImageResource(R.drawable.ic_start_0);
                            starViews[3].setImageResource(R.drawable.ic_start_0);
                            starViews[4].setImageResource(R.drawable.ic_start_0);
                            loopImageView.setVisibility(View.VISIBLE);

                            loopImageView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (loopAnimator == null) {
                                        loopAnimator = createLoopAnimator();
                                    }
                                    loopLayout.setVisibility(View.VISIBLE);
                                    loopAnimator.cancel();
                                    loopAnimator.start();

                                    handler.removeCallbacks(loopRunnable);
                                    handler.postDelayed(loopRunnable, 2100);
                                }
                            }, 500);
                        }
                    }, 500);
                }
            });
        }
    }

    /**
     * Dispatches on view id; tapping the ring counts the same as tapping the fifth star.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.textViewRate) {
                Map<String, String> map = new HashMap<>();
                // rateGrade holds the last grade passed to applyRating, or "" if none was.
                map.put("rate_grade", rateGrade);
                StatAgent.trackEventMap(activity, "stat_1_0_6_rate_card_click", map);
                // Reachable only after a grade below 4, since the link is shown only then.
                openFeedbackConversation();

            } else if (viewId == R.id.imageViewStar1) {
                applyRating(1);

            } else if (viewId == R.id.imageViewStar2) {
                applyRating(2);

            } else if (viewId == R.id.imageViewStar3) {
                applyRating(3);

            } else if (viewId == R.id.imageViewStar4) {
                applyRating(4);

                // Four stars submit unless app_config sets "4_star_rate" to false; a missing
                // config or a missing key both mean true.
                boolean isRate4Star = true;
                JSONObject appConfig = AppUtils.getJsonConfig(activity, "app_config");
                if (appConfig != null) {
                    isRate4Star = appConfig.optBoolean("4_star_rate", true);
                }
                if (isRate4Star) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            submitRating(4);
                        }
                    }, 300);
                }

            } else if (viewId == R.id.imageViewStar5 || viewId == R.id.loopImageView) {
                applyRating(5);

                // The 300 ms delay shows the filled stars before the card is hidden and the market
                // page opens.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submitRating(5);
                    }
                }, 300);

            } else if (viewId == R.id.cancelImageView) {
                // Hides the card and stores cancel_rate_card so the dismissal is remembered in
                // preferences.
                getFragmentManager().beginTransaction().hide(RatingFragment.this).commitAllowingStateLoss();
                AppContext.getPreferences().edit().putBoolean("cancel_rate_card", true).apply();
            }
        }
    };

    /**
     * Hides the card, then opens the conversation screen with the id of the feedback agent's
     * default conversation.
     */
    private void openFeedbackConversation() {
        getFragmentManager().beginTransaction().hide(RatingFragment.this).commitAllowingStateLoss();

        Intent intent = new Intent();
        intent.setClass(getActivity(), ActivityConversationDetail.class);
        FeedbackAgent agent = new FeedbackAgent(getActivity());
        intent.putExtra("conversation_id", agent.getDefaultConversation().getId());
        startActivity(intent);
    }

    private String rateGrade = "";

    /**
     * Stops the loop and shows the chosen grade. For rate 3, indices 0 to 2 get ic_start_1 and
     * indices 3 to 4 get ic_start_2.
     */
    private void applyRating(int rate) {
        if (loopAnimator != null && loopAnimator.isRunning()) {
            loopAnimator.cancel();
        }
        loopLayout.setVisibility(View.INVISIBLE);
        handler.removeCallbacks(loopRunnable);

        rateGrade = String.valueOf(rate);

        for (int i = 0; i < starViews.length; i++) {
            starViews[i].setImageResource(rate > i ? R.drawable.ic_start_1 : R.drawable.ic_start_2);
        }

        // The isShown check makes the fade-in happen only on the first low grade, not on later
        // taps.
        if (rate < 4 && !rateTextView.isShown()) {
            rateTextView.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(500);
            rateTextView.startAnimation(animation);
        }

        // Only grades 1 to 3 mark the card as cancelled here; 4 and 5 go on to submitRating.
        if (rate <= 3) {
            AppContext.getPreferences().edit().putBoolean("cancel_rate_card", true).apply();
        }
    }

    /**
     * Stops the loop again because this runs 300 ms after the tap, then hides the card, records
     * the grade and opens the app's store page.
     */
    private void submitRating(final int rate) {
        if (loopAnimator != null && loopAnimator.isRunning()) {
            loopAnimator.cancel();
        }
        loopLayout.setVisibility(View.INVISIBLE);
        handler.removeCallbacks(loopRunnable);

        getFragmentManager().beginTransaction().hide(RatingFragment.this).commitAllowingStateLoss();
        AppContext.getPreferences().edit().putBoolean("rating_client", true).apply();

        Map<String, String> map = new HashMap<>();
        map.put("rate_grade", String.valueOf(rate));
        StatAgent.trackEventMap(activity, "stat_1_0_6_rate_card_click", map);

        AppUtils.openAppInMarket(activity, activity.getPackageName());
        AppContext.getPreferences().edit().putBoolean("rating_client", true).apply();
        StatAgent.trackEvent(activity, "stat_1_0_0_user_rating");

        // The hint is offered only while the preference flag that ShowRateHintTask sets is still
        // false. A missing app_config skips the animation, while a config without the key enables
        // it.
        if (!AppContext.getPreferences().getBoolean("is_show_rate_hint_already", false)) {
            boolean isRateAnim = false;
            JSONObject appConfig = AppUtils.getJsonConfig(activity, "app_config");
            if (appConfig != null) {
                isRateAnim = appConfig.optBoolean("animate_rate_hint", true);
            }
            if (isRateAnim) {
                hintTimer = new RateHintTimer();
                hintTimer.start();
            }
        }
    }

    /**
     * Records that the hint was shown, then starts RateHintActivity; NEW_TASK is added because the
     * launch goes through a stored Context.
     */
    private class ShowRateHintTask implements Runnable {

        @Override
        public void run() {
            if (activity != null) {
                AppContext.getPreferences().edit().putBoolean("is_show_rate_hint_already", true).apply();
                Intent intent = new Intent(activity, RateHintActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Runs for 8 s and ticks every second. On the first tick where canShowRateHint passes and the
     * host VpnMainActivity reports being paused, it posts the hint task 1200 ms later. hintShown
     * stops any further posts, and the host must be a VpnMainActivity for the cast to work.
     */
    private class RateHintTimer extends CountDownTimer {

        private boolean hintShown = false;

        RateHintTimer() {
            super(8000, 1_000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (AppUtils.canShowRateHint(activity)) {
                if (getActivity() != null && ((VpnMainActivity) getActivity()).isPaused() && !hintShown) {
                    handler.postDelayed(new ShowRateHintTask(), 1_200);
                    hintShown = true;
                }
            }
        }

        /**
         * Nothing happens at the end, so if the host is never paused within the 8 s, no hint is
         * shown.
         */
        @Override
        public void onFinish() {
        }
    }
}
