/*
 * Runs the client's main screen: a bottom navigation bar swaps the map, history and account
 * fragments, and a button either explains that a taxi request is waiting or asks the server to
 * disconnect the client. A polling thread runs in the background. Every 5, 10 or 60 seconds it
 * launches AsyncActualizarConexion, which posts the stored position and trip id and copies the
 * reply into the Conexion, ConexionConductor and Aplicacion singletons. Its onPostExecute then
 * reads the stored trip state to show the "vehicle arrived" alert or the "are you on board"
 * question, whose answer AsyncAbordar sends. Lifecycle callbacks set flags that the polling thread
 * reads to pick its interval.
 */
package com.elnotia.mitaxi.mitaxi.views;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.PermisosActivity;
import com.elnotia.mitaxi.mitaxi.R;
import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;
import com.elnotia.mitaxi.mitaxi.beans.Cliente;
import com.elnotia.mitaxi.mitaxi.beans.Conexion;
import com.elnotia.mitaxi.mitaxi.beans.ConexionConductor;
import com.elnotia.mitaxi.mitaxi.fragments.CuentaFragment;
import com.elnotia.mitaxi.mitaxi.fragments.HistorialFragment;
import com.elnotia.mitaxi.mitaxi.fragments.MapFragment;
import com.elnotia.mitaxi.mitaxi.process.SincronizadorService;
import com.elnotia.mitaxi.mitaxi.utils.Config;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuloActivity extends AppCompatActivity implements Runnable{
    /**
     * MY_PERMISSIONS_CALL_ACTION and MY_PERMISSIONS_REQUEST_LOCATION are the request codes passed
     * by validarPermisos; onRequestPermissionsResult does not tell them apart.
     */
    public static final int MY_PERMISSIONS_CALL_ACTION = 98;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private TextView mTextMessage;
    Button bConexion;
    LocationManager locationManager;

    Toolbar toolbar;
    /*** Variables de APLICACION ***/
    private ConexionConductor AppConexionConductor = ConexionConductor.getInstancia();
    /* Variables de FRAGMENT */
    Fragment fragment = null;
    PlaceAutocompleteFragment fragmentPlace;
    /**
     * The map fragment is created once with the activity and reused each time the map tab is
     * chosen, while the history and account tabs get a new fragment on every selection.
     */
    MapFragment mapFragment = new MapFragment();
    /* Fin - Variables de FRAGMENT */


    /* Variables de progrman */
    Cliente AppCliente = null;
    Aplicacion AppAplicacion = Aplicacion.getInstancia();
    /**
     * Shared singleton whose public flags (PERMITIR_CAMBIAR_PESTANAS, VIAJE_ESPERA,
     * BARRA_BUSQUEDA, NOTIFICAR_VIAJE, NOTIFICAR_INICIO_VIAJE) steer the tabs, the button and the
     * trip dialogs here.
     */
    Conexion AppConexion = Conexion.getInstancia();
    /**
     * The polling thread runs this activity's run(). It is started from the constructor, before
     * onCreate, so the first tick comes one second after the instance is built, and it ends once
     * the activity is destroyed.
     */
    Thread threadActualizaciones = new Thread(this);
    // flag for GPS status
    boolean isGPSEnabled = false;
    // flag for network status
    boolean isNetworkEnabled = false;
    // flag for passive provider status
    boolean isPassivedEnabled = false;
    /**
     * Set in onStop and cleared in onRestart and onPostResume; while it is true the polling loop
     * adds one to contadorOnStop each second, so the counter holds the seconds spent stopped.
     */
    private boolean appOnStop = false;
    private int contadorOnStop = 0;
    /**
     * Written by lifecycle callbacks on the UI thread and read by the polling thread. It only
     * lengthens the poll interval when no trip id is stored.
     */
    boolean app_pausada = false;
    /* Fin - Variables de progrman */

    public ModuloActivity(){
        threadActualizaciones.start();
    }

    @Override
    public void run() {
        // Acciones de Actualizacion, cada 1 segundo
        int cont = 0;
        // The starting value is overwritten on every tick before it is used.
        int conexionesCada = 5;

        // The loop ends only when isDestroyed() turns true; one check happens per one-second tick.
        while (!isDestroyed()){
            try {
                Thread.sleep(1000); // Sleep de 1 segundo
                // VARIABLE DE TIEMPO
                if(Aplicacion.GetString(this,Aplicacion.APP_VAR_ID_VIAJE).equals("")){
                    // Example: with no trip stored and the screen in front, cont 0, 10, 20 … send
                    // a poll; after onPause the interval becomes 60; with a trip stored it is 5.
                    // cont is never reset, so after a switch the next poll falls on the next
                    // multiple of the new interval, e.g. at cont 23 a switch to 5 polls at 25.
                    if(app_pausada){
                        conexionesCada = 60;
                    }else{
                        conexionesCada = 10;
                    }
                }else{
                    conexionesCada = 5;
                }

                // INICIO -- EJECUCIONES DE CONDICIONES EN ESTA POSICION
                if(cont == 0 || cont  % conexionesCada == 0) { /* Consultar Conexiones cada 5, 10 o 60 segundos */
                    // Llamar a las Conexiones de Conductor para Actualizar Posiciones de Conductor si hay conaxion
                    new AsyncActualizarConexion().execute();
                }
                // FIN   -- EJECUCIONES DE CONDICIONES EN ESTA POSICION

                // CONTADORES Y DELAY
                if(appOnStop)
                    contadorOnStop++;
                cont++;
            } catch (InterruptedException e) {
                // An interrupt is only printed and the loop carries on, so interrupting the thread
                // does not stop polling.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_modulo);

        // AppCliente supplies the API key and id read by AsyncActualizarConexion and
        // AsyncDesconexion, so it has to be loaded before those tasks run.
        AppCliente = Aplicacion.getCliente(this);

        toolbar = findViewById(R.id.toolbar); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);


        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);


        // Keeps the display on while this window is visible; it is set before the GPS check and
        // the start of the sync service that follow.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bConexion = findViewById(R.id.bConexion);
        bConexion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While VIAJE_ESPERA is true the button only explains the pending request and
                // never disconnects.
                if(AppConexion.VIAJE_ESPERA){
                    final TaxiDialog taxiDialog = new TaxiDialog(ModuloActivity.this);
                    taxiDialog.setBCancelarVisible(false);
                    taxiDialog.setMensaje("Actualmente estas solicitando un servicio de Taxi.");
                    taxiDialog.setAceptarClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            taxiDialog.dismiss();
                        }
                    });
                    taxiDialog.show();
                }else {
                    // Otherwise a disconnect request is sent, and if the server answers estado 1
                    // the whole process ends.
                    new AsyncDesconexion().execute();
                }
            }
        });

        // Validar Estado de GPS
        validarGPSEstado();

        // Validar Inicio de Servicio GPS
        initGPS();


        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Screen size in pixels is stored on the Aplicacion singleton for other code to read.
        AppAplicacion.width = metrics.widthPixels;
        AppAplicacion.height = metrics.heightPixels;



        // The map is the initial tab; the fragment field always holds the fragment last placed in
        // R.id.content.
        fragment = mapFragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Only the GPS provider is tested, not network or passive. Because onResume calls this too,
     * coming back from the settings screen with GPS still off shows the dialog again.
     */
    public void validarGPSEstado(){
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            final TaxiDialog dialog = new TaxiDialog(ModuloActivity.this);
            dialog.setMensaje("GPS esta desactivado, ¿Desea activarlo?");
            dialog.setTextAceptar("Si, Activar");
            dialog.setTextCancelar("No");
            dialog.setAceptarClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            dialog.setCancelarClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }


    /**
     * The sync service is started only when fine or coarse location is granted. With neither
     * granted, validarPermisosAplicacion may finish this activity and open PermisosActivity
     * instead.
     */
    public void initGPS(){
        if (ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            validarPermisosAplicacion();
        }else{
            final Intent sincronizadorIntent = new Intent(getApplicationContext(), SincronizadorService.class);
            sincronizadorIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startService(sincronizadorIntent);
        }
    }


    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning false keeps the current tab selected and leaves the shown fragment in
            // place.
            if(AppConexion.PERMITIR_CAMBIAR_PESTANAS == false)
                return false;

            boolean navigate = false;

            switch (item.getItemId()) {
                case R.id.navigation_mapa:
                    navigate = true;
                    // The search bar flag is true only on the map tab and false on the other two.
                    AppConexion.BARRA_BUSQUEDA = true;
                    getSupportActionBar().show();
                    fragment = mapFragment;
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
                    break;

                case R.id.navigation_historial:
                    navigate = true;
                    AppConexion.BARRA_BUSQUEDA = false;
                    getSupportActionBar().show();
                    fragment = new HistorialFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
                    break;

                case R.id.navigation_other:
                    navigate = true;
                    AppConexion.BARRA_BUSQUEDA = false;
                    getSupportActionBar().show();
                    fragment = new CuentaFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
                    break;
            }
            // An unknown item id falls through the switch and returns false, so the tab does not
            // change.
            return navigate;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions
            ,@NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Only the first result is checked and requestCode is ignored. For example, a grant from
        // request 99 reruns initGPS and starts the service, while a denial shows the error dialog.
        if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {
            initGPS();
        } else {
            final TaxiDialog taxiDialog = new TaxiDialog(this);
            taxiDialog.setBCancelarVisible(false);
            taxiDialog.setMensaje("Error de permisos: Para poder acceder a la ubicación del dispositivo debes permitir acceso a ubicación.");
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
     * On Android 6 and later, asks for location when neither fine nor coarse is granted and
     * separately for CALL_PHONE, each with its own request code; on older versions it does
     * nothing.
     */
    public void validarPermisos(){
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }

        // LLAMADO
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                        new String[]{Manifest.permission.CALL_PHONE},
                        MY_PERMISSIONS_CALL_ACTION);
            }
        }
    }

    /**
     * Checks location, then phone, then vibrate, then internet, stopping at the first one missing.
     * Below Android 6 denyPermisos stays false and nothing happens.
     */
    public void validarPermisosAplicacion(){
        boolean denyPermisos=false;
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                denyPermisos=true;
            }
        }

        // LLAMADO
        if(denyPermisos == false){
            if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    denyPermisos=true;
                }
            }
        }

        // VIBRATE
        if(denyPermisos == false){
            if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    denyPermisos=true;
                }
            }
        }

        // INTERNET
        if(denyPermisos == false){
            if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    denyPermisos=true;
                }
            }
        }

        if(denyPermisos == true){
            Intent intent = new Intent(this.getApplicationContext(),PermisosActivity.class);
            // The activity is finished before PermisosActivity is started, so the permissions
            // screen takes this screen's place.
            finish();
            startActivity(intent);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The poll interval only becomes 60 seconds while no trip id is stored.
        app_pausada = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        appOnStop = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        app_pausada = false;
        appOnStop = false;
        // onRestart and onPostResume both clear the pause and stop flags and the stop counter, so
        // either path back to the front restores normal polling.
        contadorOnStop = 0;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        app_pausada = false;
        appOnStop = false;
        contadorOnStop = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The GPS check runs on every return to the front, not just at creation.
        validarGPSEstado();
        app_pausada = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onBackPressed() {
        // super is not called, so the back key does nothing on this screen.
        return;
    }



    /**
     * Posts ESTADO "I" with the client's key and id and ends the app when the server confirms.
     */
    private class AsyncDesconexion extends AsyncTask<String,Void,Integer> {
        private int respuesta = 0;

        @Override
        protected Integer doInBackground(String... args) {
            RequestParams params = new RequestParams();
            params.put("CLAVE_API", AppCliente.getClave_api());
            params.put("ID", AppCliente.getId());
            params.put("ESTADO", "I");
            try {
                    SyncHttpClient httpClient = new SyncHttpClient();
                    // SyncHttpClient blocks until the request and its handler are done, so
                    // respuesta is already set when doInBackground returns. onPostExecute reads
                    // that field because the returned Integer is always null.
                    httpClient.post(Config.URL_REST + "clientes/registrardesconexion", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String response = new String(responseBody);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                respuesta = jsonObject.getInt("estado");
                            } catch (JSONException e) {
                                // The value 5 covers both an unparsable reply and a failed
                                // request; -10 below covers an exception thrown while sending.
                                respuesta = 5;
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            respuesta = 5;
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
            // Only estado 1 logs out and ends the process; any other value leaves the screen as it
            // was, with no message.
            if(respuesta == 1){
                try {
                    // LOGIN_STATUS is stored as FALSE before the process is ended.
                    Aplicacion.Put(getApplicationContext(),"LOGIN_STATUS","FALSE");
                    System.exit(-1);
                    finishAffinity();
                }catch (Exception e){
                    e.printStackTrace();
                    finish();
                }finally {
                    // The finally block kills the process whether or not the calls above threw.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }
    }


    /**
     * Reports whether the user boarded. args[0] is the trip id and args[1] is "S" or "N". The
     * response is only printed; when the request fails the question is asked again on the next
     * poll.
     */
    private class AsyncAbordar extends AsyncTask<String,Void,Integer> {
        private int respuesta = 0;

        @Override
        protected Integer doInBackground(String... args) {
            RequestParams params = new RequestParams();
            params.put("IDVIAJE", args[0]);
            params.put("ABORDAR", args[1]);
            try {
                SyncHttpClient httpClient = new SyncHttpClient();
                httpClient.post(Config.URL_REST + "clientes/abordar_viaje", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody);
                        System.out.println("Response: " + response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        respuesta = -5;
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
            // onSuccess never changes respuesta, so only a failed or throwing request clears the
            // flag, whatever the server replied.
            if (respuesta != 0) AppConexion.NOTIFICAR_INICIO_VIAJE = false;
        }
    }



    /**
     * Sends the client's key, id, last stored coordinates and trip id, then refreshes the list of
     * nearby taxi connections, the assigned driver's connection and the stored trip state from the
     * reply.
     */
    private class AsyncActualizarConexion extends AsyncTask<String,Void,Integer> {
        private int respuesta = 0;

        @Override
        protected Integer doInBackground(String... args) {
            System.out.println("AsyncActualizarConexion");
            RequestParams params = new RequestParams();
            params.put("CLAVE_API", AppCliente.getClave_api());
            params.put("ID", AppCliente.getId());
            params.put("LATITUD", Aplicacion.GetDouble(getApplicationContext(),"GPS_LATITUD"));
            params.put("LONGITUD", Aplicacion.GetDouble(getApplicationContext(),"GPS_LONGITUD"));
            // The trip id is sent as stored, even when it is empty.
            params.put("IDVIAJE", Aplicacion.GetString(getApplicationContext(),Aplicacion.APP_VAR_ID_VIAJE) );

            try {
                SyncHttpClient httpClient = new SyncHttpClient();
                httpClient.post(Config.URL_REST + "clientes/actualizarconexion", params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String response = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            respuesta = jsonObject.getInt("respuesta");
                            // When cantidad_conexiones is missing, the previous list and flag are
                            // kept. When it is zero or less, the list becomes null and
                            // CONEXIONES_TAXIS false.
                            if(jsonObject.has("cantidad_conexiones")){
                                if(jsonObject.getInt("cantidad_conexiones") > 0){
                                    AppConexion.CONEXIONES_TAXIS = true;

                                    JSONArray jsonArray = jsonObject.getJSONArray("conexiones");
                                    // Each poll builds a new array sized to the reply instead of
                                    // editing the old one.
                                    AppConexion.conexions = new Conexion[jsonArray.length()];
                                    for (int i =0; i< jsonArray.length(); i++){
                                        AppConexion.conexions[i] = new Conexion();
                                        AppConexion.conexions[i].loadJson(jsonArray.getJSONObject(i));
                                    }
                                }else{
                                    AppConexion.conexions = null;
                                    AppConexion.CONEXIONES_TAXIS = false;
                                }
                            }

                            if(jsonObject.has("conexion_conductor")){
                                AppConexionConductor.loadJson(jsonObject.getJSONObject("conexion_conductor"));
                            }

                            if(jsonObject.has("estado_viaje")) {
                                // The stored trip state is what onPostExecute reads below.
                                Aplicacion.Put(getApplicationContext(),Aplicacion.APP_VAR_ESTADO_VIAJE,jsonObject.getString("estado_viaje"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed request changes nothing, yet onPostExecute still runs and acts on
                    // the trip state stored by an earlier poll.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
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

            // State "A" triggers the arrival check; NOTIFICAR_VIAJE stays true after the first
            // alert, so later polls do not repeat it.
            if(Aplicacion.GetString(getApplicationContext(),Aplicacion.APP_VAR_ESTADO_VIAJE).equals("A")){
                if(AppConexion.NOTIFICAR_VIAJE == false){
                    double lat = Aplicacion.GetDouble(getApplicationContext(),"GPS_LATITUD");
                    double lon = Aplicacion.GetDouble(getApplicationContext(),"GPS_LONGITUD");
                    double latV = AppConexionConductor.getLatitud();
                    double lonV = AppConexionConductor.getLongitud();
                    // The driver counts as arrived inside a box of ±0.0002 degrees around the
                    // client, about 22 m of latitude. Example: client at latitude 19.4326 means
                    // the driver's latitude must lie between 19.4324 and 19.4328, and the same
                    // bound applies to longitude.
                    boolean present = (latV <= lat + 0.0002) && (latV >= lat - 0.0002) &&
                            (lonV >=lon - 0.0002) && (lonV <= lon + 0.0002);

                    if( present ){
                        final TaxiDialog taxiDialog = new TaxiDialog(ModuloActivity.this);
                        taxiDialog.setBCancelarVisible(false);
                        taxiDialog.setMensaje("Su vehículo asignado ha llegado.");
                        taxiDialog.setAceptarClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                taxiDialog.dismiss();
                            }
                        });
                        taxiDialog.show();
                        AppConexion.NOTIFICAR_VIAJE = true;
                    }
                }
            }

            // State "I" means the driver started the trip; the client is asked once whether they
            // are on board.
            if(Aplicacion.GetString(getApplicationContext(),Aplicacion.APP_VAR_ESTADO_VIAJE).equals("I")){
                if(AppConexion.NOTIFICAR_INICIO_VIAJE == false){
                   // The trip id is read when the dialog opens, so the answer goes with that trip
                   // even if the stored id changes before the user taps.
                   final String ID_VIAJE = Aplicacion.GetString(getApplicationContext(),Aplicacion.APP_VAR_ID_VIAJE);
                    final TaxiDialog taxiDialog = new TaxiDialog(ModuloActivity.this);
                    taxiDialog.setMensaje("Estimado usuario, el viaje ha sido iniciado por parte " +
                            "del conductor.\n\n¿Se encuentra usted dentro del vehículo?");
                    taxiDialog.setTextAceptar("Si, Confirmo");
                    taxiDialog.setTextCancelar("No");
                    taxiDialog.setAceptarClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AsyncAbordar().execute(ID_VIAJE,"S");
                            taxiDialog.dismiss();
                        }
                    });
                    taxiDialog.setCancelarClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AsyncAbordar().execute(ID_VIAJE,"N");
                            taxiDialog.dismiss();
                        }
                    });
                    taxiDialog.show();
                    // The flag is set when the dialog opens, before any answer, so the question is
                    // asked once even if it is never answered; a failed answer clears it again.
                    AppConexion.NOTIFICAR_INICIO_VIAJE = true;
                }
            }

        }
    }

}
