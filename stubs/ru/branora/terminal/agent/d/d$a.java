// Stand-in for one of the code's hidden-string calls: it recovers no hidden text and returns its argument as given.
package ru.branora.terminal.agent.d;

final class d$a {

    static String c(String text) {
        return text;
    }
}
