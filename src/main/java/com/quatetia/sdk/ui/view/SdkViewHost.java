package com.quatetia.sdk.ui.view;

import android.view.ViewGroup;

/**
 * Host that shows SDK content views and decides whether they may be dismissed.
 */
public interface SdkViewHost {

    boolean isShowing();

    boolean canDismiss();

    /**
     * {@link android.view.ViewGroup.LayoutParams} for sdk content view.
     */
    ViewGroup.LayoutParams getSdkViewLayoutParams();

}
