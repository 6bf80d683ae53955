/*
 * A package-private class whose constructor accepts a Monitor and stores nothing.
 */
package ru.branora.terminal.agent.c;

final class b {

    b(Monitor monitor) {
    }
}
