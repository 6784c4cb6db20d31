/*
 * Shows a title and a styled message in an inflated layout. create inflates the layout, stores the
 * title and message on the new instance and then calls initViews, which puts the message into the
 * message_text TextView; getViewTitle hands back the stored title.
 */
package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.quatetia.sdk.utils.ResourceIds;

public class SdkMessageView extends BaseLinearLayout {

    private SpannableString message;
    private String viewTitle;

    public SdkMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SdkMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SdkMessageView(Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        TextView messageContent = (TextView) findViewById(viewId("message_text"));
        messageContent.setText(message);
    }

    public static SdkMessageView create(Context context, String title, SpannableString message) {
        if (context == null) {
            return null;
        }
        // The root of this layout must be an SdkMessageView or the cast throws; the fields are set
        // before initViews because it reads message.
        SdkMessageView instance = (SdkMessageView) LayoutInflater.from(context).inflate(ResourceIds.getLayoutId("quatetia_view_sdk_message"), null);
        instance.viewTitle = title;
        instance.message = message;
        instance.initViews();
        return instance;
    }

    @Override
    public String getViewTitle() {
        return viewTitle;
    }
}
