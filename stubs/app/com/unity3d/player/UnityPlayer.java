// Stand-in for Unity's UnityPlayer: an empty view where the game would draw, and
// UnitySendMessage, which prints each message so that a run shows what the game receives.
package com.unity3d.player;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
    }

    public View getView() {
        return this;
    }

    /**
     * Only prints; Unity calls the named object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
