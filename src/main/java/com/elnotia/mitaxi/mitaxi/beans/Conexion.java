/*
 * Holds the app's shared trip state in a lazily created singleton. This state is public boolean
 * and int flags, the current Viaje, Conductor and Cliente, and destination data. The same type
 * also describes a single driver connection, with its coordinates kept as strings. loadJson fills
 * that connection data from a server JSON object. The conexions field holds an array of this same
 * type.
 */
package com.elnotia.mitaxi.mitaxi.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class Conexion
{
    /**
     * Created lazily by the first getInstancia call, without synchronization.
     */
    private static Conexion instancia;

    /**
     * These public flags can be changed by any caller, and their initial values are the
     * singleton's starting state.
     */
    public boolean ESTADO_CONEXION = false;
    public boolean VIAJE_MOSTRADO=  false;
    public boolean RECOGER_AL_USUARIO = false;
    public boolean VIAJE_INICIADO = false;
    public boolean CALIFICANDO_USUARIO = false;
    public boolean ACTUALIZAR_LATLON = true;

    public boolean CONEXIONES_TAXIS = false;
    public boolean VIAJE_ORIGEN = false;
    public boolean VIAJE_DESTINO = false;
    public boolean DESTINO_MANUAL = false;
    public boolean VIAJE_ESPERA = false;

    public boolean VIAJE_ACEPTADO = false;
    public boolean NOTIFICAR_VIAJE = false;
    public boolean NOTIFICAR_INICIO_VIAJE = false;
    public boolean ESPERANDO_CONDUCTOR = false;

    public boolean PERMITIR_CAMBIAR_PESTANAS = true;
    public boolean SOLICITANDO_VIAJE = false;

    public int NUMERO_ACTIVIDAD_VIAJE = 0;

    public boolean REDIBUJAR_MAPA = true;
    public boolean BARRA_BUSQUEDA = true;

    public int PROCESO_ALTERNO = 0;
    public int CANTIDAD_SEGUNDOS = 1;

    public boolean DESTINO_X_PLACEID = false;

    public Viaje viaje_actual = null;
    public Conductor conductor_actual = null;
    public Cliente cliente = null;
    public Conexion[] conexions = null;


    public String getDireccion_destino() {
        return direccion_destino;
    }

    public void setDireccion_destino(String direccion_destino) {
        this.direccion_destino = direccion_destino;
    }

    public double getLatitud_destino() {
        return latitud_destino;
    }

    public void setLatitud_destino(double latitud_destino) {
        this.latitud_destino = latitud_destino;
    }

    public double getLongitud_destino() {
        return longitud_destino;
    }

    public void setLongitud_destino(double longitud_destino) {
        this.longitud_destino = longitud_destino;
    }

    public String getNombre_destino() {
        return nombre_destino;
    }

    public void setNombre_destino(String nombre_destino) {
        this.nombre_destino = nombre_destino;
    }

    /**
     * Destination data, exposed through the getters and setters above.
     */
    private String direccion_destino;
    private double latitud_destino,longitud_destino;
    private String nombre_destino;
    private String idvehiculo;

    public String getIdvehiculo() {
        return idvehiculo;
    }

    public void setIdvehiculo(String idvehiculo) {
        this.idvehiculo = idvehiculo;
    }

    public static Conexion getInstancia()
    {
        if(instancia==null)
        {
            instancia = new Conexion();
        }
        return instancia;
    }

    private  String idconductor;
    /**
     * These defaults, estado "I" and coordinates "0", stay in place until loadJson or a setter
     * replaces them.
     */
    private  String estado = "I";
    private  String longitud = "0";
    private  String latitud = "0";
    private  String longitudant = "0";
    private  String latitudant = "0";
    private  String fecha;
    private  String matricula;

    public String getMatricula() {
        return matricula;
    }

    /**
     * The text leaves out idconductor and all the singleton's flag and trip fields.
     */
    @Override
    public String toString() {
        return "Conexion{" +
                "estado='" + estado + '\'' +
                ", longitud='" + longitud + '\'' +
                ", latitud='" + latitud + '\'' +
                ", longitudant='" + longitudant + '\'' +
                ", latitudant='" + latitudant + '\'' +
                ", fecha='" + fecha + '\'' +
                ", idvehiculo='" + idvehiculo + '\'' +
                ", matricula='" + matricula + '\'' +
                '}';
    }

    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }

    /**
     * Optional keys are copied only when present, but longitud, latitud, longitud_ant and
     * latitud_ant are read unconditionally. A missing one throws JSONException, which is printed
     * and stops the load. Fields assigned before the failure keep their new values and later
     * fields keep their old ones. For example, a missing "latitud_ant" leaves fecha and matricula
     * unchanged.
     */
    public void loadJson(JSONObject o)
    {
        try
        {
            if(o.has("idconductor"))idconductor = o.getString("idconductor");
            if(o.has("idvehiculo")) idvehiculo = o.getString("idvehiculo");
            if(o.has("estado"))estado = o.getString("estado");
            longitud = o.getString("longitud");
            latitud = o.getString("latitud");
            longitudant = o.getString("longitud_ant");
            latitudant = o.getString("latitud_ant");
            if(o.has("fecha")) fecha = o.getString("fecha");
            if(o.has("matricula"))matricula = o.getString("matricula");
        }
        catch(JSONException ex)
        {
            System.out.println("Conexion:loadJson:"+ex);
        }
    }

    public String getIdconductor() {
        return idconductor;
    }

    public void setIdconductor(String idconductor) {
        this.idconductor = idconductor;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitudant() {
        return longitudant;
    }

    public void setLongitudant(String longitudant) {
        this.longitudant = longitudant;
    }

    public String getLatitudant() {
        return latitudant;
    }

    public void setLatitudant(String latitudant) {
        this.latitudant = latitudant;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }
}
