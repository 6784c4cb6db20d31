/*
 * Loading the class hands s0.n() two listeners: an f1 whose b() runs init, and a y0 whose login
 * and cafe methods use the shared NAVER_HELPER. init and showCafe both do their work inside
 * Runnables passed to c2.b, so the helper is assigned and used only when those Runnables run. A
 * successful login reaches the caller's n0 as a map, and each failure as a string.
 */
package com.quatetia.naver;

import android.app.Activity;
import android.text.TextUtils;

import esf.c2;
import esf.f1;
import esf.n0;
import esf.q;
import esf.s0;
import esf.s1;
import esf.t1;
import esf.y0;
import esf.y1;

import java.util.HashMap;
import java.util.Map;

public class NaverHandler {

    /**
     * Stays null until init's posted runnable runs; login before then reports an error and the
     * cafe does not open.
     */
    public static q NAVER_HELPER;

    static {
        s0.n().a(new f1() {
            @Override
            public void a() {

            }

            @Override
            public void b() {
                init();
            }
        });
        s0.n().a(new y0() {
            @Override
            public void a(Activity activity, n0 callback) {
                // With no helper yet, the callback is told of the error.
                if (NAVER_HELPER != null) {
                    NAVER_HELPER.a(activity, new q.b() {
                        @Override
                        public void a(String error) {
                            callback.a(error);
                        }

                        @Override
                        public void a(String accessToken, String refreshToken) {
                            // The map holds the keys "token" and "refreshToken".
                            Map<String, String> map = new HashMap<>();
                            map.put("token", accessToken);
                            map.put("refreshToken", refreshToken);
                            callback.a(map);
                        }
                    });
                } else {
                    callback.a("naver sdk is not initialized");
                }
            }

            @Override
            public void a(Activity activity) {
                showCafe(activity);
            }
        });
    }

    /**
     * naver sdk 初始化
     */
    public static void init() {
        c2.b(new Runnable() {
            @Override
            public void run() {
                // The helper is assigned before the check below, so it is non-null even when the
                // id or secret is empty; in that case y1.a reports the failure.
                NAVER_HELPER = new q();
                String naverId = s1.c("naverId");
                String naverSecret = s1.c("naverSecret");
                String naverName = s1.c("naverName");
                String naverCafeId = s1.c("naverCafeId");
                // Only the id and secret are required; the name and cafe id are passed on even
                // when empty.
                if (!TextUtils.isEmpty(naverId) && !TextUtils.isEmpty(naverSecret)) {
                    NAVER_HELPER.a(t1.c(), naverId, naverSecret, naverName, naverCafeId);
                } else {
                    y1.a("naver sdk init failure for params which is null");
                }
            }
        });

    }

    public static void showCafe(final Activity activity) {
        c2.b(new Runnable() {
            @Override
            public void run() {
                // A missing helper is skipped here without any report back to the caller.
                if (NAVER_HELPER != null) {
                    NAVER_HELPER.a(activity);
                }
            }
        });
    }
}
