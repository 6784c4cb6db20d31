package com.quatetia.sdk.ui.circularprogress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The loading spinner of the SDK layouts: an indeterminate progress bar that shows only while a
 * request runs.
 */
public class CircularProgressBar extends ProgressBar {

    public CircularProgressBar(Context context) {
        super(context);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startProgress() {
        // Set on every start, because the bar has no progress value to show.
        setIndeterminate(true);
        setVisibility(VISIBLE);
    }

    public void stopProgress() {
        // INVISIBLE keeps the spinner's space in the layout, unlike GONE.
        setVisibility(INVISIBLE);
    }
}
