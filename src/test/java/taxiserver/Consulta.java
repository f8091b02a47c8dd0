package taxiserver;

/** What the tests read of the stand-in server's state. */
public class Consulta {

    /** The trip's state, cancel reason, boarding answer and rating, joined by '|'. */
    public static String viaje(TaxiServer server, String id) {
        synchronized (server) {
            TaxiServer.Viaje v = server.viajes.get(Integer.parseInt(id) - 1);
            return v.estado + "|" + v.motivo + "|" + v.abordo + "|" + v.calificacion + "|" + v.comentario;
        }
    }

    /** Whether the client has polled its connection since the server started. */
    public static boolean conectado(TaxiServer server, String email) {
        synchronized (server) {
            return server.porEmail(email).ultimaConexion > 0;
        }
    }

    public static String conductor(TaxiServer server, String id) {
        synchronized (server) {
            TaxiServer.Conductor c = server.conductores.get(id);
            return c.calificacion + "|" + c.cantidadCalificacion + "|" + (c.viaje == null ? "libre" : "ocupado");
        }
    }
}
