/*
 * Loading the class registers three objects with s0.n(): an a1 under e.k, a b1 and a t0, and most
 * of their methods delegate to the shared e.g() object. The a1's a() returns the fixed string
 * "google-play", and the a1 hands PaymentParam requests and the PaymentListener to e.g().
 */
package com.quatetia.gpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quatetia.sdk.PaymentParam;
import com.quatetia.sdk.interf.PaymentListener;

import esf.a1;
import esf.b1;
import esf.e;
import esf.s0;
import esf.t0;

public class GpHandler {
    static {
        s0.n().a(e.k, new a1() {

            @Override
            public void a(Activity activity) {
                e.g().a(activity);
            }

            @Override
            public void b() {
                e.g().f();
            }

            @Override
            public boolean c() {
                // Returns whatever e.g().d() reports; no state is kept here.
                return e.g().d();
            }

            @Override
            public void a(PaymentParam param) {
                e.g().a(param);
            }

            @Override
            public void a(PaymentListener listener) {
                e.g().a(listener);
            }

            @Override
            public String a() {
                return "google-play";
            }

            @Override
            public void a(int requestCode, int resultCode, Intent data) {

            }
        });

        s0.n().a(new b1() {
            @Override
            public void a() {
                e.g().b();
            }
        });

        s0.n().a(new t0() {
            @Override
            public void a(Context context) {
                e.g().a();
            }
        });
    }
}
