// Stand-in for the database transport library, which no registry serves: the categories (entries) table, kept by key.
package es.programador.transport;

import java.util.ArrayList;
import java.util.List;

public final class d {

    private final Table<es.programador.transport.a.c> rows = new Table<>(es.programador.transport.a.c::new);

    public List<es.programador.transport.a.d> a() {
        return new ArrayList<>(rows.list(new Integer[0]));
    }

    /** The entries of that name in the given states; in every state when none is given. */
    public List<es.programador.transport.a.d> a(String name, Integer[] states) {
        List<es.programador.transport.a.d> found = new ArrayList<>();
        for (es.programador.transport.a.c row : rows.list(states)) {
            if (name.equals(row.b())) {
                found.add(row);
            }
        }
        return found;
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
