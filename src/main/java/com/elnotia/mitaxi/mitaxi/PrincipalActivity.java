/*
 * Serves as the entry screen that signs a customer in through one of three routes: a saved email
 * and password, a Google account or a Facebook account. It also sends forgot-password requests.
 * Each route ends in an AsyncTask whose doInBackground posts form fields to an endpoint under
 * Config.URL_REST. It uses a SyncHttpClient, so the response handler runs on that same background
 * thread and leaves its outcome in the task's fields for onPostExecute to read. The social tasks
 * read the activity's identity fields, which must be filled before the task starts. A successful
 * login loads the Cliente from Cliente.getInstancia(), stores it through Aplicacion, records the
 * session (preferences for passwords, the local Model for social logins) and replaces this screen
 * with ModuloActivity.
 */
package com.elnotia.mitaxi.mitaxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;
import com.elnotia.mitaxi.mitaxi.beans.Cliente;
import com.elnotia.mitaxi.mitaxi.database.Model;
import com.elnotia.mitaxi.mitaxi.utils.Config;
import com.elnotia.mitaxi.mitaxi.views.ModuloActivity;
import com.elnotia.mitaxi.mitaxi.views.TaxiDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself both as the click listener for its buttons and as the Google client's
 * connection-failure listener.
 */
public class PrincipalActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener{
    private Button bLogin, bRegister;
    private SignInButton signinbutton;
    private GoogleApiClient googleApiClient;
    private GoogleSignInOptions googleSignInOptions;
    /**
     * Ties the Google sign-in intent started in onClick to its result in onActivityResult.
     */
    public static final int REQUEST_CODE = 100;
    /**
     * Local database handle, assigned partway through onCreate before any social login task can
     * start; those tasks write the authentication row through it.
     */
    private Model modelo = null;
    /**
     * These identity fields stay empty strings until Google sign-in, the Graph callback or a
     * stored authentication row fills them, and the login tasks read them when they send.
     */
    private String idgoogle = "";
    private String idfacebook = "";
    private String email = "";
    private String firstName = "";
    private String lastName = "";
    private String token_facebook = "";
    private String imagenCuenta = "";
    LoginButton loginButton;
    /**
     * Receives the Facebook login results that onActivityResult forwards to it, and passes them to
     * the callback registered on loginButton.
     */
    CallbackManager callbackManager;

    TextView tvRecordar;
    /**
     * Set by the social login tasks; LoginTask keeps its own field of the same name.
     */
    Cliente AppCliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locking to portrait keeps rotation from recreating the activity while a task's progress
        // dialog is up.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActionBar actionBar = getSupportActionBar();         // Quitamos el titulo
        if(actionBar != null){
            actionBar.hide();
        }
        setContentView(R.layout.activity_principal);
        bLogin = findViewById(R.id.bLogin);
        bLogin.setOnClickListener(this);
        bRegister = findViewById(R.id.bRegister);
        tvRecordar = findViewById(R.id.tvRecordar);
        bRegister.setOnClickListener(this);
        tvRecordar.setOnClickListener(this);

