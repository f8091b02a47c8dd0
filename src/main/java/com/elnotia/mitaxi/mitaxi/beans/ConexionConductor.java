/*
 * Lazily created singleton that holds one driver connection, with numeric ids and coordinates and
 * the current and previous positions. loadJson fills it from a server JSON object, and a key
 * absent from that object leaves the earlier value in place.
 */
package com.elnotia.mitaxi.mitaxi.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class ConexionConductor {
    private static ConexionConductor instancia;

    /**
     * Each field holds 0, 0.0 or null until loadJson or a setter assigns it.
     */
    private int idConductor;
    private int idVehiculo;
    private String estado;
    private double longitud;
    private double latitud;
    private double longitud_ant;
    private double latitud_ant;

    public static  ConexionConductor getInstancia(){
        if(instancia==null){
            instancia = new ConexionConductor();
        }
        return  instancia;
    }

    public void loadJson(JSONObject o){
        try {
            // getInt and getDouble also accept numeric strings. A value that cannot be converted
            // throws JSONException, which is printed and skips the keys after it. For example, a
            // non-numeric "longitud" leaves latitud, the previous coordinates and estado
            // unchanged.
            if(o.has("idconductor")){idConductor = o.getInt("idconductor");};
            if(o.has("idvehiculo")) idVehiculo = o.getInt("idvehiculo");
            if(o.has("longitud")) longitud  = o.getDouble("longitud");
            if(o.has("latitud")) latitud = o.getDouble("latitud");
            if(o.has("longitud_ant")) longitud_ant = o.getDouble("longitud_ant");
            if(o.has("latitud_ant")) latitud_ant = o.getDouble("latitud_ant");
            if(o.has("estado")) estado = o.getString("estado");
        }catch (JSONException e){
            System.out.println("ConexionConductor:loadJson:"+e);
        }
    }


    public int getIdConductor() {
        return idConductor;
    }

    public void setIdConductor(int idConductor) {
        this.idConductor = idConductor;
    }

    public int getIdVehiculo() {
        return idVehiculo;
    }

    public void setIdVehiculo(int idVehiculo) {
        this.idVehiculo = idVehiculo;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud_ant() {
        return longitud_ant;
    }

    public void setLongitud_ant(double longitud_ant) {
        this.longitud_ant = longitud_ant;
    }

    public double getLatitud_ant() {
        return latitud_ant;
    }

    public void setLatitud_ant(double latitud_ant) {
        this.latitud_ant = latitud_ant;
    }

    /**
     * Debug text listing every connection field except the singleton reference.
     */
    @Override
    public String toString() {
        return "ConexionConductor{" +
                "idConductor=" + idConductor +
                ", idVehiculo=" + idVehiculo +
                ", estado='" + estado + '\'' +
                ", longitud=" + longitud +
                ", latitud=" + latitud +
                ", longitud_ant=" + longitud_ant +
                ", latitud_ant=" + latitud_ant +
                '}';
    }
}
