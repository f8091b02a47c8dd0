/*
 * Keeps the signed-in client as one shared object that holds the account's fields as strings.
 * getInstancia creates it on first use, and loadJson then overwrites only the fields whose keys
 * appear in a server answer, so a partial answer merges into what an earlier one set. The setters
 * let the app change single fields without a JSON object. Every field starts as an empty string.
 */
package com.elnotia.mitaxi.mitaxi.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in client, filled from the cliente object of the server's answers.
 */
public class Cliente {

    /**
     * The single shared object; nothing in this class clears it, but TaxiTestCase sets it back to
     * null by reflection before each test, so every test starts from a new client.
     */
    private static Cliente instancia;

    private String id = "";
    private String nombres = "";
    private String apellidos = "";
    private String email = "";
    private String password = "";
    /**
     * The API key of the session; InicioTest checks that after sign-in it is 32 characters long.
     */
    private String clave_api = "";
    private String imagen = "";
    private String estado = "";
    private String telefono = "";
    /**
     * Rating, number of ratings and distance come as text and are kept unparsed, so any numeric
     * use must parse them itself.
     */
    private String calificacion = "";
    private String cantidad_calificacion = "";
    private String recorrido = "";
    private String imagen_perfil = "";
    private String imagen_path = "";

    /**
     * Creates the object on the first call only; later calls return that same object until
     * instancia is nulled, so a change made through one caller is seen by all of them.
     */
    public static Cliente getInstancia() {
        if (instancia == null) {
            instancia = new Cliente();
        }
        return instancia;
    }

    /**
     * Copies each present key onto the shared object without clearing the others, so a login
     * answer followed by a smaller update keeps the earlier values. If getString throws, copying
     * stops there: earlier keys are updated, later ones keep their old values, and the error is
     * only printed.
     */
    public void loadJson(JSONObject json) {
        try {
            if (json.has("id")) {
                id = json.getString("id");
            }
            if (json.has("nombres")) {
                nombres = json.getString("nombres");
            }
            if (json.has("apellidos")) {
                apellidos = json.getString("apellidos");
            }
            if (json.has("email")) {
                email = json.getString("email");
            }
            if (json.has("password")) {
                password = json.getString("password");
            }
            if (json.has("clave_api")) {
                clave_api = json.getString("clave_api");
            }
            if (json.has("imagen")) {
                imagen = json.getString("imagen");
            }
            if (json.has("estado")) {
                estado = json.getString("estado");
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
            if (json.has("imagen_perfil")) {
                imagen_perfil = json.getString("imagen_perfil");
            }
            if (json.has("imagen_path")) {
                imagen_path = json.getString("imagen_path");
            }
        } catch (JSONException jEx) {
            System.out.println("Cliente:loadJson:" + jEx);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNombres() {
        return nombres;
    }

    public void setNombres(String nombres) {
        this.nombres = nombres;
    }

    public String getApellidos() {
        return apellidos;
    }

    public void setApellidos(String apellidos) {
        this.apellidos = apellidos;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClave_api() {
        return clave_api;
    }

    public void setClave_api(String clave_api) {
        this.clave_api = clave_api;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getCalificacion() {
        return calificacion;
    }

    public void setCalificacion(String calificacion) {
        this.calificacion = calificacion;
    }

    public String getCantidad_calificacion() {
        return cantidad_calificacion;
    }

    public void setCantidad_calificacion(String cantidad_calificacion) {
        this.cantidad_calificacion = cantidad_calificacion;
    }

    public String getRecorrido() {
        return recorrido;
    }

    public void setRecorrido(String recorrido) {
        this.recorrido = recorrido;
    }

    public String getImagen_perfil() {
        return imagen_perfil;
    }

    public void setImagen_perfil(String imagen_perfil) {
        this.imagen_perfil = imagen_perfil;
    }

    public String getImagen_path() {
        return imagen_path;
    }

    public void setImagen_path(String imagen_path) {
        this.imagen_path = imagen_path;
    }
}