        // Must exist before registerCallback and before any activity result arrives, since
        // onActivityResult forwards every result to it.
        callbackManager = CallbackManager.Factory.create();
        loginButton = findViewById(R.id.login_button);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Only success continues; cancel and error leave the user on this screen with no
                // message.
                setFacebookData(loginResult);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
        googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        // enableAutoManage ties the client's connection to this activity's lifecycle and reports
        // failures to onConnectionFailed. requestEmail makes the returned account carry the email
        // read in onActivityResult.
        googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions).build();
        signinbutton = findViewById(R.id.signinbutton);
        signinbutton.setOnClickListener(this);

        //Comprobar Autenticación
        String email = Aplicacion.GetString(getApplicationContext(),"email_login");
        String password= Aplicacion.GetString(getApplicationContext(),"password_login");

        // Only LoginTask writes these preferences, after a successful password login, and both
        // must be non-empty to retry. The local email shadows the field of the same name.
        if(!(email.equals("")) && !(password.equals(""))) {
            LoginTask task = new LoginTask();
            task.execute(email,password);
            System.out.println("Login Autohoasoifas");
        }else{
            System.out.println("No Login");
        }



        //Instancia la base de datos
        modelo = Model.getInstancia(this);

        //Ir a modulo
        try{
            // Index 0 of the row is the email, 3 the provider flag and 4 the provider id. Any
            // exception here is printed and the screen waits for input.
            String[] autenticacion = modelo.ConsultarAutenticaciones();
            if(autenticacion[0] != null){
                this.idfacebook = autenticacion[4];
                // The stored id goes to both id fields because each social task sends only its own
                // one.
                this.idgoogle = autenticacion[4];
                this.email= autenticacion[0];
                this.firstName = "";
                this.lastName = "";
                // Example: a row flagged "F" replays the Facebook login with the stored id and
                // email and empty names, and any other flag starts nothing. This can run alongside
                // the LoginTask started above.
                if(autenticacion[3].equals("F")){
                    new AsyncLoginFacebook().execute();
                }else{
                    if(autenticacion[3].equals("G")){
                        new AsyncLoginGoogle().execute();
                    }else{
                        System.out.println("LoginTask()");
                    }
                }
            }
        }catch (Exception ex){
            System.out.println("Exception Automatico:"+ex);
        }
    }


    @Override
    public void onClick(View v) {
        // Each branch tests a different view, so at most one runs per click. bLogin opens
        // LoginActivity with an empty CMD extra.
        if(v.equals(bLogin)){
            Intent activity = new Intent(this, LoginActivity.class);
            activity.putExtra("CMD","");
            startActivity(activity);
        }

        if(v.equals(signinbutton)){
            // The chosen account comes back through onActivityResult under REQUEST_CODE.
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), REQUEST_CODE);
        }

        if(v.equals(bRegister)){
            Intent activity = new Intent(this, RegisterActivity.class);
            startActivity(activity);
        }
        if(v.equals(tvRecordar)){
            // The forgot-password dialog builds its email field in code, wrapped in a padded
            // layout, instead of inflating a layout resource.
            final LinearLayout layout = new LinearLayout(getApplicationContext());
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
            linearParams.setMargins(10,0,10,0);
            layout.setLayoutParams(linearParams);
            layout.setPadding(5, 5, 5, 5);
            final EditText etCorreoRecordar = new EditText(getApplicationContext());

            etCorreoRecordar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
            etCorreoRecordar.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            etCorreoRecordar.setTextColor(Color.BLACK);
            etCorreoRecordar.setHint("Email");
            etCorreoRecordar.setHintTextColor(Color.LTGRAY);
            etCorreoRecordar.setPadding(10,10,10,10);
            layout.addView(etCorreoRecordar);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Recordar contraseña");
            dialog.setMessage("Ingrese el email asociado a su cuenta para enviar su contraseña.");

            dialog.setView(layout);
            dialog.setPositiveButton("Recordar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The text is read before the dismiss and posted as typed, so an empty field
                    // still reaches the server and its estado picks the message.
                    String valor = etCorreoRecordar.getText().toString();
                    dialog.dismiss();
                    new AsyncCambiarClave().execute(valor);
                }
            });

            dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.create().show();
        }
    }


    /**
     * Posts one email to clientes/olvido_clave and keeps a result code in respuesta: 1 sent, 0 not
     * registered, -3 unreadable JSON, -5 HTTP failure, -10 exception while posting.
     */
    private class AsyncCambiarClave extends AsyncTask<String, Integer, Void>{
        private int respuesta = 0;

        @Override
        protected Void doInBackground(final String... params) {
            RequestParams rp = new RequestParams();
            rp.put("EMAIL",params[0]);

            AsyncHttpResponseHandler rh = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String json = new String(responseBody);
                    try {
                        JSONObject joRespuesta = new JSONObject(json);
                        // getInt throws when estado is missing or not numeric, which the catch
                        // turns into -3.
                        respuesta = joRespuesta.getInt("estado");
                    } catch (JSONException e) {
                        respuesta = -3;
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    respuesta = -5;
                    System.out.println("error:"+statusCode);
                }
            };

            SyncHttpClient cliente = new SyncHttpClient();
            try{
                // The handler has already run when post returns, so respuesta is settled before
                // doInBackground returns null.
                cliente.post(Config.URL_REST+"clientes/olvido_clave", rp, rh);
            }catch (Exception ex){
                this.respuesta = -10;
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);

            final TaxiDialog td = new TaxiDialog(PrincipalActivity.this);
            td.setBCancelarVisible(false);
            // Every code other than 1 and 0 shares the connection-error text, whatever its cause.
            if (respuesta == 1) td.setMensaje("Su solicitud de olvido de contraseña ha sido enviada, en algunos instantes recibirá la contraseña en su bandeja de correo electrónico.");
            else if (respuesta == 0) td.setMensaje("El email ingresado no se encuentra registrado.");
            else td.setMensaje("Ha ocurrido un error de conexión, intente más tarde.");
            td.setAceptarClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    td.dismiss();
                }
            });
            td.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded so the Facebook button can pick out its own request; Google
        // results are handled only under REQUEST_CODE.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CODE){
            // The names, email and id come straight from the signed-in account. The login proceeds
            // only when a non-empty Google id came back.
            GoogleSignInAccount account = Auth.GoogleSignInApi.getSignInResultFromIntent(data).getSignInAccount();
            this.email = account.getEmail();
            this.lastName = account.getFamilyName();
            this.firstName = account.getGivenName();
            this.idgoogle = account.getId();
            if (this.idgoogle.length()>0){
                new AsyncLoginGoogle().execute();
            }

        }
    }

    /**
     * Asks the Graph API for the logged-in user's profile using the token from the login result.
     * executeAsync returns at once, and the callback later fills the identity fields and starts
     * AsyncLoginFacebook.
     */
    private void setFacebookData(final LoginResult loginResult)
    {
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // The values are read from the response's JSON. getString throws when
                            // a key such as email is absent, and the catch then prints the error
                            // and starts no login.
                            idfacebook =response.getJSONObject().getString("id");
                            email =response.getJSONObject().getString("email");
                            firstName =response.getJSONObject().getString("first_name");
                            lastName =response.getJSONObject().getString("last_name");
                            new AsyncLoginFacebook().execute();


                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // The fields parameter limits the profile response to these keys.
        parameters.putString("fields", "id,email,first_name,last_name,gender");
        request.setParameters(parameters);
        request.executeAsync();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Required for enableAutoManage; connection failures are not acted on here.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Sends the Google identity to clientes/logingoogle; the server's estado, mensaje and cliente
     * decide between signing in and showing the message.
     */
    private class AsyncLoginGoogle extends AsyncTask<String,Void,Integer>{

        ProgressDialog progressDialog;
        private int respuesta = 0;
        String mensaje = "";
        JSONObject joCliente = null;

        @Override
        protected Integer doInBackground(final String... params) {
            RequestParams rp = new RequestParams();
            rp.put("NOMBRES",firstName);
            rp.put("APELLIDOS",lastName);
            rp.put("EMAIL",email);
            rp.put("IDGOOGLE",idgoogle);
            rp.put("IMAGEN",imagenCuenta);


            AsyncHttpResponseHandler rh = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String json = new String(responseBody);
                    try {
                        JSONObject joRespuesta = new JSONObject(json);
                        respuesta = joRespuesta.getInt("estado");
                        mensaje = joRespuesta.getString("mensaje");
                        joCliente = joRespuesta.getJSONObject("cliente");
                    } catch (JSONException e) {
                        System.out.println("Google:"+e.getMessage());
                    }
                }

                // On HTTP failure respuesta stays 0 and mensaje stays empty, so onPostExecute
                // takes the dialog branch.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    System.out.println("error:"+statusCode);
                }
            };

            SyncHttpClient cliente = new SyncHttpClient();
            try{
                cliente.post(Config.URL_REST+"clientes/logingoogle", rp, rh);
            }catch (Exception ex){
                this.respuesta = -10;
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request; onPostExecute dismisses it on every
            // outcome.
            progressDialog = new ProgressDialog(PrincipalActivity.this);
            progressDialog.setMessage("Espere un momento...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            progressDialog.dismiss();
            // Only estado 1 signs in; 0, -10 or any other code shows mensaje.
            if (this.respuesta == 1) {
                AppCliente = Cliente.getInstancia();
                AppCliente.loadJson(this.joCliente);

                Aplicacion.StoreCliente(getApplicationContext(),AppCliente);
                // Stores the row with an empty password slot, flag "G" and the Google id, which
                // lets the next onCreate replay this login.
                modelo.InsertarAutenticacion(AppCliente.getEmail(),"",AppCliente.getClave_api(),"G",idgoogle);

                // Finishing removes this screen from the back stack, so going back from
                // ModuloActivity does not return to it.
                finish();
                //ModuloActivity
                Intent intent = new Intent(getApplicationContext(), ModuloActivity.class);
                startActivity(intent);

            } else {
                final TaxiDialog td = new TaxiDialog(PrincipalActivity.this);
                td.setBCancelarVisible(false);
                td.setMensaje(mensaje);
                td.setAceptarClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        td.dismiss();
                    }
                });
                td.show();
            }
        }
    }

    //Obtener Login Automatico

    public class LoginTask extends AsyncTask<String, Void, Integer> {

        /**
         * Takes email and password, in that order, as its two params.
         */
        ProgressDialog progressDialog;
        /**
         * Stays -1 unless the server answers estado "1"; -10 marks an exception while posting.
         */
        private int estadoRespuesta = -1;
        String clave_api = "";
        /**
         * Shadows the activity's AppCliente and is filled from Cliente.getInstancia() in
         * onPreExecute.
         */
        Cliente AppCliente = null;
        JSONObject joCliente = null;
        String email = "";
        String password= "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AppCliente = Cliente.getInstancia();
            progressDialog = new ProgressDialog(PrincipalActivity.this);
            progressDialog.setMessage("Por favor espere...");
            // Unlike the social login dialogs, this one cannot be dismissed by the user while the
            // request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(final String... params) {
            this.email = params[0];
            this.password = params[1];

            RequestParams rp = new RequestParams();
            rp.put("EMAIL",email);
            rp.put("PASSWORD",password);

            AsyncHttpResponseHandler rh = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String json = new String(responseBody);
                    try {
                        JSONObject joRespuesta = new JSONObject(json);
                        // estado is compared as text; a numeric 1 in the JSON still matches
                        // because getString converts it to "1".
                        if (joRespuesta.getString("estado").equals("1")){
                            estadoRespuesta = 1;
                            clave_api = joRespuesta.getString("clave_api");
                            joCliente = joRespuesta.getJSONObject("cliente");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    System.out.println("error:"+statusCode);
                }
            };

            SyncHttpClient cliente = new SyncHttpClient();
            try{
                cliente.post(Config.URL_REST+"clientes/login", rp, rh);
            }catch (Exception ex){
                this.estadoRespuesta = -10;
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            // Any other outcome only dismisses the dialog, and the user stays on this screen
            // without a message.
            if (estadoRespuesta == 1){
                AppCliente.loadJson(this.joCliente);
                Aplicacion.StoreCliente(getApplicationContext(),AppCliente);
                // Saving both credentials is what lets onCreate log in again on the next start.
                Aplicacion.Put(getApplicationContext(),"email_login",email);
                Aplicacion.Put(getApplicationContext(),"password_login",password);
                finish();
                //ModuloActivity
                Intent intent = new Intent(getApplicationContext(), ModuloActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Works like AsyncLoginGoogle but posts to clientes/loginfacebook, sending the Facebook id and
     * no image field.
     */
    private class AsyncLoginFacebook extends AsyncTask<String,Void,Integer>{

        ProgressDialog progressDialog;
        private int respuesta = 0;
        String mensaje = "";
        JSONObject joCliente = null;

        @Override
        protected Integer doInBackground(final String... params) {
            RequestParams rp = new RequestParams();
            rp.put("NOMBRES",firstName);
            rp.put("APELLIDOS",lastName);
            rp.put("EMAIL",email);
            rp.put("IDFACEBOOK",idfacebook);


            AsyncHttpResponseHandler rh = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String json = new String(responseBody);
                    try {
                        JSONObject joRespuesta = new JSONObject(json);
                        respuesta = joRespuesta.getInt("estado");
                        mensaje = joRespuesta.getString("mensaje");
                        joCliente = joRespuesta.getJSONObject("cliente");
                    } catch (JSONException e) {
                        // A parse error leaves respuesta as read so far, and mensaje empty if it
                        // was not reached.
                        System.out.println("Facebook:"+e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    System.out.println("error:"+statusCode);
                }
            };

            SyncHttpClient cliente = new SyncHttpClient();
            try{
                cliente.post(Config.URL_REST+"clientes/loginfacebook", rp, rh);
            }catch (Exception ex){
                this.respuesta = -10;
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PrincipalActivity.this);
            progressDialog.setMessage("Espere un momento...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            progressDialog.dismiss();
            if (this.respuesta == 1) {
                AppCliente = Cliente.getInstancia();
                AppCliente.loadJson(this.joCliente);

                Aplicacion.StoreCliente(getApplicationContext(),AppCliente);
                // The "F" flag makes the next onCreate route the stored session back to this task.
                modelo.InsertarAutenticacion(AppCliente.getEmail(),"",AppCliente.getClave_api(),"F",idfacebook);
                finish();
                //ModuloActivity
                Intent intent = new Intent(getApplicationContext(), ModuloActivity.class);
                startActivity(intent);

            } else {
                final TaxiDialog td = new TaxiDialog(PrincipalActivity.this);
                td.setBCancelarVisible(false);
                // Holds the server's text, or an empty string when no readable answer arrived.
                td.setMensaje(mensaje);
                td.setAceptarClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        td.dismiss();
                    }
                });
                td.show();
            }
        }
    }
}
