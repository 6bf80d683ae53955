// Stand-in for the database transport library, which no registry serves: a node row; its name is a file name.
package es.programador.transport.a;

public class e extends b {

    public String h() {
        return name;
    }

    public int d() {
        return state;
    }

    public byte[] f() {
        return data;
    }
}
