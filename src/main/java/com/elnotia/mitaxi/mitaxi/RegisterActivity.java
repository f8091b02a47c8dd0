/*
 * Collects a new customer's names, surnames, email, password and phone, checks them in onClick,
 * and sends them to the REST endpoint "clientes/registrar" through RegistrarTask. The task shows a
 * spinner in onPreExecute and runs a blocking SyncHttpClient POST in doInBackground. It records
 * the outcome in its respuesta and statusCodeN fields, and onPostExecute turns that outcome into a
 * message in a TaxiDialog. Only a registration the server accepts (estado "1") closes the
 * activity; the other outcomes leave the form open. A second clickable text opens a Google Play
 * page through an ACTION_VIEW intent.
 */
package com.elnotia.mitaxi.mitaxi;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.utils.Config;
import com.elnotia.mitaxi.mitaxi.views.TaxiDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private View mProgressView;
    private View mLoginFormView;
    /**
     * Holds the spinner that RegistrarTask creates in onPreExecute and dismisses in onPostExecute.
     */
    ProgressDialog progressDialog;
    private TextView tNombres;
    private TextView tApellidos;
    private TextView tEmail;
    private TextView tPassword;
    private TextView tTelefono;
    private Button bRegister;
    private TextView tvConductorTaxiQuick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_register);

        // getSupportActionBar returns null when the theme has no action bar, so the null check
        // avoids a crash in that case.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_register);

        tNombres = findViewById(R.id.tNombres);
        tApellidos = findViewById(R.id.tApellidos);
        tEmail = findViewById(R.id.tEmail);
        tPassword = findViewById(R.id.tPassword);
        tTelefono = findViewById(R.id.tTelefono);
        bRegister = findViewById(R.id.bRegister);
        tvConductorTaxiQuick = findViewById(R.id.tvConductorTaxiQuick);

        // Both clickable views use this activity as their listener, and onClick tells them apart
        // by comparing the clicked view with each field.
        bRegister.setOnClickListener(this);
        tvConductorTaxiQuick.setOnClickListener(this);
    }


    /**
     * Any string that contains "@" passes, e.g. "a@" returns true. This is much looser than the
     * regex used in onClick.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Five or more characters pass: "abcde" (length 5) is accepted and "abcd" is rejected.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    @Override
    public void onClick(View v) {
        // If no installed activity can handle the ACTION_VIEW intent, the
        // ActivityNotFoundException is swallowed and the click does nothing.
        if (v.equals(tvConductorTaxiQuick)){
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.elnotia.mitaxi.mitaxiconductor&hl=es"));
                startActivity(intent);
            }catch (ActivityNotFoundException e){
            }
        }
        if (v.equals(bRegister)) {
            // Clears the errors from a previous attempt, so that only the fields failing this
            // attempt show an error.
            tNombres.setError(null);
            tApellidos.setError(null);
            tEmail.setError(null);
            tPassword.setError(null);
            tTelefono.setError(null);

            String nombres = tNombres.getText().toString();
            String apellidos = tApellidos.getText().toString();
            String email = tEmail.getText().toString();
            String password = tPassword.getText().toString();
            String telefono = tTelefono.getText().toString();


            // Every check runs even after one fails, so all invalid fields get their error.
            // focusView ends on the last failing field in check order, e.g. a bad name together
            // with a bad phone puts focus on the phone.
            boolean cancel = false;
            View focusView = null;

            // Names and surnames need at least three characters, so "Al" (length 2) is rejected.
            if (TextUtils.isEmpty(nombres) || nombres.length() <= 2) {
                tNombres.setError("Nombre no valido");
                focusView = tNombres;
                cancel = true;
            }
            if (TextUtils.isEmpty(apellidos) || apellidos.length() <= 2) {
                tApellidos.setError("Apellido no valido");
                focusView = tApellidos;
                cancel = true;
            }
            if (!email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
                tEmail.setError("Email no valido.");
                focusView = tEmail;
                cancel = true;
            }
            // This rule needs at least eight characters, e.g. "abcdefg" (7 characters) is
            // rejected.
            if (TextUtils.isEmpty(password) || password.length() < 8) {
                tPassword.setError("Password no valido.");
                focusView = tPassword;
                cancel = true;
            }
            // The phone has only an upper bound: an empty phone passes and 16 characters fail.
            if (telefono.length() > 15) {
                tTelefono.setError("Telefono no valido.");
                focusView = tTelefono;
                cancel = true;
            }
            if (cancel) {
                focusView.requestFocus();
            } else {
                // The argument order must match params[0] to params[4] in doInBackground.
                new RegistrarTask().execute(nombres, apellidos, email, password, telefono);
            }
        }
    }

    /**
     * Runs one registration request. doInBackground returns null, so the outcome travels through
     * the respuesta field: 1 means accepted, 2 means any other estado, -5 means the body was not
     * JSON or had no "estado", and -10 means an HTTP failure or a thrown exception. The value
     * stays 0 if no path sets it.
     */
    private class RegistrarTask extends AsyncTask<String, Integer, String> {
        private int respuesta = 0;
        /**
         * Only onFailure sets this field. When -10 comes from a thrown exception, it stays 0 and
         * the dialog shows "HTTP CODE:0".
         */
        private int statusCodeN = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RegisterActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Su cuenta esta siendo creada...");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // Form field names sent to the server, paired with the values passed to execute.
            RequestParams rp = new RequestParams();
            rp.put("NOMBRES", params[0]);
            rp.put("APELLIDOS", params[1]);
            rp.put("EMAIL", params[2]);
            rp.put("PASSWORD", params[3]);
            rp.put("TELEFONO", params[4]);

            // SyncHttpClient runs these callbacks before post returns, on the same background
            // thread. That is why respuesta is already set when doInBackground returns.
            AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // Decodes the body with the platform default charset.
                        String json = new String(responseBody);
                        JSONObject jsonBase = new JSONObject(json);
                        // getString throws JSONException when "estado" is missing, and that sends
                        // the flow to the -5 branch.
                        String estado = jsonBase.getString("estado");
                        // Any estado other than "1" is reported to the user as an email that is
                        // already registered.
                        if (estado.equals("1")) {
                            respuesta = 1;
                        } else {
                            respuesta = 2;
                        }
                    } catch (JSONException e) {
                        respuesta = -5;
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    respuesta = -10;
                    statusCodeN = statusCode;
                }
            };

            // An exception thrown while building or sending the request sets respuesta to -10.
            try {
                SyncHttpClient cliente = new SyncHttpClient();
                cliente.post(Config.URL_REST + "clientes/registrar", rp, asyncHttpResponseHandler);
            } catch (Exception e) {
                e.printStackTrace();
                respuesta = -10;
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String resultado) {
            super.onPostExecute(resultado);
            progressDialog.dismiss();
            final TaxiDialog dialog = new TaxiDialog(RegisterActivity.this);
            // Shows the result with only the Aceptar button.
            dialog.setBCancelarVisible(false);
            if (respuesta == 1) {
                dialog.setMensaje("Su cuenta ha sido registrada con éxito.");
                dialog.setAceptarClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Closes the registration screen only after the user confirms the success
                        // message.
                        finish();
                    }
                });
            } else if (respuesta == 2) {
                dialog.setMensaje("El email ingresado ya se encuentra registrado o asociado a otra cuenta.");
                dialog.setAceptarClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            } else if (respuesta == -5) {
                // JSON parse failures are shown to the user as a connection error.
                dialog.setMensaje("Ha ocurrido un error de conexión, intente más tarde.");
                dialog.setAceptarClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            } else if (respuesta == -10) {
                dialog.setMensaje("Ha ocurrido una excepción [HTTP CODE:" + statusCodeN + "].");
                dialog.setAceptarClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
            // If respuesta matches no branch (e.g. it is still 0), the dialog is still shown, but
            // this code sets no message or Aceptar listener for it.
            dialog.show();
        }
    }
}
