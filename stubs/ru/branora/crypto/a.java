// Stand-in for the crypto library's connection, which no registry serves: open until it is closed.
package ru.branora.crypto;

public final class a {

    private boolean open = true;

    /** Whether the connection is open. */
    public boolean a() {
        return open;
    }

    /** Closes the connection. */
    public void b() {
        open = false;
    }
}
