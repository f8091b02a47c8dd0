/*
 * Carries one trip record as strings, mostly filled by loadJson from a JSON object and read back
 * through getters. loadJson copies each known key only when it is present, so a partial object
 * updates just those fields and leaves the others as they were. The value under valor_bono goes
 * into tarifa_bono. duracion and poligono are never read from JSON and change only through their
 * setters.
 */
package com.elnotia.mitaxi.mitaxi.beans;

import org.json.JSONException;
import org.json.JSONObject;

public class Viaje {

    /**
     * Identifiers are kept as the received text, and their format is not checked here.
     */
    private String id;
    private String idcliente;
    /**
     * Like most fields, these stay null until loadJson finds their key or a setter is called.
     */
    private String nombres;
    private String apellidos;
    private String idconductor;
    private String idvehiculo;
    /**
     * Both are stored as plain text and never parsed here. If they hold yyyy-MM-dd HH:mm:ss text,
     * Tiempo.setDatosFechaHora can split them into pieces.
     */
    private String fechainicio;
    private String fechatermina;
    /**
     * Kept exactly as given; this class attaches no meaning to its values.
     */
    private String estado;
    private String direccionde;
    private String direccionhasta;
    /**
     * Start coordinates are strings with no numeric parse or range check, so callers must parse
     * them before doing any arithmetic.
     */
    private String latitud;
    private String longitud;
    /**
     * Destination coordinates follow the same rules as the start pair and are filled from their
     * own JSON keys.
     */
    private String latitud_destino;
    private String longitud_destino;
    /**
     * distancia comes from JSON. duracion has no key in loadJson and stays null unless setDuracion
     * is called.
     */
    private String distancia;
    private String duracion;
    /**
     * Both ratings are text as received; no scale or range is enforced.
     */
    private String calificacion;
    private String calificacion_conductor;
    /**
     * Typed as Object with no conversion. Whatever the caller stores is printed through its own
     * toString.
     */
    private Object poligono;
    /**
     * Each holds one string from JSON; any list inside it is not split here.
     */
    private String latitudes;
    private String longitudes;
    private String referencia;
    /**
     * All tariff values are text, and no arithmetic combines base, surcharge and bonus in this
     * class.
     */
    private String tarifa_estado;
    private String tarifa_valor;
    private String tarifa_base;
    private String tarifa_recargo;
    /**
     * Filled from the JSON key valor_bono, not tarifa_bono.
     */
    private String tarifa_bono;
    private String id_bono;
    /**
     * These two start as empty strings instead of null, so they read as empty until loadJson or a
     * setter replaces them.
     */
    private String imagen_perfil = "";
    private String imagen_path = "";

    public String getId_bono() {
        return id_bono;
    }

    public void setId_bono(String id_bono) {
        this.id_bono = id_bono;
    }

    public String getTarifa_base() {
        return tarifa_base;
    }

    /**
     * Setters store text as given. A later loadJson overwrites a value only if its JSON contains
     * the matching key.
     */
    public void setTarifa_base(String tarifa_base) {
        this.tarifa_base = tarifa_base;
    }

    public String getTarifa_recargo() {
        return tarifa_recargo;
    }

    public void setTarifa_recargo(String tarifa_recargo) {
        this.tarifa_recargo = tarifa_recargo;
    }

    public String getTarifa_bono() {
        return tarifa_bono;
    }

