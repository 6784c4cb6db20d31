// Stand-in for the Naver cafe SDK (an outside service, not rebuilt): startHome opens the
// configured cafe's page in the browser instead of the SDK's own cafe window.
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Glink {
    private static int cafeId;
    private static String gameUserId;

    public static void init(Context context, String clientId, String clientSecret, int cafeId) {
        // clientId and clientSecret are ignored, unlike the real SDK.
        Glink.cafeId = cafeId;
    }

    public static void syncGameUserId(Context context, String gameUserId) {
        Glink.gameUserId = gameUserId;
    }

    public static void startHome(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://m.cafe.naver.com/ca-fe/web/cafes/" + cafeId + "?user=" + gameUserId)));
    }
}
