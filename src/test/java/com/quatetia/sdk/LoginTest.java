package com.quatetia.sdk;

import android.app.Dialog;
import android.view.View;

import com.Solralor.SolralorSDK.SolraLorUnityActivity;
import com.quatetia.sdk.state.SdkState;
import com.quatetia.sdk.utils.ResourceIds;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends SdkTestCase {

    @Test
    public void guestLoginReachesTheGameServerAndUnity() {
        SolraLorUnityActivity game = startGame();
        game.login("{\"loginUrl\":\"" + Device.game.loginUrl() + "\",\"platform\":\"Android\"}");
        Device.await("login dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(ResourceIds.getViewId("btnQuickLogin")).performClick();

        Device.await("LoginSus", () -> lastUnity("LoginSus") != null);
        SdkUser user = SdkState.getInstance().getCurrentUser();
        assertNotNull(user);
        assertTrue(lastUnity("LoginSus").contains("\"uid\":\"" + user.getAccountId() + "\""));
        assertEquals(1, Device.api.requests("guest").size());
    }
}
