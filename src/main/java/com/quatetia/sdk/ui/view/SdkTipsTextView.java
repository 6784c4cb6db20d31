/*
 * Lets a text view hide its own text behind a red tip card that fades in, holds and fades out,
 * then brings the text back. showTips stores the tip, blanks the text, turns off clicks and
 * schedules a redraw. Each onDraw steps alpha by alphaStep and posts another redraw 20 ms later
 * while alpha is between 0 and 255. Reaching 255 freezes the step and schedules fadeOutTask after
 * 1500 ms, which makes the step negative. Reaching 0 clears the tip and restores the text last
 * given to setText.
 */
package com.quatetia.sdk.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class SdkTipsTextView extends TextView {

    private int alphaStep = 20;
    private int alpha;
    private String tipText;
    /**
     * Last text passed to setText, put back when a tip ends; showTips and reset call
     * super.setText, so the blank placeholder never overwrites it.
     */
    private CharSequence text;

    public SdkTipsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SdkTipsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SdkTipsTextView(Context context) {
        super(context);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        this.text = text;
        setTag("122454124");
        super.setText(text, type);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tipText != null) {
            // Alpha climbs 20 per frame (20, 40, ... 240); the thirteenth frame gives 260, which
            // is clamped to 255.
            alpha += alphaStep;
            if (alpha > 0xFF) {
                alpha = 0xFF;
                alphaStep = 0;
                postDelayed(fadeOutTask, 1500);
            } else if (alpha < 0) {
                alpha = 0;
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.argb(alpha, 0xFF, 0, 0));
            RectF card = new RectF();
            card.left = 0;
            card.top = 0;
            card.right = getWidth();
            card.bottom = getHeight();
            float radius = dpToPx(getContext(), 2f);
            canvas.drawRoundRect(card, radius, radius, paint);
            Rect textBounds = new Rect(0, 0, getWidth(), getHeight());
            paint.setStrokeWidth(3);
            float textSize = getTextSize();
            paint.setTextSize(textSize);
            // Shrinks the font one pixel at a time until the tip fits the view width less 20 px.
            while (paint.measureText(tipText) > (getWidth() - 20)) {
                paint.setTextSize(--textSize);
            }
            paint.setColor(Color.argb(alpha, 0xFF, 0xFF, 0xFF));
            paint.setStyle(Paint.Style.FILL);
            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            // Baseline that centres the glyphs vertically: the middle of the bounds minus the
            // middle of the font's top and bottom offsets.
            int textY = (textBounds.bottom + textBounds.top - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(tipText, textBounds.centerX(), textY, paint);
            // Only the hold state (alpha 255 with step 0) skips both branches; fadeOutTask ends
            // that wait.
            if (alpha != 0xFF || alphaStep != 0) {
                if (alpha < 0xFF && alpha > 0) {
                    postDelayed(invalidateTask, 20);
                } else if (alpha != 0xFF) {
                    tipText = null;
                    alpha = 0;
                    alphaStep = 20;
                    this.setClickable(true);
                    super.setText(text, BufferType.NORMAL);
                }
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

    private Runnable fadeOutTask = new Runnable() {
        @Override
        public void run() {
            alphaStep = -20;
            postInvalidate();
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // removeCallbacks returns true only while fadeOutTask is still pending, so only a touch
        // during the hold acts; 100 ms later the tip is cleared at once, with no fade.
        if (tipText != null && removeCallbacks(fadeOutTask)) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    reset();
                }
            }, 100);
        }
        return super.onTouchEvent(event);
    }

    public void reset() {
        tipText = null;
        alpha = 0;
        alphaStep = 20;
        postInvalidate();
        this.setClickable(true);
        super.setText(text, BufferType.NORMAL);
    }

    /**
     * Alpha is not restarted here, so a call during an animation only swaps the tip text and posts
     * one more redraw.
     */
    public void showTips(String text) {
        tipText = text;
        super.setText("", BufferType.NORMAL);
        this.setClickable(false);
        postDelayed(invalidateTask, 20);
    }
}
