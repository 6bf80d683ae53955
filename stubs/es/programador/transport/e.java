// Stand-in for the database transport library, which no registry serves: the nodes table.
package es.programador.transport;

import java.util.ArrayList;
import java.util.List;

public final class e {

    private final Table<es.programador.transport.a.e> rows = new Table<>(es.programador.transport.a.e::new);

    /** The ids of the nodes in the given states; all nodes when no state is given. */
    public List<Long> b(Integer[] states) {
        List<Long> ids = new ArrayList<>();
        for (es.programador.transport.a.e row : rows.list(states)) {
            ids.add(row.a());
        }
        return ids;
    }

    /** Deletes the nodes of that name; true when one was there. */
    public boolean b(String name) {
        return rows.delete(name);
    }

    public es.programador.transport.a.e a(long id) {
        return rows.get(id);
    }

    public es.programador.transport.a.e a(String name, Integer[] states) {
        return rows.find(name, states);
    }

    public void a(es.programador.transport.a.e node) {
        rows.insert(node);
    }

    public void a(es.programador.transport.a.e node, int state, byte[] data) {
        rows.update(node, state, data);
    }
}
