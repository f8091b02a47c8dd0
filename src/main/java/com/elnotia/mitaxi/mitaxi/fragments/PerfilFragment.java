/*
 * Shows the stored client's profile and lets the user edit the name, surname, phone and password
 * fields, pick a new profile photo or rotate the current one. A tap on the photo checks storage
 * permission and opens a gallery chooser. onActivityResult turns the picked URI into a file path,
 * and CargarImagenPerfil encodes the image and uploads it through guardarImagenBD. A save goes
 * through ModificarCliente. Both a finished upload and a finished save start AsyncPerfil, which
 * reloads the client from the server, persists it and refills the views through cargarDatosPerfil.
 * AppCliente and the nombres/apellidos/telefono/password fields are shared between the click
 * handler and these background tasks.
 */
package com.elnotia.mitaxi.mitaxi.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.R;
import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;
import com.elnotia.mitaxi.mitaxi.beans.Cliente;
import com.elnotia.mitaxi.mitaxi.utils.Config;
import com.elnotia.mitaxi.mitaxi.utils.DownloadImageTask;
import com.elnotia.mitaxi.mitaxi.views.TaxiDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PerfilFragment extends Fragment implements View.OnClickListener {
    ImageView imPerfil, imDocumento,imRotate;
    ImageButton bEditar, bGuardar;

    /**
     * Loaded in onCreateView before cargarDatosPerfil reads it; later changed in place by
     * AsyncPerfil (loadJson) and by ModificarCliente's setters.
     */
    private Cliente AppCliente = null;
    /**
     * Captured when bGuardar is pressed so that ModificarCliente.onPostExecute can copy them into
     * AppCliente once the server confirms; password is blanked when unchanged.
     */
    String nombres  = "", apellidos = "", telefono = "", password = "";
    /**
     * onActivityResult accepts both request codes, but only SELECTED_IMG_PERFIL leads to an image
     * being loaded and uploaded.
     */
    private static final int SELECTED_IMG_PERFIL    = 1;
    private static final int SELECTED_IMG_DOCUMENTO = 2;
    TextView tLeyendaDocumento;

    LinearLayout linear_botones, linear_documento;
    EditText tNombres, tApellidos, tTelefono, tPassword, tEmail;

    boolean actualizarImagen = false;
    /**
     * Absolute file path from the MediaStore DATA column; set to null when the cursor has no row
     * or lacks that column.
     */
    private String picturePath  = "";
    private String imagenBase64 = "";
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not compare the request code.
     */
    int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    /**
     * Degrees added per tap on imRotate; each tap rotates the bitmap currently shown, so four taps
     * return it to its starting orientation.
     */
    float indicadorRotacion = 90F;

    public PerfilFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_perfil, container, false);

        // Must run before cargarDatosPerfil below, which dereferences AppCliente.
        AppCliente = Aplicacion.getCliente(getContext());

        imPerfil = rootview.findViewById(R.id.imPerfil);
        imPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The gallery opens only when permission is already granted; otherwise permission
                // is requested and the user has to tap the photo again, because
                // onRequestPermissionsResult does nothing on a grant.
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, "Selecciona imagen de Perfil:"), SELECTED_IMG_PERFIL);
                }
                else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }
        });

        tNombres      = rootview.findViewById(R.id.tNombres);
        tApellidos    = rootview.findViewById(R.id.tApellidos);
        tTelefono     = rootview.findViewById(R.id.tTelefono);
        tPassword     = rootview.findViewById(R.id.tPassword);
        tEmail        = rootview.findViewById(R.id.tEmail);
        imRotate      = rootview.findViewById(R.id.imRotate);
        linear_botones = rootview.findViewById(R.id.linear_botones);

        bEditar    = rootview.findViewById(R.id.bEditar);
        bEditar.setOnClickListener(this);
        bGuardar    = rootview.findViewById(R.id.bGuardar);
        bGuardar.setOnClickListener(this);
        // Only bEditar is visible at start; the click handler swaps the two buttons inside
        // linear_botones to switch between view and edit modes.
        linear_botones.removeView(bGuardar);

        imRotate.setOnClickListener(this);
        // Fills the text fields and starts the photo download from the client data.
        cargarDatosPerfil();


        return rootview;
    }

    @Override
    public void onClick(View v) {

        // Rotation only happens when the client has a server image name longer than 10 characters;
        // otherwise the tap does nothing. The cast below requires that the ImageView currently
        // holds a bitmap drawable.
        if (v.equals(imRotate)){
            Matrix matrix = new Matrix();
            matrix.postRotate(indicadorRotacion);
            Bitmap src;

            // verificamos si hay imagen de perfil en el servidor
            if (AppCliente.getImagen_perfil().length()>10){
                src = ((BitmapDrawable) imPerfil.getDrawable()).getBitmap();
                // createBitmap with the matrix returns a new bitmap; for a 90 degree turn the
                // width and height swap, e.g. 400x300 becomes 300x400.
                Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                imPerfil.setImageBitmap(rotatedBitmap);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // JPEG quality 20 keeps the Base64 payload small at the cost of image quality.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream);
                imagenBase64 = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                // se envia la imagen rotada con el mismo nombre de la imagen actual
                guardarImagenBD(AppCliente.getClave_api(), imagenBase64, AppCliente.getId(), AppCliente.getImagen_perfil());
            }
        }

        if (v.equals(bEditar)){
            // Email is never enabled, so it stays read-only.
            tNombres.setEnabled(true);
            tApellidos.setEnabled(true);
            tTelefono.setEnabled(true);
            tPassword.setEnabled(true);
            linear_botones.removeView(bEditar);
            linear_botones.addView(bGuardar);
        }

        if (v.equals(bGuardar)){
            nombres   = tNombres.getText().toString();
            apellidos = tApellidos.getText().toString();
            telefono  = tTelefono.getText().toString();
            password  = tPassword.getText().toString();
            // An unchanged password is sent as an empty string, which the check below accepts. For
            // example, "abc" is rejected, while "" or any 8 or more characters goes through.
            if (password.equals(AppCliente.getPassword())) password = "";

            if (password.length()<8 && password.length()!=0){
                tPassword.setError("Longitud minima 8 caracteres");

            } else {

                // desactivamos los datos
                tNombres.setEnabled(false);
                tApellidos.setEnabled(false);
                tTelefono.setEnabled(false);
                tPassword.setEnabled(false);

                // Stores the new password (empty if unchanged) under "password_login" before the
                // server has answered.
                Aplicacion.Put(getContext(),"password_login", password);
                // Argument order must match params[0]..params[4] as read in
                // ModificarCliente.doInBackground.
                new  ModificarCliente().execute(AppCliente.getClave_api(),nombres, apellidos, telefono, password);
                // Adds bEditar before removing bGuardar, returning the button row to view mode.
                linear_botones.addView(bEditar);
                linear_botones.removeView(bGuardar);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == SELECTED_IMG_PERFIL || requestCode == SELECTED_IMG_DOCUMENTO) && resultCode == Activity.RESULT_OK){

            Uri selectedImage       = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // The DATA column gives a filesystem path that BitmapFactory.decodeFile can read; if
            // the provider returns no cursor, the selection is dropped.
            Cursor cursor = getContext().getContentResolver().query(selectedImage,filePathColumn, null, null, null);
            if (cursor == null) return;

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath     = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            cursor.close();

            if (requestCode == SELECTED_IMG_PERFIL && picturePath != null){
                CargarImagenPerfil();
            }

        }
    }

    /**
     * Requires picturePath to be non-null, as checked by the caller. The upload name is the text
     * after the last slash, e.g. ".../DCIM/foto.jpg" gives "foto.jpg". If decoding fails, nothing
     * is shown or sent.
     */
    public void CargarImagenPerfil(){
        String fname = picturePath.substring(picturePath.lastIndexOf("/")+1);
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
        if (bitmap == null) return;
        imPerfil.setImageBitmap(bitmap);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream);
        imagenBase64     = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

        actualizarImagen = true;
        guardarImagenBD(AppCliente.getClave_api(), imagenBase64, AppCliente.getId(), fname);
    }

    /**
     * Posts the Base64 JPEG with the API key, the client id (sent as DOCUMENTO) and the file name.
     * The handler is bound to the calling thread's Looper, so callbacks return to the UI thread. A
     * success triggers AsyncPerfil to reload the profile; a failure is ignored, and the new bitmap
     * stays on screen.
     */
    public void guardarImagenBD(String APIKEY, String IMAGEN, String IDCLIENTE, String NOMBRE_IMAGEN){

        RequestParams params = new RequestParams();
        params.put("CLAVE_API",    APIKEY);
        params.put("IMAGEN_DATA",  IMAGEN);
        params.put("DOCUMENTO",    IDCLIENTE);
        params.put("IMAGEN_NAME",  NOMBRE_IMAGEN);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(60);
        client.post(Config.URL_REST+"clientes/imagenperfil", params, new AsyncHttpResponseHandler(Looper.myLooper()) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                new AsyncPerfil().execute();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                // llamado cuando la respuesta HTTP falló
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

            final TaxiDialog taxiDialog = new TaxiDialog(getContext());
            taxiDialog.setBCancelarVisible(false);
            taxiDialog.setMensaje("Para poder cargar la Imagen de perfil debes permitir acceso a los archivos.");
            taxiDialog.setAceptarClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taxiDialog.dismiss();
                }
            });
            taxiDialog.show();

        }
    }

    /**
     * Called on view creation and after each successful refresh. Note that the password field is
     * filled with the stored password text.
     */
    public void cargarDatosPerfil(){
        tNombres.setText(AppCliente.getNombres());
        tApellidos.setText(AppCliente.getApellidos());
        tTelefono.setText(AppCliente.getTelefono());
        tPassword.setText(AppCliente.getPassword());
        tEmail.setText(AppCliente.getEmail());

        // A name longer than 10 characters is taken to mean a server image exists; its URL is the
        // image path concatenated with the name. Otherwise the default profile drawable is used as
        // the background.
        if (AppCliente.getImagen_perfil().length()>10) new DownloadImageTask(imPerfil).execute(AppCliente.getImagen_path() + AppCliente.getImagen_perfil());
        else imPerfil.setBackgroundResource(R.drawable.profile);

    }

    /**
     * Refreshes AppCliente from the server. SyncHttpClient blocks inside doInBackground, so
     * respuesta is already final when onPostExecute runs. The returned Integer is always null, and
     * the outcome travels through respuesta (1 on success).
     */
    private class AsyncPerfil extends AsyncTask<String, Void, Integer> {
        private int respuesta = 0;

        protected Integer doInBackground(String... params) {
            RequestParams parametros = new RequestParams();
            parametros.put("CLAVE_API", AppCliente.getClave_api());

            try {
                AsyncHttpClient httpClient = new SyncHttpClient();
                httpClient.post(Config.URL_REST + "clientes/refresh", parametros, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                        String result = new String(responseBody);

                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            String estado = jsonObj.getString("estado");
                            // loadJson runs on the background thread and writes into the same
                            // AppCliente object the UI reads.
                            if (estado.equals("1")) { ///True si se pudieron recargar los datos del cliente
                                respuesta = 1;
                                AppCliente.loadJson(jsonObj.getJSONObject("cliente"));
                            }

                        } catch (Exception e) {
                            System.out.println("Exception :" + e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });
            } catch (Exception e) {
                respuesta = -10;
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Persists the refreshed client and redraws all fields and the photo.
            if (respuesta == 1){
                Aplicacion.StoreCliente(getContext(), AppCliente);
                cargarDatosPerfil();
            }

        }

    }


    /**
     * Expects params as API key, names, surnames, phone, password. respuesta ends at 1 when the
     * server reports estado "1", 0 for any other estado, -1 on a JSON or HTTP failure, and -10
     * when the request throws.
     */
    private class ModificarCliente extends AsyncTask<String, Void, Integer> {
        private int respuesta = 0;


        @Override
        protected Integer doInBackground(String... params) {


            RequestParams parametros = new RequestParams();
            parametros.put("CLAVE_API",    params[0]);
            parametros.put("NOMBRES",      params[1]);
            parametros.put("APELLIDOS",    params[2]);
            parametros.put("TELEFONO",     params[3]);
            parametros.put("PASSWORD",     params[4]);


            try {
                AsyncHttpClient httpclient = new SyncHttpClient();
                httpclient.post(Config.URL_REST+"clientes/modificar", parametros, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                        String result = new String(responseBody);
                        JSONObject JObject = null;
                        try {

                            JObject = new JSONObject(result);
                            String estado = JObject.getString("estado");

                            if (estado.equals("1")){
                                respuesta = 1; ///si se modificaron los datos
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            respuesta = -1;
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                        respuesta = -1;
                        // llamado cuando la respuesta HTTP falló
                    }
                });
            } catch (Exception e) {
                respuesta = -10;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer resultado) {
            super.onPostExecute(resultado);
            // If the fragment is detached, it returns before the dialog and before the follow-up
            // refresh.
            if (getContext() == null) return;

            final TaxiDialog taxiDialog = new TaxiDialog(getContext());
            taxiDialog.setBCancelarVisible(false);
            taxiDialog.setAceptarClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taxiDialog.dismiss();
                }
            });

            if (respuesta == 1){ //si se modificaron los datos

                taxiDialog.setMensaje("Sus datos han sido actualizados.");
                // Copies only the captured name, surname and phone into the local client; the
                // password is not stored on AppCliente here.
                AppCliente.setNombres(nombres);
                AppCliente.setApellidos(apellidos);
                AppCliente.setTelefono(telefono);

            }
            else {

                taxiDialog.setMensaje("Ha ocurrido un error al modificar sus datos.");

            }
            taxiDialog.show();

            // Runs whatever the outcome, so the fields are reloaded from the server even after a
            // failed update.
            new  AsyncPerfil().execute();

        }

    }




}
