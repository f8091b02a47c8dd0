/*
 * Wraps the app's private SharedPreferences file, named by SharedPreferenceName, behind static get
 * and put helpers. It stores the current Cliente as a set of "cliente_*" string keys and keeps a
 * list of places under numbered keys. PutPlaces writes a place at the index held in
 * "contadorPlaces" and then increments that counter. GetPlaces walks back from the counter to
 * rebuild places, newest first. Most helpers do nothing, or return a default (empty string, false,
 * 0, 0.0 or null), when the Context is null.
 */
package com.elnotia.mitaxi.mitaxi.beans;

import android.content.Context;
import android.content.SharedPreferences;

public class Aplicacion {

    /**
     * Created lazily by the first getInstancia call, without synchronization.
     */
    private static  Aplicacion instancia;

    public static Aplicacion getInstancia(){
        if(instancia==null){
            instancia = new Aplicacion();
        }
        return  instancia;
    }

    /**
     * The file name and keys are public, static and not final. Reassigning SharedPreferenceName
     * would send every later read and write to another file.
     */
    public static String SharedPreferenceName = "QuickTaxiApp";
    public static String APP_VAR_ESTADO_VIAJE = "app_estado_viaje";
    public static String APP_VAR_ID_VIAJE = "app_id_viaje";

    /**
     * Plain public fields on the singleton; nothing in this class sets them.
     */
    public int width;
    public int height;

    /**
     * Returns null when no counter was ever stored. Otherwise it returns a 20-slot array filled
     * from slot 0, newest first, with null slots after the last place found. The counter holds the
     * next free index, so that index usually has no entry and the contains check skips it.
     * Example: counter 4 with places 1 to 3 stored; i=4 is skipped, places 3, 2 and 1 go into
     * slots 0 to 2, and slots 3 to 19 stay null.
     */
    public static Places[] GetPlaces(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
        if (sharedPreferences.contains("contadorPlaces")) {
            int numeroPlaces = sharedPreferences.getInt("contadorPlaces", 0);
            Places[] pls = new Places[20];
            if (numeroPlaces > 0) {
                int j = 0;
                // Scans indices from numeroPlaces down to numeroPlaces-20. The i > 0 check drops
                // non-positive indices, because stored keys start at 1.
                for (int i = numeroPlaces; i >= (numeroPlaces - 20); i--) {
                    if (i > 0) {
                        if (sharedPreferences.contains("places_nombres_" + i)) {
                            Places pl = new Places();
                            pl.setNombre(sharedPreferences.getString("places_nombres_" + i, ""));
                            pl.setLatitud(sharedPreferences.getString("places_latitud_" + i, ""));
                            pl.setLongitud(sharedPreferences.getString("places_longitud_" + i, ""));
                            pl.setVicinity(sharedPreferences.getString("places_vicinity_" + i, ""));
                            pl.setIcon(sharedPreferences.getString("places_icon_" + i, ""));
                            pls[j] = pl;
                            j++;
                        }
                    }
                }
            }
            return pls;
        } else {
            return null;
        }
    }

    /**
     * Stores p at the current counter index and increments the counter, unless a stored place
     * already has the same name. The match uses getNombre only, so p.getNombre() must not be null.
     * Example: with no counter yet, the place is saved as index 1 and the counter becomes 2.
     */
    public static void PutPlaces(Context context, Places p) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int numeroPlaces = 1;
        if (!sharedPreferences.contains("contadorPlaces")) {
            // Puts the starting counter into the editor. The putInt of numeroPlaces+1 below
            // replaces it before anything is saved.
            editor.putInt("contadorPlaces", 1);
        } else
            numeroPlaces = sharedPreferences.getInt("contadorPlaces",1);

        // The duplicate check only sees the places that GetPlaces returns, which are those in its
        // 20-index window.
        Places[] pls = GetPlaces(context);
        boolean exist = false;
        if (pls != null)
            if (pls.length > 1)
                for (int i = 0; i < pls.length; i++)
                    if (pls[i] != null) {
                        if (p.getNombre().equals(pls[i].getNombre()))
                            exist = true;
                    }

