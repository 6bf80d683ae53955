// Stand-in for one of the code's hidden-string calls: it recovers no hidden text and returns its argument as given.
package ru.branora.terminal.agent.c;

final class b$e {

    static String t(String text) {
        return text;
    }
}
