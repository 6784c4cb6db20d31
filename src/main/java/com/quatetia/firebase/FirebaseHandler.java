/*
 * Loading the class registers two listeners with s0.n(): an f1 whose b() calls b.a with t1.c() and
 * then c.a(), and a v0 whose amount-with-currency and named-event calls each go straight to the
 * matching b.a overload.
 */
package com.quatetia.firebase;

import android.os.Bundle;

import esf.b;
import esf.c;
import esf.f1;
import esf.s0;
import esf.t1;
import esf.v0;

public class FirebaseHandler {


    static {
        s0.n().a(new f1() { // 初始化
            @Override
            public void a() {

            }

            @Override
            public void b() {
                b.a(t1.c());
                c.a();
            }
        });
        s0.n().a(new v0() {
            @Override
            public void a(double value, String currency) {
                b.a(value, currency);
            }

            @Override
            public void a(String eventName, Bundle parameters) {
                b.a(eventName, parameters);
            }
        });
    }


}
