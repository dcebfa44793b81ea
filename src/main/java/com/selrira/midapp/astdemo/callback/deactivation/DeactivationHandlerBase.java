package com.selrira.midapp.astdemo.callback.deactivation;

import app.bridge.model.a_2;
import app.bridge.model.b_2;
import app.bridge.model.d_2;
import app.bridge.model.e_2;
import app.bridge.model.f_2;
import app.bridge.model.h_2;
import app.bridge.model.i;
import app.bridge.model.n;
import app.bridge.model.o;
import app.bridge.model.s;
import app.bridge.model.t;
import app.bridge.model.w;

import com.selrira.midapp.astdemo.callback.BaseCallback;

import java.util.List;

/**
 * Deactivation callback base. Every callback is a final no-op except the end-of-deactivation
 * callback, so subclasses can react to nothing else.
 */
public abstract class DeactivationHandlerBase extends BaseCallback {

    /**
     * Entry point for subclasses to start deactivation of the given user.
     */
    public abstract void doDeactivate(String user);

    @Override
    public final void a(h_2 connection, String keyDescription, d_2 confirmationType) { }

    @Override
    public final void b(h_2 connection, t result) { }

    @Override
    public final void c(h_2 connection, t result) { }

    @Override
    public final void d(h_2 connection, t result) { }

    @Override
    public final void e(h_2 connection, t result) { }

    @Override
    public final void a(h_2 connection, t result) { }

    @Override
    public final void a(h_2 connection, t result, int count) { }

    @Override
    public final void a(h_2 connection, t result, int count, int maxCount) { }

    @Override
    public final void b(h_2 connection, t result, int count) { }

    @Override
    public final void a(h_2 connection, o pinEvent) { }

    /**
     * The only callback left open; subclasses receive the deactivation result and the remaining
     * user ids here.
     */
    @Override
    public abstract void a(t result, List<String> userIds);

    @Override
    public final void b(t result, List<String> userIds) { }

    @Override
    public final void a(t result, int remaining) { }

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
    public final void a(f_2 smartCard, i property, Object value) { }

    @Override
    public final void a(h_2 connection, int amount) { }

    @Override
    public final void a(h_2 connection) { }

    @Override
    public final void b(h_2 connection) { }

    @Override
    public final void b(h_2 connection, int amount) { }

    @Override
    public final void a(a_2 result) { }

    @Override
    public final void a(h_2 connection, int count, int maxCount) { }

    @Override
    public final void a(String result, w error) { }

    /**
     * Always returns null, whatever the key.
     */
    @Override
    public final Object a(b_2 key) {
        return null;
    }

    @Override
    public final void a(h_2 connection, t result, String transId, String receipt,
                        int amount, int remaining) { }

    @Override
    public final void a(h_2 connection, t result, byte[] firstFoilCode,
                        s asnType, int amount, int remaining) { }

    @Override
    public final void a(h_2 connection, String message, n severity) { }

    @Override
    public final void g() { }

    @Override
    public final void b() { }

    @Override
    public final void a(h_2 connection, List<String> foilCodes) { }

    @Override
    public final void a(h_2 connection, byte[] message) { }
}
