/*
 * Runs the account screen. onCreateView loads the stored client, shows the name and photo, and
 * starts a background refresh that saves the updated client when the server reports success. Taps
 * on the account, balance and about rows replace the main content with another fragment. The exit
 * row asks for confirmation, then reports the disconnection to the server, clearing the saved
 * login password and ending the process on success. Both network tasks make a blocking HTTP call
 * on the AsyncTask worker thread and pass the outcome to onPostExecute through a field set inside
 * the response callback.
 */
package com.elnotia.mitaxi.mitaxi.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.R;
import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;
import com.elnotia.mitaxi.mitaxi.beans.Cliente;
import com.elnotia.mitaxi.mitaxi.utils.Config;
import com.elnotia.mitaxi.mitaxi.utils.DownloadImageTask;
import com.elnotia.mitaxi.mitaxi.views.TaxiDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class CuentaFragment extends Fragment implements View.OnClickListener {
    TextView tNombreCliente;

    /**
     * Loaded in onCreateView and read by both background tasks for the API key and the client id.
     */
    Cliente AppCliente = null;
    LinearLayout linear_micuenta, linear_salir, linear_cuenta,linear_misaldo ,linear_acerca;

    ImageView imageView ;

    public CuentaFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vista = inflater.inflate(R.layout.fragment_cuenta, container, false);

        AppCliente = Aplicacion.getCliente(getContext());
        tNombreCliente = vista.findViewById(R.id.tNombreCliente);
        linear_cuenta = vista.findViewById(R.id.linear_cuenta);
        linear_micuenta = vista.findViewById(R.id.linear_micuenta);
        linear_salir = vista.findViewById(R.id.linear_salir);
        linear_misaldo = vista.findViewById(R.id.linear_misaldo);
        imageView = vista.findViewById(R.id.imageView) ;
        linear_acerca = vista.findViewById(R.id.linear_acerca) ;

        linear_micuenta.setOnClickListener(this);
        linear_salir.setOnClickListener(this);
        linear_misaldo.setOnClickListener(this);
        linear_acerca.setOnClickListener(this);

        // Shows the given names and surnames separated by a single space.
        tNombreCliente.setText(AppCliente.getNombres() + " " + AppCliente.getApellidos());

        // The name label has already been filled from stored data; a successful refresh only saves
        // the client and does not redraw this label.
        new AsyncPerfil().execute();

        // Image names of ten characters or fewer count as absent. Otherwise the download URL is
        // the image path followed directly by the file name.
        if(AppCliente.getImagen_perfil() != null && AppCliente.getImagen_perfil().length() > 10){
            new DownloadImageTask(imageView).execute(AppCliente.getImagen_path() + AppCliente.getImagen_perfil());
        }

        return vista;
    }

    @Override
    public void onClick(View v) {
        // A placeholder that one of the three rows below overwrites. Only the four rows registered
        // in onCreateView reach this method, so the else branch always replaces it.
        Fragment objFragment = new Fragment();

        if(v.equals(linear_salir)){
            final TaxiDialog taxiDialog = new TaxiDialog(getContext());
            taxiDialog.setTextCancelar("No");
            taxiDialog.setTextAceptar("Si");
            taxiDialog.setMensaje("\u00bfDesea salir?");
            taxiDialog.setAceptarClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes at once while the disconnection request keeps running in
                    // the background.
                    new AsyncDesconexion().execute();
                    taxiDialog.dismiss();
                }
            });

            taxiDialog.setCancelarClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taxiDialog.dismiss();
                }
            });

            taxiDialog.show();

        }else {

            if(v.equals(linear_micuenta)){
                objFragment = new PerfilFragment();
            }
            if(v.equals(linear_misaldo)){
                objFragment = new SaldoFragment();
            }
            if(v.equals(linear_acerca)){
                objFragment = new AcercaFragment();
            }

            // Reemplazamos el contenido principal por el fragmento
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, objFragment).commit();

        }
    }

    /**
     * Posts the API key to clientes/refresh and loads the returned cliente object into AppCliente
     * when estado is "1".
     */
    private class AsyncPerfil extends AsyncTask<String, Void, Integer> {
        private int respuesta = 0;

        @Override
        protected Integer doInBackground(String... params) {
            RequestParams par = new RequestParams();
            par.put("CLAVE_API", AppCliente.getClave_api());
            try {
                SyncHttpClient http = new SyncHttpClient();
                String url = Config.URL_REST + "clientes/refresh";
                // SyncHttpClient blocks until the handler has run, so respuesta is already set
                // when doInBackground returns.
                http.post(url, par, new AsyncHttpResponseHandler(Looper.myLooper()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String respuesta = new String(responseBody);
                        try {
                            JSONObject object = new JSONObject(respuesta);
                            // Only an estado of "1" changes respuesta, to 1. Any other estado
                            // leaves it at 0 and leaves the client unchanged.
                            if (object.getString("estado").equals("1")) {
                                AsyncPerfil.this.respuesta = object.getInt("estado");
                                AppCliente.loadJson(object.getJSONObject("cliente"));
                            }
                        } catch (Exception e) {
                            // -5 marks a reply that could not be read, so onPostExecute does not
                            // save.
                            AsyncPerfil.this.respuesta = -5;
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            } catch (Exception e) {
                respuesta = -10;
                e.printStackTrace();
            }
            // onPostExecute decides from the respuesta field, not from this return value.
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Saves only after a confirmed refresh, so any failure keeps the previously stored
            // client.
            if (respuesta == 1) {
                Aplicacion.StoreCliente(getContext(), AppCliente);
            }
        }
    }

    /**
     * Sends the client id and API key with ESTADO "I" to clientes/registrardesconexion and acts
     * only when the server returns estado 1.
     */
    private class AsyncDesconexion extends AsyncTask<String, Void, Integer> {
        private int respuesta = 0;

        @Override
        protected Integer doInBackground(String... params) {
            RequestParams par = new RequestParams();
            par.put("CLAVE_API", AppCliente.getClave_api());
            par.put("ID", AppCliente.getId());
            par.put("ESTADO", "I");
            try {
                SyncHttpClient http = new SyncHttpClient();
                String url = Config.URL_REST + "clientes/registrardesconexion";
                http.post(url, par, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String respuesta = new String(responseBody);
                        try {
                            JSONObject object = new JSONObject(respuesta);
                            AsyncDesconexion.this.respuesta = object.getInt("estado");
                        } catch (JSONException e) {
                            // A reply that cannot be read and an HTTP failure both set 5. Any
                            // value other than 1 leaves the app running.
                            AsyncDesconexion.this.respuesta = 5;
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        AsyncDesconexion.this.respuesta = 5;
                    }

                });
            } catch (Exception e) {
                respuesta = -10;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if (respuesta == 1) {

                // Clears the stored password_login first; System.exit(-1) then stops the whole
                // process, not just this screen.
                Aplicacion.Put(getContext(), "password_login", "");
                System.exit(-1);

            }
        }
    }

}
