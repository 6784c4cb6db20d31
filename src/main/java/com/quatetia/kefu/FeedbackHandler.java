/*
 * Loading the class hands s0.n() a u0 whose a() passes c2.b a Runnable that calls p.a with t1.d().
 */
package com.quatetia.kefu;

import esf.c2;
import esf.p;
import esf.s0;
import esf.t1;
import esf.u0;

public class FeedbackHandler {

    static {
        s0.n().a(new u0() {
            @Override
            public void a() {
                c2.b(new Runnable() {
                    @Override
                    public void run() {
                        p.a(t1.d());
                    }
                });
            }
        });
    }

}
