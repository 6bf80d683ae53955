// Stand-in for one of the code's hidden-string calls: it recovers no hidden text and returns its argument as given.
package ru.branora.terminal.agent.b;

final class l {

    static String Y(String text) {
        return text;
    }
}
