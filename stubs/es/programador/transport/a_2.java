// Stand-in for the database transport library, which no registry serves: finds the transport file by its name.
package es.programador.transport;

import java.io.File;
import java.sql.SQLException;

public final class a_2 {

    public static File a(String name) throws ReflectiveOperationException, SQLException {
        return new File(name).getAbsoluteFile();
    }
}
