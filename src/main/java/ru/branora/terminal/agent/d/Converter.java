/*
 * Holds one static helper that passes the text and a second argument to e.a, logs the result at
 * debug level and returns it.
 */
package ru.branora.terminal.agent.d;

import es.programador.transport.util.e;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Converter {

    private static final Logger log = LoggerFactory.getLogger(Converter.class);

    public static String convert(final String text) {
	    final String result = e.a(text, d$a.c(""));
        log.debug(d$a.c(""), result);
        return result;
    }

}
