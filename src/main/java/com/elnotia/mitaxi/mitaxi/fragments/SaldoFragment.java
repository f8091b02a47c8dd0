/*
 * Shows the client's balance, promotional balance and list of bonuses. The two balances are first
 * drawn from values cached through Aplicacion under "Saldo" and "SaldoPromocional". SaldoAsync
 * then fetches fresh data with a blocking HTTP call inside doInBackground and parses the balances
 * and a bonus array. Its onPostExecute rebuilds the bonus rows, recaches both balances and redraws
 * them. Each bonus row opens a dialog with its description when tapped.
 */
package com.elnotia.mitaxi.mitaxi.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.R;
import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;
import com.elnotia.mitaxi.mitaxi.beans.Bono;
import com.elnotia.mitaxi.mitaxi.beans.Cliente;
import com.elnotia.mitaxi.mitaxi.utils.Config;
import com.elnotia.mitaxi.mitaxi.views.TaxiDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SaldoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SaldoFragment extends Fragment {

    /**
     * Taken from Cliente.getInstancia() when the fragment is constructed, so that instance must
     * already hold the API key and id used by SaldoAsync.
     */
    Cliente AppCliente = null;
    LinearLayout linear_bonos;
    TextView tvSaldo, tvSaldoPromocional;


    public SaldoFragment() {
        // Required empty public constructor
        AppCliente = Cliente.getInstancia();
    }

    public static SaldoFragment newInstance() {
        SaldoFragment fragment = new SaldoFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_saldo, container, false);

        linear_bonos       = rootview.findViewById(R.id.linear_bonos);
        tvSaldo            = rootview.findViewById(R.id.tvSaldo);
        tvSaldoPromocional = rootview.findViewById(R.id.tvSaldoPromocional);

        // The pattern groups thousands and shows up to two decimals without trailing zeros: 15000
        // becomes "15,000", with separators following the default locale.
        DecimalFormat formatter = new DecimalFormat("###,###.##");
        tvSaldo.setText("$" + formatter.format(Aplicacion.GetInt(getContext(), "Saldo")));
        tvSaldoPromocional.setText("$" + formatter.format(Aplicacion.GetInt(getContext(), "SaldoPromocional")));

        // The cached values stay on screen until this request finishes.
        new SaldoAsync().execute();

        return rootview;
    }

    /**
     * respuesta ends at 1 on success, 0 when estado is not 1, -1 on HTTP failure and -10 when the
     * request throws. A JSONException raised after estado was read leaves it at 1, so values
     * parsed so far are still shown.
     */
    private class SaldoAsync extends AsyncTask<String, Void, Integer> {
        int respuesta = 0;
        int Saldo     = 0;
        int SaldoPromocional = 0;
        Bono bonos[] = null;


        protected Integer doInBackground(String... params) {

            RequestParams parametros = new RequestParams();
            parametros.put("CLAVE_API",     AppCliente.getClave_api());
            parametros.put("IDCLIENTE", AppCliente.getId());

            try {
                AsyncHttpClient httpclient = new SyncHttpClient();
                httpclient.post(Config.URL_REST + "saldos/saldo_cliente", parametros, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                        try {
                            String result  = new String(responseBody);
                            JSONObject JObject = new JSONObject(result);
                            respuesta      = JObject.getInt("estado");

                            if (respuesta == 1){

                                // A missing key leaves the value at 0, and that 0 is then cached
                                // and displayed.
                                if (JObject.has("saldo")) Saldo           = JObject.getInt("saldo");
                                if (JObject.has("saldopromocional")) SaldoPromocional = JObject.getInt("saldopromocional");
                                if (JObject.has("bonos")){
                                    JSONArray datos   = JObject.getJSONArray("bonos");
                                    // An empty "bonos" array gives a zero-length array, which
                                    // onPostExecute treats like no bonuses and leaves the existing
                                    // rows untouched.
                                    bonos = new Bono[datos.length()];
                                    for (int i = 0; i < datos.length(); i++) {
                                        bonos[i] = new Bono();
                                        bonos[i].loadJson( datos.getJSONObject(i) );
                                    }
                                }

                            }
                            else { // no se obtuvo el saldo
                                respuesta = 0;
                            }
                        } catch (JSONException e) {
                            System.out.println("Plan:CambiarEstadoTask:onSuccess:"+e);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                        respuesta = -1;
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

            // Nothing changes when the request failed or the fragment is detached; the cached
            // figures remain.
            if (respuesta == 1 && getContext() != null) {

                if (bonos != null && bonos.length>0){
                    // Old rows are cleared only when a non-empty list arrived, so repeated
                    // refreshes do not duplicate rows.
                    linear_bonos.removeAllViews();
                    final DecimalFormat formatter = new DecimalFormat("###,###.##");

                    final LinearLayout[] l_bono = new LinearLayout[bonos.length];


                    for (int j=0 ; j < bonos.length ; j++){
                        System.out.println(bonos.toString());

                        l_bono[j] = new LinearLayout(getContext());
                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        l_bono[j].setLayoutParams(lparams);
                        l_bono[j].setPadding(5, 10, 5, 20);

                        final TextView tvNombre = new TextView(getContext());
                        tvNombre.setPadding(5, 5, 5, 5);
                        // Name and value both get weight 1 in the horizontal row, so they share
                        // its width, with the value right-aligned.
                        tvNombre.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                        tvNombre.setText(bonos[j].getNombre());
                        tvNombre.setTextSize(12);

                        TextView tvValor = new TextView(getContext());
                        tvValor.setPadding(5, 5, 5, 5);
                        tvValor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                        // Type "$" treats the value as an integer amount, e.g. "5000" shows as
                        // "$5,000", and a non-integer value would throw NumberFormatException
                        // here. Any other type is shown as a percentage, e.g. "10" becomes "10%".
                        if (bonos[j].getTipo().equals("$"))
                            tvValor.setText("$" + formatter.format(Integer.parseInt(bonos[j].getValor())));
                        else tvValor.setText(bonos[j].getValor() + "%");
                        tvValor.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        tvValor.setTextSize(12);
                        l_bono[j].addView(tvNombre);
                        l_bono[j].addView(tvValor);

                        // A final copy of the loop index lets the click listener find its own
                        // bonus.
                        final int inuevo = j;
                        l_bono[j].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final TaxiDialog taxiDialog = new TaxiDialog(getContext());
                                taxiDialog.setBCancelarVisible(false);
                                // The dialog shows the bonus name, a blank line and then its
                                // description.
                                taxiDialog.setMensaje(tvNombre.getText().toString()+"\n\n"+bonos[inuevo].getDescripcion());
                                taxiDialog.setAceptarClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        taxiDialog.dismiss();
                                    }
                                });
                                taxiDialog.show();

                            }
                        });

                        linear_bonos.addView(l_bono[j]);
                    }
                }

                // Caching the fresh balances lets the next onCreateView show them before the
                // network answers.
                Aplicacion.Put(getContext(), "Saldo", Saldo);
                Aplicacion.Put(getContext(), "SaldoPromocional", SaldoPromocional);

                DecimalFormat formatter = new DecimalFormat("###,###.##");
                tvSaldo.setText("$" + formatter.format(Saldo));
                tvSaldoPromocional.setText("$" + formatter.format(SaldoPromocional));

            }
        }

    }

}
