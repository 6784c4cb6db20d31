// Stand-in for Naver login's OAuthLoginHandler (a sign-in service, not rebuilt): the button
// reports the outcome of a login through run().
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;

public abstract class OAuthLoginHandler extends Handler {

    public OAuthLoginHandler() {
        super(Looper.getMainLooper());
    }

    public abstract void run(boolean success);
}
