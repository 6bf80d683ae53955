/*
 * A package-private class whose constructor accepts a String and stores nothing.
 */
package ru.branora.terminal.agent.c;

final class e {

    e(String line) {
    }
}
