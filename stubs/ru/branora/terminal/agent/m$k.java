// Stand-in for one of the code's hidden-string calls: it recovers no hidden text and returns its argument as given.
package ru.branora.terminal.agent;

final class m$k {

    static String V(String text) {
        return text;
    }
}
