// Stand-in for the database transport library, which no registry serves: a complex (record) row.
package es.programador.transport.a;

public class a extends b {

    public int c() {
        return state;
    }

    public byte[] g() {
        return data;
    }
}
