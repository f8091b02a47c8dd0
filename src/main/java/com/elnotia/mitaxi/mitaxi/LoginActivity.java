/*
 * Shows a login form, prefilled with stored credentials when present, and checks that the email
 * field is not empty and the password has at least eight characters. The form then posts both
 * values to the REST login endpoint from LoginTask. LoginTask runs a synchronous HTTP post inside
 * doInBackground, where the response handler records the outcome in estadoRespuesta. onPostExecute
 * then turns that code into a TaxiDialog message. On a successful login the returned client JSON
 * fills the Cliente singleton, and accepting the welcome dialog stores the client and the typed
 * credentials, then opens ModuloActivity.
 */
package com.elnotia.mitaxi.mitaxi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;
import com.elnotia.mitaxi.mitaxi.beans.Cliente;
import com.elnotia.mitaxi.mitaxi.database.Model;
import com.elnotia.mitaxi.mitaxi.utils.Config;
import com.elnotia.mitaxi.mitaxi.views.ModuloActivity;
import com.elnotia.mitaxi.mitaxi.views.TaxiDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    Model modelo;
    private EditText tEmail, tPassword;
    private Button bIngresar;
    ProgressDialog progressDialog;
    String idfacebook="",email="",lastName="",firstName="";
    Cliente AppCliente;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_login);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        
        modelo = Model.getInstancia(getApplicationContext());

        setContentView(R.layout.activity_login);
        tEmail = findViewById(R.id.tEmail);
        tPassword = findViewById(R.id.tPassword);

        // Prefill happens only when both keys exist; they are written together by the welcome
        // dialog's accept handler after a successful login.
        if(Aplicacion.Contains(getApplicationContext(),"email_login")&&Aplicacion.Contains(getApplicationContext(),"password_login")){
            tEmail.setText(Aplicacion.GetString(getApplicationContext(),"email_login"));
            tPassword.setText(Aplicacion.GetString(getApplicationContext(),"password_login"));
        }

        bIngresar = findViewById(R.id.bIngresar);
        bIngresar.setOnClickListener(this);
        bIngresar.requestFocus();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(bIngresar)) {
            //Recogemos datos del formulario.
            String email = tEmail.getText().toString();
            String password = tPassword.getText().toString();

            // If both checks fail, focusView ends on the password field because its check runs
            // second, and both fields show their error.
            boolean cancel=false;
            View focusView = null;

            //Verificamos que no exista un error de validación.
            if (TextUtils.isEmpty(email)) {
                tEmail.setError("Email o Telefono no valido.");
                focusView = tEmail;
                cancel=true;
            }

            // Eight characters is the minimum: "abc12345" passes, while "abc1234" (seven) fails.
            if (TextUtils.isEmpty(password) || !(password.length() >= 8)) {
                tPassword.setError("Password no valido.");
                focusView = tPassword;
                cancel=true;
            }

            if(cancel){
                // focusView is never null here, because each branch that sets cancel also sets
                // focusView.
                focusView.requestFocus();
            }else{
                try {
                    // Pauses the calling thread for two seconds before the task starts; an
                    // interrupt only prints the stack trace and the login still proceeds.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // doInBackground reads strings[0] as email and strings[1] as password, so this
                // argument order must be kept.
                new LoginTask().execute(email,password);
            }
        }
    }

 
    
    /**
     * The Integer result is not used; the outcome travels through estadoRespuesta: 1 ok, 0 unknown
     * email, 3 wrong password, 4 already connected, -3 unreadable JSON, -5 HTTP failure, -10
     * exception from post.
     */
    public class LoginTask extends AsyncTask<String, Void, Integer> {

        /**
         * Stays at -1 if the server returns an estado other than 0, 1, 3 or 4, which onPostExecute
         * reports as a connection error.
         */
        private int estadoRespuesta = -1;
        String clave_api = "";
        Cliente AppCliente=null;
        JSONObject joCliente = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppCliente=Cliente.getInstancia();
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Espere un momento...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Disabled so a second press cannot start another request while this one runs;
            // onPostExecute enables it again.
            bIngresar.setEnabled(false);
            
        }


        @Override
        protected Integer doInBackground(String... strings) {

            String email = strings[0];
            String password = strings[1];

            //Creamos objeto para hacer post al REST.
            RequestParams params=new RequestParams();
            params.put("EMAIL",email);
            params.put("PASSWORD",password);
        

            // SyncHttpClient calls these callbacks on the calling thread before post returns, so
            // the fields they set are ready when doInBackground finishes.
            AsyncHttpResponseHandler res=new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String json=new String(responseBody);
                    JSONObject jo=null;
                    try {
                        jo=new JSONObject(json);
                        // estado is compared as a string; only "1" carries clave_api and the
                        // cliente object, and a missing key throws JSONException, which yields -3.
                        if(jo.getString("estado").equals("1")){
                            estadoRespuesta=1;
                            clave_api=jo.getString("clave_api");
                            joCliente=jo.getJSONObject("cliente");

                        }else if(jo.getString("estado").equals("0")){
                            //NO EXISTE EL CORREO.
                            estadoRespuesta=0;
                        }else if(jo.getString("estado").equals("3")){
                            //PASSWORD ERRADO
                            estadoRespuesta=3;
                        }else if(jo.getString("estado").equals("4")){
                            //YA ESTA CONECTADO.
                            estadoRespuesta=4;
                        }
                    } catch (JSONException e) {
                        // Reached when the body is not valid JSON or lacks one of the keys read
                        // above.
                        estadoRespuesta=-3;
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Covers non-success HTTP statuses and network failures; only the status code
                    // is printed.
                    estadoRespuesta=-5;
                    System.out.println("error:"+statusCode);

                }
            };

            SyncHttpClient client=new SyncHttpClient();
            try {
                client.post(Config.URL_REST +"clientes/login",params,res);
            } catch (Exception e) {
                // Exceptions thrown by post itself, as opposed to failures reported through
                // onFailure, map to -10.
                estadoRespuesta=-10;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer usr) {
            super.onPostExecute(usr);

            // Restores the form regardless of the outcome, before any dialog is built.
            bIngresar.setEnabled(true);
            progressDialog.dismiss();
            final TaxiDialog taxiDialog=new TaxiDialog(LoginActivity.this);
            // Each outcome dialog offers only the accept button.
            taxiDialog.setBCancelarVisible(false);

            System.out.println("estadoRespuesta:"+estadoRespuesta);
            if(estadoRespuesta==0){
                //EL EMAIL NO SE ENCUENTRA REGISTRADO.
                taxiDialog.setMensaje("El email ingresado no se encuentra registrado.");
                taxiDialog.setAceptarClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        
                        taxiDialog.dismiss();
                        

                    }
                });
              
            }else if(estadoRespuesta==3){
                //PASSWORD ERRADO.
                taxiDialog.setMensaje("El password no es correcto.");
                taxiDialog.setAceptarClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        
                        taxiDialog.dismiss();
                    }
                });
                
            }else if(estadoRespuesta==4){
                //YA ESTA CONECTADO.
                taxiDialog.setMensaje("Se ha detectado una conexion activa, espere 5 minutos para volver a conectar.");
                taxiDialog.setAceptarClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        taxiDialog.dismiss();

                    }
                });
            }else if(estadoRespuesta==1) {
                //LOGIN OK.

                    Aplicacion.Put(getApplicationContext(),"LOGIN_STATUS","TRUE");
                    // joCliente was captured in onSuccess; the singleton must be filled here so
                    // the greeting can read the client's names.
                    AppCliente.loadJson(joCliente);
                    taxiDialog.setMensaje("Bienvenido "+AppCliente.getNombres()+" "+AppCliente.getApellidos()+"!");
                    taxiDialog.setAceptarClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stores the client and the current field texts as email_login and
                            // password_login, which onCreate uses to prefill. finish then removes
                            // the login screen from the back stack.
                            Intent intent=new Intent(getApplicationContext(), ModuloActivity.class);
                            startActivity(intent);
                            Aplicacion.StoreCliente(getApplicationContext(),AppCliente);
                            Aplicacion.Put(getApplicationContext(),"email_login",tEmail.getText().toString());
                            Aplicacion.Put(getApplicationContext(),"password_login",tPassword.getText().toString());
                            taxiDialog.dismiss();
                            finish();
                        }
                    });
                    

                    
                
            }else{
                // Shared message for -1, -3, -5 and -10.
                taxiDialog.setMensaje("Ha ocurrido un error de conexión, intente más tarde.");
                taxiDialog.setAceptarClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        taxiDialog.dismiss();

                    }
                });
            }
            taxiDialog.show();
            progressDialog.dismiss();
        }
    }
}
