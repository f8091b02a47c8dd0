/*
 * Keeps login records in a local SQLite database through one shared helper. getInstancia builds
 * the helper on its first call, and onCreate makes the AUTENTICACIONES table when the database
 * file is first opened. The insert, query and delete methods each open the database, run one
 * statement and close it again. Reading returns only the last row the cursor yields, so repeated
 * inserts add rows while callers see just one of them.
 */
package com.elnotia.mitaxi.mitaxi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Model extends SQLiteOpenHelper {

    /**
     * Stays null until the first getInstancia call and is then reused by every later call.
     */
    public static Model instancia = null;
    public static String DBName= "DBTAXIQ";

    String SqlCreate = "CREATE TABLE AUTENTICACIONES(" +
            "CORREO_ELECTRONICO TEXT, " +
            "CONTRASENA TEXT," +
            "CLAVE_API TEXT, " +
            "TIPO TEXT, " +
            "IDFACEBOOK TEXT)";

    private Model (Context contexto, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(contexto, name, factory, version);
    }

    /**
     * Only the first call's context is used; later calls return the stored instance whatever
     * context they pass.
     */
    public static Model getInstancia(Context contexto){
        if(instancia==null){
            instancia = new Model(contexto, DBName, null,1);
        }
        return instancia;
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        try{
            System.out.println("Creando Tabla 1");
            // An exception here is caught and only printed, so onCreate returns normally even if
            // the table was not made.
            sqLiteDatabase.execSQL(SqlCreate);
        }catch (Exception e){
            System.out.println("Excepciones de BD");
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public void InsertarAutenticacion(String correo, String contrasena, String api, String tipo, String idfacebook) {

        String values = "";
        values = "INSERT INTO AUTENTICACIONES(CORREO_ELECTRONICO,CONTRASENA,CLAVE_API,TIPO,IDFACEBOOK)";
        values += "VALUES(?,?,?,?,?)";

        SQLiteDatabase db = getWritableDatabase();

        if (db != null) {
            // The five values bind to the placeholders in order, so the argument order must match
            // the column list above.
            db.execSQL(values, new Object[]{correo, contrasena, api, tipo, idfacebook});
            db.close();
        }
    }

    /**
     * Returns a five-element array in column order: email, password, API key, type, Facebook id.
     * With no rows the array itself is still returned, and every element stays null.
     */
    public String[] ConsultarAutenticaciones() {
        String[] autenticacion = new String[5];
        SQLiteDatabase db = getReadableDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM AUTENTICACIONES", new String[]{});
            // moveToLast takes the final row of the result; for example, after three inserts only
            // the row the cursor yields last is copied out.
            if(cursor.moveToLast()){
                autenticacion[0]=cursor.getString(0);
                autenticacion[1]=cursor.getString(1);
                autenticacion[2]=cursor.getString(2);
                autenticacion[3]=cursor.getString(3);
                autenticacion[4]=cursor.getString(4);
            }
            cursor.close();
        }
        db.close();
        return autenticacion;
    }



    public void EliminarAutenticacion(String correo) {
        try{
            SQLiteDatabase db = getWritableDatabase();
            if(db!=null){
                // A null where clause removes every row of the table.
                db.delete("AUTENTICACIONES", null, null);
                db.close();
                System.out.println("Borrando");
            }else{
                System.out.println("Nullo");
            }

        }catch(Exception e) {
            System.out.println(e);
        }
    }


}
