// Stand-in for the database transport library, which no registry serves: one row of a table (its id or key, name, state and data).
package es.programador.transport.a;

public class b {

    public long id;

    public String name;

    public int state;

    public byte[] data;

    public long a() {
        return id;
    }

    public String b() {
        return name;
    }
}
