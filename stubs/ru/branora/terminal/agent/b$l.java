// Stand-in for one of the code's hidden-string calls: it recovers no hidden text and returns its argument as given.
package ru.branora.terminal.agent;

final class b$l {

    static String r(String text) {
        return text;
    }
}
