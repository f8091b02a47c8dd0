/*
 * Holds one place as five strings, filled from JSON by loadJson or field by field through the
 * setters. The name comes from the key "name", while the other fields use keys equal to their own
 * names.
 */
package com.elnotia.mitaxi.mitaxi.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named place, from google/places or from the saved places list.
 */
public class Places {

    private String nombre = "";
    private String vicinity = "";
    /**
     * Coordinates are kept as text; a place whose JSON lacks them keeps its defaults, so callers
     * must check before parsing them as numbers.
     */
    private String latitud = "";
    private String longitud = "";
    private String icon = "";

    /**
     * A getString failure ends the copy early and leaves later keys unchanged; the error is only
     * printed.
     */
    public void loadJson(JSONObject json) {
        try {
            if (json.has("name")) {
                nombre = json.getString("name");
            }
            if (json.has("vicinity")) {
                vicinity = json.getString("vicinity");
            }
            if (json.has("latitud")) {
                latitud = json.getString("latitud");
            }
            if (json.has("longitud")) {
                longitud = json.getString("longitud");
            }
            if (json.has("icon")) {
                icon = json.getString("icon");
            }
        } catch (JSONException jEx) {
            System.out.println("Places:loadJson:" + jEx);
        }
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
