// Stand-in for the database transport library, which no registry serves: the categories (entries) table, kept by key.
package es.programador.transport;

import java.util.ArrayList;
import java.util.List;

public final class d {

    private final Table<es.programador.transport.a.c> rows = new Table<>(es.programador.transport.a.c::new);

    public List<es.programador.transport.a.d> a() {
        return new ArrayList<>(rows.list(new Integer[0]));
    }

    public List<es.programador.transport.a.d> a(String name, Integer[] states) {
        return new ArrayList<>(rows.named(name, states));
    }

    public es.programador.transport.a.c b(long key) {
        return rows.get(key);
    }

    public void a(es.programador.transport.a.c entry) {
        rows.insert(entry);
    }

    public void a(long key) {
        rows.delete(key);
    }
}
