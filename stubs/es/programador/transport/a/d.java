// Stand-in for the database transport library, which no registry serves: a category (entry) row as listed: its key and name.
package es.programador.transport.a;

public class d extends b {
}