    /**
     * Sets the same field that loadJson fills from valor_bono.
     */
    public void setTarifa_bono(String tarifa_bono) {
        this.tarifa_bono = tarifa_bono;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public Object getPoligono() {
        return poligono;
    }

    /**
     * This is the only way poligono gets a value, and the reference is stored as passed.
     */
    public void setPoligono(Object poligono) {
        this.poligono = poligono;
    }

    public String getDuracion() {
        return duracion;
    }

    /**
     * This is the only source of duracion, since loadJson skips it.
     */
    public void setDuracion(String duracion) {
        this.duracion = duracion;
    }

    public String getLatitud_destino() {
        return latitud_destino;
    }

    public void setLatitud_destino(String latitud_destino) {
        this.latitud_destino = latitud_destino;
    }

    public String getLongitud_destino() {
        return longitud_destino;
    }

    public void setLongitud_destino(String longitud_destino) {
        this.longitud_destino = longitud_destino;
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

    public String getTarifa_estado() {
        return tarifa_estado;
    }

    public void setTarifa_estado(String tarifa_estado) {
        this.tarifa_estado = tarifa_estado;
    }

    public String getTarifa_valor() {
        return tarifa_valor;
    }

    public void setTarifa_valor(String tarifa_valor) {
        this.tarifa_valor = tarifa_valor;
    }

    /**
     * Each has check guards its getString, so absent keys leave the field as it was. A present key
     * whose value getString rejects throws JSONException and ends the whole load. Fields after
     * that key are not updated, while those before it stay changed.
     */
    public void loadJson(JSONObject json) {
        try {
            if (json.has("id")) {
                id = json.getString("id");
            }
            if (json.has("idcliente")) {
                idcliente = json.getString("idcliente");
            }
            if (json.has("idconductor")) {
                idconductor = json.getString("idconductor");
            }
            if (json.has("idvehiculo")) {
                idvehiculo = json.getString("idvehiculo");
            }
            if (json.has("fechainicio")) {
                fechainicio = json.getString("fechainicio");
            }
            if (json.has("fechatermina")) {
                fechatermina = json.getString("fechatermina");
            }
            if (json.has("estado")) {
                estado = json.getString("estado");
            }
            if (json.has("direccionde")) {
                direccionde = json.getString("direccionde");
            }
            if (json.has("direccionhasta")) {
                direccionhasta = json.getString("direccionhasta");
            }
            if (json.has("distancia")) {
                distancia = json.getString("distancia");
            }
            if (json.has("calificacion")) {
                calificacion = json.getString("calificacion");
            }
            if (json.has("calificacion_conductor")) {
                calificacion_conductor = json.getString("calificacion_conductor");
            }
            if (json.has("nombres")) {
                nombres = json.getString("nombres");
            }
            if (json.has("apellidos")) {
                apellidos = json.getString("apellidos");
            }
            if (json.has("latitud")) {
                latitud = json.getString("latitud");
            }
            if (json.has("longitud")) {
                longitud = json.getString("longitud");
            }
            if (json.has("latitud_destino")) {
                latitud_destino = json.getString("latitud_destino");
            }
            if (json.has("longitud_destino")) {
                longitud_destino = json.getString("longitud_destino");
            }
            if (json.has("latitudes")) {
                latitudes = json.getString("latitudes");
            }
            if (json.has("longitudes")) {
                longitudes = json.getString("longitudes");
            }
            if (json.has("referencia")) {
                referencia = json.getString("referencia");
            }
            if (json.has("tarifa_valor")) {
                tarifa_valor = json.getString("tarifa_valor");
            }
            if (json.has("tarifa_estado")) {
                tarifa_estado = json.getString("tarifa_estado");
            }
            if (json.has("tarifa_base")) {
                tarifa_base = json.getString("tarifa_base");
            }
            if (json.has("tarifa_recargo")) {
                tarifa_recargo = json.getString("tarifa_recargo");
            }
            // The key name differs from the field: valor_bono feeds tarifa_bono.
            if (json.has("valor_bono")) {
                tarifa_bono = json.getString("valor_bono");
            }
            if (json.has("id_bono")) {
                id_bono = json.getString("id_bono");
            }
            // Present keys overwrite the empty-string defaults, and absent ones keep them.
            if (json.has("imagen_perfil")) {
                imagen_perfil = json.getString("imagen_perfil");
            }
            if (json.has("imagen_path")) {
                imagen_path = json.getString("imagen_path");
            }
        } catch (JSONException jEx) {
            System.out.println("Viaje:loadJson:" + jEx);
        }
    }

    public String getLatitud() {
        return latitud;
    }

    /**
     * Stores the text as given, with no check that it is a number.
     */
    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public String getCalificacion() {
        return calificacion;
    }

    public void setCalificacion(String calificacion) {
        this.calificacion = calificacion;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdcliente() {
        return idcliente;
    }

    public void setIdcliente(String idcliente) {
        this.idcliente = idcliente;
    }

    public String getIdconductor() {
        return idconductor;
    }

    public void setIdconductor(String idconductor) {
        this.idconductor = idconductor;
    }

    public String getIdvehiculo() {
        return idvehiculo;
    }

    public void setIdvehiculo(String idvehiculo) {
        this.idvehiculo = idvehiculo;
    }

    public String getFechainicio() {
        return fechainicio;
    }

    public void setFechainicio(String fechainicio) {
        this.fechainicio = fechainicio;
    }

    public String getFechatermina() {
        return fechatermina;
    }

    public void setFechatermina(String fechatermina) {
        this.fechatermina = fechatermina;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getDireccionde() {
        return direccionde;
    }

    public void setDireccionde(String direccionde) {
        this.direccionde = direccionde;
    }

    public String getDireccionhasta() {
        return direccionhasta;
    }

    public void setDireccionhasta(String direccionhasta) {
        this.direccionhasta = direccionhasta;
    }

    public String getDistancia() {
        return distancia;
    }

    public void setDistancia(String distancia) {
        this.distancia = distancia;
    }

    public String getCalificacion_conductor() {
        return calificacion_conductor;
    }

    public void setCalificacion_conductor(String calificacion_conductor) {
        this.calificacion_conductor = calificacion_conductor;
    }

    public String getLatitudes() {
        return latitudes;
    }

    /**
     * Replaces the whole string; nothing merges it with the value from JSON.
     */
    public void setLatitudes(String latitudes) {
        this.latitudes = latitudes;
    }

    public String getLongitudes() {
        return longitudes;
    }

    public void setLongitudes(String longitudes) {
        this.longitudes = longitudes;
    }

    @Override
    public String toString() {
        // String concatenation turns null fields into the text null. poligono appears without
        // quotes, unlike the string fields.
        return "Viaje{" +
                "id='" + id + '\'' +
                ", idcliente='" + idcliente + '\'' +
                ", nombres='" + nombres + '\'' +
                ", apellidos='" + apellidos + '\'' +
                ", idconductor='" + idconductor + '\'' +
                ", idvehiculo='" + idvehiculo + '\'' +
                ", fechainicio='" + fechainicio + '\'' +
                ", fechatermina='" + fechatermina + '\'' +
                ", estado='" + estado + '\'' +
                ", direccionde='" + direccionde + '\'' +
                ", direccionhasta='" + direccionhasta + '\'' +
                ", latitud='" + latitud + '\'' +
                ", longitud='" + longitud + '\'' +
                ", latitud_destino='" + latitud_destino + '\'' +
                ", longitud_destino='" + longitud_destino + '\'' +
                ", distancia='" + distancia + '\'' +
                ", duracion='" + duracion + '\'' +
                ", calificacion='" + calificacion + '\'' +
                ", calificacion_conductor='" + calificacion_conductor + '\'' +
                ", poligono=" + poligono +
                ", latitudes='" + latitudes + '\'' +
                ", longitudes='" + longitudes + '\'' +
                ", referencia='" + referencia + '\'' +
                ", tarifa_estado='" + tarifa_estado + '\'' +
                ", tarifa_valor='" + tarifa_valor + '\'' +
                ", tarifa_base='" + tarifa_base + '\'' +
                ", tarifa_recargo='" + tarifa_recargo + '\'' +
                ", tarifa_bono='" + tarifa_bono + '\'' +
                ", id_bono='" + id_bono + '\'' +
                ", imagen_perfil='" + imagen_perfil + '\'' +
                ", imagen_path='" + imagen_path + '\'' +
                '}';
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

    /**
     * Passing null replaces the empty-string default, and toString then shows null.
     */
    public void setImagen_path(String imagen_path) {
        this.imagen_path = imagen_path;
    }
}
