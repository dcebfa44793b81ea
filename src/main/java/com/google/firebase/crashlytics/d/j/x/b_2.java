/*
 * Wraps the static call h_2.access$1000 as a stateless singleton h_2.a_2 that passes the
 * JsonReader straight through.
 */
package com.google.firebase.crashlytics.d.j.x;

import android.util.JsonReader;

final class b_2 implements h_2.a_2 {
    private static final b_2 a = new b_2();

    private b_2() {}

    public static h_2.a_2 a() {
        return a;
    }

    @Override
    public Object a(JsonReader reader) {
        return h_2.access$1000(reader);
    }
}
