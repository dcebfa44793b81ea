package com.selrira.midapp.astdemo.callback.display;

import app.bridge.model.a_2;
import app.bridge.model.b_2;
import app.bridge.model.d_2;
import app.bridge.model.e_2;
import app.bridge.model.f_2;
import app.bridge.model.h_2;
import app.bridge.model.i;
import app.bridge.model.o;
import app.bridge.model.s;
import app.bridge.model.t;
import app.bridge.model.w;

import com.selrira.midapp.astdemo.callback.BaseCallback;

import java.util.List;

/**
 * Display callback base. Every callback here is a final no-op. b(), g() and a(h_2, String, n) are
 * not declared here, so each subclass supplies them.
 */
public abstract class DisplayMessageHandlerBase extends BaseCallback {
    @Override
    public final void a(f_2 smartCard, i property, Object value) { }

    @Override
    public final void a(h_2 connection, t result) { }

    @Override
    public final void b(h_2 connection, t result) { }

    @Override
    public final void c(h_2 connection, t result) { }

    @Override
    public final void d(h_2 connection, t result) { }

    @Override
    public final void e(h_2 connection, t result) { }

    @Override
    public final void a(h_2 connection, t result, int count) { }

    @Override
    public final void a(h_2 connection, t result, int count, int maxCount) { }

    @Override
    public final void b(h_2 connection, t result, int count) { }

    @Override
    public final void a(h_2 connection, t result, byte[] challenge, s signatureType,
                        int remainingPTs, int durationSeconds) { }

    @Override
    public final void a(h_2 connection, o pinEvent) { }

    @Override
    public final void a(t result, List<String> userIds) { }

    @Override
    public final void b(t result, List<String> userIds) { }

    @Override
    public final void a(t result, int activationStep) { }

    @Override
    public final void c(t result) { }

    @Override
    public final void e(t result) { }

    @Override
    public final void f(t result) { }

    @Override
    public final void g(t result) { }

    @Override
    public final void d() { }

    @Override
    public final void f() { }

    @Override
    public final void a() { }

    @Override
    public final void a(int errorCode) { }

    @Override
    public final void b(h_2 connection, e_2 connectionState) { }

    @Override
    public final void a(h_2 connection, e_2 connectionState) { }

    @Override
    public final void a(h_2 connection, int status) { }

    @Override
    public final void a(h_2 connection) { }

    @Override
    public final void b(h_2 connection) { }

    @Override
    public final void b(h_2 connection, int status) { }

    @Override
    public final void a(String result, w securityError) { }

    /**
     * Left non-final, unlike the rest, so subclasses may override it; by default it returns null
     * for any key.
     */
    @Override
    public Object a(b_2 key) {
        return null;
    }

    @Override
    public final void a(a_2 result) { }

    @Override
    public final void a(h_2 connection, int count, int maxCount) { }

    @Override
    public final void a(h_2 connection, t result, String phoneNumber, String message,
                        int messageLength, int maxPanLength) { }
    
    @Override
    public final void a(h_2 connection, String message, d_2 confirmationType) { }

    @Override
    public final void a(h_2 connection, List<String> foilCodes) { }

    @Override
    public final void a(h_2 connection, byte[] message) { }
}
