package com.selrira.midapp.astdemo.webview;

import android.app.Activity;
import android.webkit.WebView;

import app.bridge.j;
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

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Handles only the web view side of the callback interface. Every other callback is final and does
 * nothing, so a subclass implements only the abstract URL-blocked callback and the four web view
 * methods below.
 */
public abstract class BaseWebViewHandler extends BaseCallback {

    @Override
    public final void a(int code) {
        // empty
    }

    @Override
    public final void a(a_2 cardStatus) {
        // empty
    }

    @Override
    public final void a(f_2 client, i property, Object value) {
        // empty
    }

    /**
     * The only callback here with a return value. It always returns null.
     */
    @Override
    public final Object a(b_2 config) {
        return null;
    }
    
    @Override
    public final void a(h_2 product) {
        // empty
    }

    @Override
    public final void a(h_2 product, int statusCode) {
        // empty
    }

    @Override
    public final void a(h_2 product, int statusCode, int infoCode) {
        // empty
    }

    @Override
    public final void a(h_2 product, e_2 state) {
        // empty
    }

    @Override
    public final void a(h_2 product, o pinEvent) {
        // empty
    }

    @Override
    public final void a(h_2 product, t astStatus) {
        // empty
    }

    @Override
    public final void a(h_2 product, t astStatus, int duration) {
        // empty
    }

    @Override
    public final void a(h_2 product, t astStatus, int cycle, int counter) {
        // empty
    }

    @Override
    public final void a(h_2 product, t astStatus, String iccsn, String uid, int cycle, int counter) {
        // empty
    }

    @Override
    public final void a(h_2 product, t astStatus, byte[] data, s messageType, int cycle, int device) {
        // empty
    }

    @Override
    public final void a(h_2 product, String caption, d_2 confirmationType) {
        // empty
    }

    @Override
    public final void a(h_2 product, String caption, n severity) {
        // empty
    }

    /**
     * Final like the rest, so a subclass cannot override it to react to this event.
     */
    @Override
    public final void a() {
        // empty
    }

    @Override
    public final void a(h_2 product, List<String> labelList) {
        // empty
    }

    @Override
    public final void a(h_2 product, byte[] data) {
        // empty
    }

    @Override
    public final void a(t astStatus, int code) {
        // empty
    }

    @Override
    public final void a(t astStatus, List<String> list) {
        // empty
    }


    // ---------------------------------------------------------------------------------------------
    // Other callbacks
    
    @Override
    public abstract void a(String url, w securityError);

    /**
     * Same rule for the b to g overloads: final with empty bodies, so no subclass can react to
     * them.
     */
    @Override
    public final void b() {
    }

    @Override
    public final void b(h_2 type) {
    }

    @Override
    public final void b(h_2 type, int progress) {
    }

    @Override
    public final void b(h_2 type, e_2 state) {
    }

    @Override
    public final void b(h_2 type, t state) {
    }

    @Override
    public final void b(h_2 type, t state, int weight) {
    }

    @Override
    public final void b(t state, List<String> iccsnList) {
    }

    @Override
    public final void c(h_2 type, t state) {
    }

    @Override
    public final void c(t state) {
    }

    @Override
    public final void d() {
    }

    @Override
    public final void d(h_2 type, t state) {
    }

    @Override
    public final void e(h_2 type, t state) {
    }

    @Override
    public final void e(t state) {
    }

    @Override
    public final void f() {
    }

    @Override
    public final void f(t state) {
    }

    @Override
    public final void g() {
    }

    @Override
    public final void g(t state) {
    }

    /**
     * Returns the text to show after the web flow ends.
     */
    public abstract String getResultText();

    public abstract void closeWebView(Activity activity);

    public abstract InputStream openDownload(URL url);

    /**
     * The activation code, when given, is added to the URL before the view is opened.
     */
    public abstract WebView openWebView(Activity activity, String url, String eventActivationCode, j listener);
}
