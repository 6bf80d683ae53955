// Stand-in for one of the code's hidden-string calls: it recovers no hidden text and returns its argument as given.
package ru.branora.terminal.agent.d;

final class c$b {

    static String J(String text) {
        return text;
    }
}
