/*
 * Lists the client's past trips. Each onResume starts a background request for the trip history
 * using the stored API key. On success the list is rebuilt in code, one card per trip showing the
 * origin address, start date and time, a read-only star rating, the distance and the fare. A
 * connection failure shows a one-button dialog, and any other outcome shows a snackbar saying
 * there is no history. The task passes its result to the UI thread through its own fields, which
 * the HTTP callback fills before doInBackground returns.
 */
package com.elnotia.mitaxi.mitaxi.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.Space;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.R;
import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;
import com.elnotia.mitaxi.mitaxi.beans.Cliente;
import com.elnotia.mitaxi.mitaxi.beans.Tiempo;
import com.elnotia.mitaxi.mitaxi.beans.Viaje;
import com.elnotia.mitaxi.mitaxi.utils.Config;
import com.elnotia.mitaxi.mitaxi.views.TaxiDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistorialFragment extends Fragment {

    Cliente AppCliente = null;
    LinearLayout linear_historial;



    public HistorialFragment() {
        // Required empty public constructor
    }

    /**
     * Reloads every time the fragment resumes, so the list is fetched again each time it becomes
     * visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        PoblarPantalla();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vista = inflater.inflate(R.layout.fragment_historial, container, false);
        // Set in onCreateView, which runs before onResume, so AppCliente is assigned by the time
        // PoblarPantalla reads it.
        AppCliente = Aplicacion.getCliente(getContext());

        linear_historial = vista.findViewById(R.id.linear_historial);

        return vista;
    }


    public void PoblarPantalla() {
        // Without an API key no request is made, and the list keeps whatever it showed before.
        if (AppCliente.getClave_api() != null) {
            new ListarHistorial().execute(AppCliente.getClave_api());

        }
    }


    /**
     * Rebuilds the whole list on each call. A zero-length array leaves only the two top spacers
     * and the bottom spacer.
     */
    public void PoblarPantallaView(Viaje[] viajes) {


        // Skipped once the fragment is detached, since views cannot be created without a context.
        if (getContext() != null) {

            // Clearing first keeps a later load, for example after another onResume, from adding
            // duplicate cards below the old ones.
            linear_historial.removeAllViews();
            Space espacioinicial = new Space(getContext());
            // Layout params take pixels, so each top spacer is 10 pixels high, not 10 dp.
            espacioinicial.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
            linear_historial.addView(espacioinicial);
            Space espacioinicial2 = new Space(getContext());
            espacioinicial2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
            linear_historial.addView(espacioinicial2);



            for (int i = 0; i < viajes.length; i++) {

                if (getContext() != null) {

                    // Linear Layout completo, incluye info Viaje
                    LinearLayout linearLayout = new LinearLayout(getContext());
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    linearLayout.setBackgroundResource(R.drawable.img_bg_card);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setPadding(25,25,25,25);


                    TextView txt1 = new TextView(getContext());
                    txt1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    txt1.setText(viajes[i].getDireccionde());
                    txt1.setTextSize(12);
                    txt1.setTypeface(null, Typeface.BOLD);
                    txt1.setPadding(0,10,10,10);

                    // Tiempo parses the trip's start value and supplies the formatted date and
                    // time shown on the second line.
                    Tiempo t = new Tiempo();
                    t.setDatosFechaHora(viajes[i].getFechainicio());

                    TextView txt2 = new TextView(getContext());
                    txt2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    txt2.setText(t.getFechaFormat() + "  " + t.getHoraFormat() );
                    txt2.setTextSize(12);
                    txt2.setPadding(0,5,5,5);

                    RatingBar ratingBar = new RatingBar(getContext(), null, android.R.attr.ratingBarStyleSmall );
                    ratingBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ratingBar.setIsIndicator(true);
                    ratingBar.setNumStars(5);
                    // The rating arrives as text. A value that does not parse throws
                    // NumberFormatException and stops the rebuild partway through.
                    float calf = Float.parseFloat(viajes[i].getCalificacion());
                    ratingBar.setRating(calf);//1 parametro calificacion
                    DrawableCompat.setTint(ratingBar.getProgressDrawable(), Color.RED);
                    ratingBar.setPadding(0,5,5,5);


                    // Distance is in meters. Below 1000 it is shown as is; otherwise it is divided
                    // by 1000. For example, 850 becomes "850.00 mts" and 2500 becomes "2.50 kms",
                    // with the decimal separator following the default locale.
                    double meterDistancia= Double.parseDouble(viajes[i].getDistancia());
                    String letrero="";
                    if(meterDistancia<1000) {
                        letrero=" mts";
                    }else{
                        meterDistancia=meterDistancia/1000;
                        letrero=" kms";
                    }

                    String resultado = String.format("%.2f", meterDistancia);
                    TextView txt3 = new TextView(getContext());
                    // Weight 1 on both txt3 and txt4 splits the row evenly: distance on the left,
                    // and the fare right-aligned on the right.
                    txt3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                    txt3.setText(resultado + letrero);
                    txt3.setTextSize(12);
                    txt3.setPadding(0,5,5,5);


                    TextView txt4 = new TextView(getContext());
                    txt4.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                    txt4.setTextSize(12);
                    txt4.setPadding(0,5,5,5);
                    txt4.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_END);

                    // The pattern groups thousands, so a fare of "15000" is shown as "$15,000",
                    // with the grouping mark following the default locale.
                    DecimalFormat formater=new DecimalFormat("###,###.##");
                    String valorsign = "$0";
                    // A missing fare and the literal text "null" both show "$0". Any other value
                    // must parse as an int, or the rebuild stops.
                    if(viajes[i].getTarifa_valor()!=null && !viajes[i].getTarifa_valor().equals("null")){
                        valorsign = "$" + formater.format(Integer.parseInt(viajes[i].getTarifa_valor()));
                    }
                    txt4.setText(valorsign);


                    // Creamos la linea para ubicar los txt - Distancia - Valor
                    LinearLayout linearRow = new LinearLayout(getContext());
                    linearRow.setOrientation(LinearLayout.HORIZONTAL);
                    linearRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Asignamos la info por la linea creada
                    linearRow.addView(txt3);
                    linearRow.addView(txt4);

                    linearLayout.addView(txt1);
                    linearLayout.addView(txt2);
                    linearLayout.addView(ratingBar);
                    linearLayout.addView(linearRow);


                    Space espacio = new Space(getContext());
                    // Leaves a 15-pixel gap between cards; the 300-pixel spacer after the loop
                    // adds room below the last card.
                    espacio.setMinimumHeight(15);

                    linear_historial.addView(linearLayout);
                    linear_historial.addView(espacio);



                }
            }
            Space espacio = new Space(getContext());
            espacio.setMinimumHeight(300);
            linear_historial.addView(espacio);
        }
    }

    /**
     * Posts the API key to viajes/listarxusuario and turns the returned viajes array into Viaje
     * objects for PoblarPantallaView.
     */
    private class ListarHistorial extends AsyncTask<String, Void, Integer> {
        /**
         * 1 means the history loaded, 0 means no history or an unreadable reply, -1 means an HTTP
         * failure, and -10 means an exception around the request. Only 1 and -1 get their own
         * handling; every other value ends in the snackbar.
         */
        private int respuesta = 0;
        Viaje viajes[];

        @Override
        protected Integer doInBackground(String... params) {

            String clave = params[0];
            RequestParams par = new RequestParams();
            par.put("CLAVE_API", clave);
            try {
                SyncHttpClient http = new SyncHttpClient();
                String url = Config.URL_REST + "viajes/listarxusuario";
                // SyncHttpClient runs this handler before post returns, so respuesta and viajes
                // are set by the end of doInBackground.
                http.post(url, par, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        try {
                            String respuesta = new String(responseBody);
                            JSONObject object = new JSONObject(respuesta);
                            if (object.getString("estado").equals("1")) {
                                ListarHistorial.this.respuesta = 1;
                                JSONArray array = object.getJSONArray("viajes");
                                // The array is sized from the JSON array, so an empty history
                                // gives a zero-length array and an empty list rather than the
                                // snackbar.
                                viajes = new Viaje[array.length()];
                                for (int i = 0; i < array.length(); i++) {
                                    viajes[i] = new Viaje();
                                    viajes[i].loadJson(array.getJSONObject(i));
                                }

                            }else {
                                ListarHistorial.this.respuesta = 0;
                            }
                        } catch (JSONException e) {
                            // A parse error counts as no history, so no null or partly filled
                            // array reaches the screen.
                            ListarHistorial.this.respuesta = 0;
                            System.out.println("Historia:Viajes:onSuccess:"+e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        ListarHistorial.this.respuesta = -1;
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
            // Nothing is shown once the fragment is detached.
            if (getContext() == null) return;
            // viajes is filled only when respuesta is 1, so this branch never passes a null array.
            if (respuesta == 1) {
                PoblarPantallaView(viajes);
            }else if(respuesta == -1){
                final TaxiDialog taxiDialog = new TaxiDialog(getContext());
                taxiDialog.setBCancelarVisible(false);
                taxiDialog.setMensaje("Existen problemas con la conexi\u00f3n.");
                taxiDialog.setAceptarClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        taxiDialog.dismiss();
                    }
                });
                taxiDialog.show();
            }
            else {
                Snackbar.make(linear_historial, "Actualmente no tienes historial", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }


}
