// Stand-in for the database transport library, which no registry serves: the header, its values kept by key.
package es.programador.transport;

import java.util.HashMap;
import java.util.Map;

public final class c {

    private final Map<String, Long> values = new HashMap<>();

    /** The value under the key; 0 when there is none. */
    public long b(String key) {
        return values.getOrDefault(key, 0L);
    }

    /** Adds the value under a new key; false when the key is there already. */
    public boolean b(long value, String key) {
        return values.putIfAbsent(key, value) == null;
    }

    /** Changes the value under a key that is there; false when it is not. */
    public boolean a(long value, String key) {
        return values.replace(key, value) != null;
    }

    public boolean c(String key) {
        return values.containsKey(key);
    }
}
