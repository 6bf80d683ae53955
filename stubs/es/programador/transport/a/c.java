// Stand-in for the database transport library, which no registry serves: a category (entry) row as fetched by its key.
package es.programador.transport.a;

public class c extends d {

    public long f() {
        return id;
    }
}
