// Stand-in for the database transport library, which no registry serves: the rows of one table, kept in memory by id.
package es.programador.transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

final class Table<T extends es.programador.transport.a.b> {

    private final Map<Long, T> rows = new LinkedHashMap<>();

    private final Supplier<T> maker;

    Table(Supplier<T> maker) {
        this.maker = maker;
    }

    /** The rows in the given states; all rows when no state is given. */
    List<T> list(Integer[] states) {
        List<Integer> wanted = Arrays.asList(states);
        List<T> found = new ArrayList<>();
        for (T row : rows.values()) {
            if (wanted.isEmpty() || wanted.contains(row.state)) {
                found.add(row);
            }
        }
        return found;
    }

    T get(long id) {
        return rows.get(id);
    }

    /** The rows of that name in the given states; in every state when none is given. */
    List<T> named(String name, Integer[] states) {
        List<T> found = new ArrayList<>();
        for (T row : list(states)) {
            if (Objects.equals(row.name, name)) {
                found.add(row);
            }
        }
        return found;
    }

    T find(String name, Integer[] states) {
        List<T> found = named(name, states);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Stores a copy of the row under its id. */
    void insert(es.programador.transport.a.b row) {
        T copy = maker.get();
        copy.id = row.id;
        copy.name = row.name;
        copy.state = row.state;
        copy.data = row.data;
        rows.put(copy.id, copy);
    }

    void update(es.programador.transport.a.b row, int state, byte[] data) {
        T stored = rows.get(row.id);
        if (stored != null) {
            stored.state = state;
            stored.data = data;
        }
    }

    boolean delete(String name) {
        return rows.values().removeIf(row -> Objects.equals(row.name, name));
    }

    boolean delete(long id) {
        return rows.remove(id) != null;
    }
}
