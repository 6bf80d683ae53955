// Stand-in for one of the code's hidden-string calls: it recovers no hidden text and returns its argument as given.
package ru.branora.terminal.agent.a;

final class c$a {

    static String w(String text) {
        return text;
    }
}
