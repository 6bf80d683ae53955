package ru.branora.terminal.agent.d;

import es.programador.transport.util.e;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Codec {

    private static final Logger log = LoggerFactory.getLogger(Codec.class);

    public static String encode(final String q) {
        final String s = e.a(q, c$b.J(""));
        log.debug(c$b.J(""), s);
        return s;
    }

    public static String decode(final String s) {
        final String str = e.a(s, c$b.J(""));
        log.debug(c$b.J(""), str);
        return str;
    }

    public static String convert(final String q) {
        final String s = e.a(q, c$b.J(""));
        log.debug(c$b.J(""), s);
        return s;
    }

}
