package com.google.firebase.crashlytics.d.j.x;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the crash-report JSON reader of the Crashlytics library's internals, which the
 * served library does not expose under this name. Only the members that the pieces a_2 .. g_2
 * call: each reads one JSON value into plain Java objects (Map, List, String, Double, Boolean).
 */
final class h_2 {

    interface a_2 {
        Object a(JsonReader reader);
    }

    private h_2() {}

    static Object h(JsonReader reader) throws IOException {
        return read(reader);
    }

    static Object j(JsonReader reader) throws IOException {
        return read(reader);
    }

    static Object access$700(JsonReader reader) {
        return readUnchecked(reader);
    }

    static Object access$800(JsonReader reader) {
        return readUnchecked(reader);
    }

    static Object access$900(JsonReader reader) {
        return readUnchecked(reader);
    }

    static Object access$1000(JsonReader reader) {
        return readUnchecked(reader);
    }

    private static Object readUnchecked(JsonReader reader) {
        try {
            return read(reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                Map<String, Object> map = new LinkedHashMap<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    map.put(reader.nextName(), read(reader));
                }
                reader.endObject();
                return map;
            case BEGIN_ARRAY:
                List<Object> list = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    list.add(read(reader));
                }
                reader.endArray();
                return list;
            case NUMBER:
                return reader.nextDouble();
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return null;
            default:
                return reader.nextString();
        }
    }
}
