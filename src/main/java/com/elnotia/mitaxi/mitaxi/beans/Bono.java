/*
 * Holds one bonus as four strings that loadJson fills and the getters read; with no setters,
 * loadJson is the only way to change them after construction. Each field starts empty, and a key
 * absent from the JSON leaves that field as it was.
 */
package com.elnotia.mitaxi.mitaxi.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bonus of the client; tipo "$" is an amount, any other a percentage.
 */
public class Bono {

    private String nombre = "";
    private String descripcion = "";
    private String tipo = "";
    private String valor = "";

    /**
     * A getString failure stops the copy midway: keys handled before it keep their new values,
     * later ones keep the old, and the error is only printed.
     */
    public void loadJson(JSONObject json) {
        try {
            if (json.has("nombre")) {
                nombre = json.getString("nombre");
            }
            if (json.has("descripcion")) {
                descripcion = json.getString("descripcion");
            }
            if (json.has("tipo")) {
                tipo = json.getString("tipo");
            }
            if (json.has("valor")) {
                valor = json.getString("valor");
            }
        } catch (JSONException jEx) {
            System.out.println("Bono:loadJson:" + jEx);
        }
    }

    public String getNombre() {
        return nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getTipo() {
        return tipo;
    }

    public String getValor() {
        return valor;
    }
}
