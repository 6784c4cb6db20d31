/*
 * Draws a red rounded border that fades in and out around a linear layout and shakes the layout to
 * flag a problem. startShake sets shaking and restarts alpha at 0. Each onDraw raises alpha by 30
 * and posts another redraw 20 ms later while alpha is between 0 and 255. At the top, alpha is held
 * at 255, a short horizontal shake runs, and a task scheduled for 1500 ms later clears shaking so
 * that later frames lower alpha back to 0, where drawing stops.
 */
package com.quatetia.sdk.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class WarningLinearLayout extends LinearLayout {

    /**
     * True while the border is fading in or being held; false makes each frame lower alpha
     * instead.
     */
    private boolean shaking;
    private int alphaStep = 30;
    private int alpha;

    public WarningLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WarningLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WarningLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shaking || alpha > 0) {
            if (shaking) {
                // Rising alpha runs 30, 60, ... 240; the ninth frame gives 270, which is clamped
                // to 255.
                alpha += alphaStep;
            } else {
                alpha -= alphaStep;
            }
            if (alpha > 0xFF) {
                alpha = 0xFF;
                alphaStep = 0;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shaking = false;
                        alphaStep = 30;
                        postInvalidate();
                    }
                }, 1500);
                // Moves between -0.7% and +0.7% of the view's own width for 50 ms per pass,
                // reversing each time, with 6 repeats giving 7 passes in all.
                TranslateAnimation animation = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, -0.007f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.007f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0,
                        TranslateAnimation.RELATIVE_TO_SELF, 0);
                animation.setDuration(50);
                animation.setRepeatCount(6);
                animation.setRepeatMode(Animation.REVERSE);
                startAnimation(animation);
            }
            // Falling alpha can drop below 0 (15 - 30 gives -15), so it is clamped; at 0 no redraw
            // is posted and the border stays invisible.
            if (alpha < 0) {
                alpha = 0;
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.argb(alpha, 0xFF, 0, 0));
            paint.setStrokeWidth(dpToPx(getContext(), 3));
            paint.setStyle(Paint.Style.STROKE);
            RectF card = new RectF();
            card.left = 0;
            card.top = 0;
            card.right = getWidth();
            card.bottom = getHeight();
            float radius = dpToPx(getContext(), 2f);
            canvas.drawRoundRect(card, radius, radius, paint);
            // At exactly 255 nothing is posted, so the border stays held until the delayed task
            // restarts the frames.
            if (alpha < 0xFF && alpha > 0) {
                postDelayed(invalidateTask, 20);
            }
        }
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            postInvalidate();
        }
    };

    /**
     * Restarts from alpha 0 each call, also during a hold, whose task then only ends the new
     * warning's hold early.
     */
    public void startShake() {
        shaking = true;
        alpha = 0;
        alphaStep = 30;
        postInvalidate();
    }

}
