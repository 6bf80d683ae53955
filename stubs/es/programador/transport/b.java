// Stand-in for the database transport library, which no registry serves: the complexes (records) table.
package es.programador.transport;

import java.util.ArrayList;
import java.util.List;

public final class b {

    private final Table<es.programador.transport.a.a> rows = new Table<>(es.programador.transport.a.a::new);

    public List<es.programador.transport.a.b> b(Integer[] states) {
        return new ArrayList<>(rows.list(states));
    }

    public List<es.programador.transport.a.a> c(Integer[] states) {
        return rows.list(states);
    }

    public es.programador.transport.a.a a(String name, Integer[] states) {
        return rows.find(name, states);
    }

    public es.programador.transport.a.a a(long id) {
        return rows.get(id);
    }

    public void a(es.programador.transport.a.a complex) {
        rows.insert(complex);
    }

    public void a(es.programador.transport.a.a complex, int state) {
        rows.update(complex, state, complex.g());
    }

    public void a(es.programador.transport.a.a complex, int state, byte[] data) {
        rows.update(complex, state, data);
    }
}
