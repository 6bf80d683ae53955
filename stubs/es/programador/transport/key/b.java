// Stand-in for the database transport library, which no registry serves: the transport key, made at random and cleared when the agent stops.
package es.programador.transport.key;

import java.security.SecureRandom;
import java.util.Arrays;

public final class b {

    private static final b KEY = new b();

    private final byte[] value = new byte[32];

    private b() {
        new SecureRandom().nextBytes(value);
    }

    public static b a() {
        return KEY;
    }

    /** Clears the key. */
    public void i() {
        Arrays.fill(value, (byte) 0);
    }
}
