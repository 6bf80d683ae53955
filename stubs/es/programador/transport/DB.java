// Stand-in for the database transport library, which no registry serves: a database with its tables kept in memory.
// There are two, the primary (the agent's own) and the secondary (the transport file); the tables can be
// reached only while the database is open.
package es.programador.transport;

import java.io.IOException;
import java.sql.SQLException;

public final class DB {

    private static final DB PRIMARY = new DB();

    private static final DB SECONDARY = new DB();

    private final e nodes = new e();

    private final b complexes = new b();

    private final d categories = new d();

    private final c header = new c();

    private String path;

    private boolean open;

    public static DB a() throws ReflectiveOperationException, SQLException, IOException {
        return PRIMARY;
    }

    public static DB b() {
        return SECONDARY;
    }

    public void a(String path) {
        this.path = path;
    }

    /** An in-memory database keeps no secret: the password is taken and not needed. */
    public void b(String password) {
    }

    public void c() {
        open = true;
    }

    public void h() {
        open = false;
    }

    public String i() {
        return path + (open ? " (open)" : " (closed)");
    }

    public e d() {
        return opened(nodes);
    }

    public b e() {
        return opened(complexes);
    }

    public d f() {
        return opened(categories);
    }

    public c g() {
        return opened(header);
    }

    private <T> T opened(T table) {
        if (!open) {
            throw new IllegalStateException("database is not open: " + path);
        }
        return table;
    }
}
