/*
 * Holds the driver's profile as strings that loadJson fills and the getters read. With no setters,
 * loadJson is the only way to change the fields after construction. Unlike Cliente, each Conductor
 * is a separate object that starts with all fields empty.
 */
package com.elnotia.mitaxi.mitaxi.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver of the current trip, from viajes/consultarxusuario.
 */
public class Conductor {

    private String nombres = "";
    private String apellidos = "";
    private String telefono = "";
    /**
     * Rating, rating count and distance stay as the text received; nothing here parses them.
     */
    private String calificacion = "";
    private String cantidad_calificacion = "";
    private String recorrido = "";
    private String imagen = "";
    private String imagen_perfil = "";
    private String imagen_path = "";

    /**
     * Copies each key present in the JSON and keeps the current value for any absent one. A
     * getString failure stops the copy: keys before it are updated, later ones are not, and the
     * error is only printed.
     */
    public void loadJson(JSONObject json) {
        try {
            if (json.has("nombres")) {
                nombres = json.getString("nombres");
            }
            if (json.has("apellidos")) {
                apellidos = json.getString("apellidos");
            }
            if (json.has("telefono")) {
                telefono = json.getString("telefono");
            }
            if (json.has("calificacion")) {
                calificacion = json.getString("calificacion");
            }
            if (json.has("cantidad_calificacion")) {
                cantidad_calificacion = json.getString("cantidad_calificacion");
            }
            if (json.has("recorrido")) {
                recorrido = json.getString("recorrido");
            }
            if (json.has("imagen")) {
                imagen = json.getString("imagen");
            }
            if (json.has("imagen_perfil")) {
                imagen_perfil = json.getString("imagen_perfil");
            }
            if (json.has("imagen_path")) {
                imagen_path = json.getString("imagen_path");
            }
        } catch (JSONException jEx) {
            System.out.println("Conductor:loadJson:" + jEx);
        }
    }

    public String getNombres() {
        return nombres;
    }

    public String getApellidos() {
        return apellidos;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getCalificacion() {
        return calificacion;
    }

    public String getCantidad_calificacion() {
        return cantidad_calificacion;
    }

    public String getRecorrido() {
        return recorrido;
    }

    public String getImagen() {
        return imagen;
    }

    public String getImagen_perfil() {
        return imagen_perfil;
    }

    public String getImagen_path() {
        return imagen_path;
    }
}
