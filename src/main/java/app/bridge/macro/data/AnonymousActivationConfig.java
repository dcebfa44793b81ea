/*
 * A string-to-string map filled through a chainable put.
 */
package app.bridge.macro.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The values an anonymous activation runs with, by key: "userId" and "activationCode".
 */
public class AnonymousActivationConfig {

    private final Map<String, String> values = new HashMap<String, String>();

    /**
     * Returns this so that calls can be chained. A repeated key replaces the earlier value.
     */
    public AnonymousActivationConfig put(String key, String value) {
        values.put(key, value);
        return this;
    }

    public String get(String key) {
        return values.get(key);
    }
}
