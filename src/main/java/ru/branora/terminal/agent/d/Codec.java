/*
 * Three static helpers that each pass the given text and a second argument to e.a, log the
 * returned string at debug level, and return that string as is.
 */
package ru.branora.terminal.agent.d;

import es.programador.transport.util.e;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Codec {

    private static final Logger log = LoggerFactory.getLogger(Codec.class);

    public static String encode(final String text) {
        final String result = e.a(text, c$b.J(""));
        log.debug(c$b.J(""), result);
        return result;
    }

    public static String decode(final String text) {
        final String result = e.a(text, c$b.J(""));
        log.debug(c$b.J(""), result);
        return result;
    }

    public static String convert(final String text) {
        final String result = e.a(text, c$b.J(""));
        log.debug(c$b.J(""), result);
        return result;
    }

}