        // When a place with the same name exists, nothing is written, not even the counter.
        if(exist){

        }else {
            editor.putString("places_nombres_" + numeroPlaces, p.getNombre());
            editor.putString("places_latitud_" + numeroPlaces, p.getLatitud());
            editor.putString("places_longitud_" + numeroPlaces, p.getLongitud());
            editor.putString("places_icon_" + numeroPlaces, p.getIcon());
            editor.putString("places_vicinity_" + numeroPlaces, p.getVicinity());
            // Moves the counter to the next free index, the one that GetPlaces starts scanning
            // from.
            editor.putInt("contadorPlaces",(numeroPlaces+1));
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Returns false for a null context, the same result as a missing key.
     */
    public static boolean Contains(Context context, String var){
        if(context!=null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
            return sharedPreferences.contains(var);
        }
        return false;
    }

    /**
     * Each Put overload saves with commit, which writes to storage synchronously on the calling
     * thread.
     */
    public static void Put(Context context, String var, String valor){
        if(context!=null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(var,valor);
            editor.commit();
        }
    }

    public static void Put(Context context, String var, int valor){
        if(context!=null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(var,valor);
            editor.commit();
        }
    }

    public static void Put(Context context, String var, boolean valor){
        if(context!=null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(var,valor);
            editor.commit();
        }
    }

    /**
     * Opens an editor only when the key exists.
     */
    public static void Rem(Context context, String var){
        if(context!=null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
            if(sharedPreferences.contains(var)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(var);
                editor.commit();
            }
        }
    }

    /**
     * Returns "" for a null context or a missing key, so callers cannot tell a missing key from a
     * stored empty string.
     */
    public static String GetString(Context context, String var){
        if(context!=null){
            if(Contains(context,var)){
                SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
                return  sharedPreferences.getString(var,"");
            }
        }
        return "";
    }

    /**
     * Returns false both for a missing key and for a null context.
     */
    public static boolean GetBoolean(Context context, String var){
        if(context!=null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
            return  sharedPreferences.getBoolean(var,false);
        }
        return false;
    }

    /**
     * Saves every Cliente field under the "cliente_" keys that getCliente reads back. cliente must
     * be non-null whenever context is non-null.
     */
    public static void StoreCliente(Context context, Cliente cliente){
        if(context!=null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("cliente_id",cliente.getId());
            editor.putString("cliente_nombres",cliente.getNombres());
            editor.putString("cliente_apellidos",cliente.getApellidos());
            editor.putString("cliente_email",cliente.getEmail());
            editor.putString("cliente_password",cliente.getPassword());
            editor.putString("cliente_clave_api",cliente.getClave_api());
            editor.putString("cliente_imagen",cliente.getImagen());
            editor.putString("cliente_estado",cliente.getEstado());
            editor.putString("cliente_telefono",cliente.getTelefono());
            editor.putString("cliente_calificacion",cliente.getCalificacion());
            editor.putString("cliente_cantidad_calificacion",cliente.getCantidad_calificacion());
            editor.putString("cliente_recorrido",cliente.getRecorrido());
            editor.putString("cliente_imagen_perfil",cliente.getImagen_perfil());
            editor.putString("cliente_imagen_path",cliente.getImagen_path());
            editor.commit();
        }
    }

    /**
     * Stores the double as a string, which GetDouble parses back, e.g. 12.5 is stored as "12.5".
     */
    public static void Put(Context context, String var, double valor){
        if(context!=null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(var, String.valueOf(valor));
            editor.commit();
        }
    }

    /**
     * Returns 0.0 when the key is missing. Double.parseDouble throws NumberFormatException if the
     * stored string is not a number.
     */
    public static Double GetDouble(Context context, String var) {
        if(context!=null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
            if(sharedPreferences.contains(var)){
                return Double.parseDouble(sharedPreferences.getString(var,"0.0"));
            }
        }
        return 0.0;
    }

    /**
     * For a non-null context it returns a Cliente even when nothing was stored, with every missing
     * field set to "". An empty id is therefore the sign that no client is saved.
     */
    public static Cliente getCliente(Context context){
        if(context!=null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
            Cliente cliente = new Cliente();
            cliente.setId(sharedPreferences.getString("cliente_id",""));
            cliente.setNombres(sharedPreferences.getString("cliente_nombres",""));
            cliente.setApellidos(sharedPreferences.getString("cliente_apellidos",""));
            cliente.setEmail(sharedPreferences.getString("cliente_email",""));
            cliente.setPassword(sharedPreferences.getString("cliente_password",""));
            cliente.setClave_api(sharedPreferences.getString("cliente_clave_api",""));
            cliente.setImagen(sharedPreferences.getString("cliente_imagen",""));
            cliente.setEstado(sharedPreferences.getString("cliente_estado",""));
            cliente.setTelefono(sharedPreferences.getString("cliente_telefono",""));
            cliente.setCalificacion(sharedPreferences.getString("cliente_calificacion",""));
            cliente.setCantidad_calificacion(sharedPreferences.getString("cliente_cantidad_calificacion",""));
            cliente.setRecorrido(sharedPreferences.getString("cliente_recorrido",""));
            cliente.setImagen_perfil(sharedPreferences.getString("cliente_imagen_perfil",""));
            cliente.setImagen_path(sharedPreferences.getString("cliente_imagen_path",""));
            return cliente;
        }else{
            return null;
        }
    }

    /**
     * Returns 0 both for a missing key and for a null context.
     */
    public static int GetInt(Context context, String var) {
        if(context!=null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
            if(sharedPreferences.contains(var)){
                return sharedPreferences.getInt(var,0);
            }
        }
        return 0;

    }
}
