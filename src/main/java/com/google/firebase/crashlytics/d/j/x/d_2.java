/*
 * Wraps the static call h_2.access$800 as a stateless singleton h_2.a_2 that passes the JsonReader
 * straight through.
 */
package com.google.firebase.crashlytics.d.j.x;

import android.util.JsonReader;

final class d_2 implements h_2.a_2 {
    private static final d_2 a = new d_2();

    private d_2() {}

    public static h_2.a_2 a() {
        return a;
    }

    @Override
    public Object a(JsonReader reader) {
        return h_2.access$800(reader);
    }
}
