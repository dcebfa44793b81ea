/*
 * Wraps the static call h_2.h as a stateless singleton h_2.a_2, so code holding only that
 * interface can run it on a JsonReader.
 */
package com.google.firebase.crashlytics.d.j.x;

import android.util.JsonReader;

final class a_2 implements h_2.a_2 {
    private static final a_2 a = new a_2();

    private a_2() {}

    public static h_2.a_2 a() {
        return a;
    }

    @Override
    public Object a(JsonReader reader) {
        try {
            return h_2.h(reader);
        } catch (Throwable e) {
            // rethrow$ never returns normally, so this throw only closes the path and lets checked
            // exceptions escape undeclared.
            throw rethrow$(e);
        }
    }

    // Rethrows any throwable unchecked, so it need not be declared.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
