/*
 * Runs the passenger's taxi request on a Google map: each step's panel is built in code inside
 * frame_layout, and AsyncTasks post to REST endpoints under Config.URL_REST. A thread started in
 * the constructor ticks each second and launches AsyncMiTaxi, whose UI-thread callback redraws and
 * polls according to flags in the shared Conexion singleton, chiefly SOLICITANDO_VIAJE,
 * REDIBUJAR_MAPA, CANTIDAD_SEGUNDOS and the step number NUMERO_ACTIVIDAD_VIAJE. Panels set these
 * flags as the user moves on, and polling tasks advance the flow or return it to the request
 * button. onCreateView requests the map, and onMapReady, once location permission is held, creates
 * markerOrigen, which iniVariables and the origin panel need.
 */
package com.elnotia.mitaxi.mitaxi.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.R;
import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;
import com.elnotia.mitaxi.mitaxi.beans.Cliente;
import com.elnotia.mitaxi.mitaxi.beans.Conductor;
import com.elnotia.mitaxi.mitaxi.beans.Conexion;
import com.elnotia.mitaxi.mitaxi.beans.ConexionConductor;
import com.elnotia.mitaxi.mitaxi.beans.Places;
import com.elnotia.mitaxi.mitaxi.beans.Viaje;
import com.elnotia.mitaxi.mitaxi.dialogs.CalificacionDialog;
import com.elnotia.mitaxi.mitaxi.process.SolicitarService;
import com.elnotia.mitaxi.mitaxi.utils.Config;
import com.elnotia.mitaxi.mitaxi.utils.DownloadImageTask;
import com.elnotia.mitaxi.mitaxi.views.PerfilDialog;
import com.elnotia.mitaxi.mitaxi.views.TarifaDialog;
import com.elnotia.mitaxi.mitaxi.views.TaxiDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the map-ready callback for setup, Runnable as the body of the per-second ticker
 * thread, camera-idle to reverse-geocode the point being picked, and marker-drag, whose three
 * handlers do nothing.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, Runnable,
        GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraIdleListener {

    /**
     * Request code handed to requestPermissions in validarPermisosUbicacion; the answer arrives in
     * onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Camera zoom rounded to a whole level by onCameraIdle. valor_restar_posicionamiento looks it
     * up to choose how far south taxi markers are drawn. It starts at 17, the zoom iniVariables
     * animates to, and keeps that value until the first camera stop.
     */
    private int zoom_principal_mapa=17;

    /**
     * Logged-in client, read from storage in onCreateView. Every request takes its API key from
     * here, registration also its id, and onMapReady its name for the origin marker title, so it
     * has to be loaded before the map callback runs.
     */
    private Cliente AppCliente = null;
    /**
     * Process-wide singleton holding the request flags, the current trip (viaje_actual), its
     * driver and the nearby taxis (conexions). Panels and the ticker's callbacks read and write it
     * on the UI thread; run() only reads VIAJE_INICIADO from its own thread.
     */
    private Conexion AppConexion = Conexion.getInstancia();
    /**
     * Singleton giving the screen width that the bottom panels are sized from.
     */
    private Aplicacion AppAplicacion = Aplicacion.getInstancia();
    /**
     * Singleton with the assigned driver's current and previous coordinates; dibujarTaxi draws the
     * marker from them and turns its icon by the move between the two.
     */
    private ConexionConductor AppConexionConductor = ConexionConductor.getInstancia();

    /**
     * Route points decoded from the points string of the registration reply. dibujarLineaTrayecto
     * draws them once the trip is under way; null until a registration returns points.
     */
    private LinkedList<LatLng> latLngLinkedListTrayecto;
    private LinkedList<LatLng> latLngLinkedListTaxi;

    /**
     * Child map fragment declared in fragment_map; getMapAsync on it leads to onMapReady.
     */
    SupportMapFragment mapFragment;
    /**
     * Set by onMapReady and null before it. AsyncMiTaxi returns early while it is null, which
     * keeps the ticker's drawing calls from running before the map exists.
     */
    GoogleMap googleMap;
    boolean posicion_inicial = false;
    boolean zoom_usuario_inicial = false;

    /**
     * Marker at the pickup point, created once in onMapReady and afterwards only moved, by
     * iniVariables, dibujarUsuario and the origin camera listener.
     */
    Marker markerOrigen;
    /**
     * Destination marker. dibujarDestino replaces it, while the cancel paths and iniVariables
     * remove it from the map and leave the removed marker in the field.
     */
    Marker markerDestino;
    /**
     * Assigned driver's marker, rebuilt on every dibujarTaxi call and removed by iniVariables.
     */
    Marker markerTaxi;
    /**
     * One marker per entry of AppConexion.conexions, indexed like that array. dibujarTaxis removes
     * the old set and builds a new array on each call; limpiarMapa and dibujarTaxi remove the
     * markers but keep the array.
     */
    Marker[] markersTaxis;

    /**
     * Result list in the destination panel, rebuilt each time that panel is shown; a successful
     * GooglePlaces search replaces its adapter.
     */
    ListView   lista_resultado;
    /**
     * Places behind the list rows: the saved places when the destination panel opens, then the
     * latest search results. A tapped row's position is used directly as an index into this array.
     */
    Places[]    placeResults = null;
    TextView tvTaxi;
    /**
     * Status line of the en-route panel; it stays null until mostrarVentanaEnCurso runs, and
     * AsyncEstadoViaje tests it for null before touching it or tvTaxi.
     */
    TextView etEstadoViajeCurso;

    /**
     * Text fields re-created by each showing of their panel; DireccionWS writes to, and
     * AsyncRegistrarServicio reads from, whichever instance is current.
     */
    EditText etOrigen;
    EditText etDestino;
    EditText   etReferencia;
    TextView   tDistancia = null;
    TextView tDuracion = null;


    /**
     * Addresses and reference captured when the user moves past each panel; the confirmation and
     * waiting panels display them and registration sends them.
     */
    String direccionOrigen;
    String direccionDestino;
    String puntodeReferencia;
    /**
     * Taxi size code chosen in the confirmation panel, "N" for Normal or "G" for Grande, sent to
     * the server as TIPO.
     */
    String tamanoTaxi;
    /**
     * Bonus code typed in the confirmation panel and sent as BONO; the waiting panel shows its row
     * only when this text is non-empty.
     */
    String bono;

    /**
     * Pickup point in degrees. The origin camera listener sets it to the map centre, and on idle
     * ticks it is reloaded from the stored GPS values when ACTUALIZAR_LATLON is set.
     */
    double latitud = 0;
    double longitud = 0;
    /**
     * Destination in degrees. Zero in either part counts as unset for dibujarDestino; the
     * destination camera listeners and list taps set it, and iniVariables copies the origin into
     * it.
     */
    double latitud_destino = 0;
    double longitud_destino = 0;
    // Route length in metres and time in seconds, as viajes/registrar_nuevo_pendiente gives them.
    int distancia = 0;
    /**
     * Both route values are copied into viaje_actual after registration and formatted by
     * asignarTiempoDuracionTranscurrido; they keep the previous reply's numbers when a later reply
     * lacks the keys.
     */
    int duracion = 0;

    /**
     * Panel containers, each rebuilt when its panel is shown. The fields hold the latest instance
     * so that later removeView calls, including those in limpiarLayout, take that exact view off
     * frame_layout.
     */
    LinearLayout layout_usuario;
    LinearLayout layout_origen;
    LinearLayout layout_destino;
    LinearLayout layout_solicitar;
    LinearLayout layout_encurso;
    LinearLayout layout_encurso_taxi;
    LinearLayout layout_busqueda;
    LinearLayout layout_enespera;
    LinearLayout layout_datosviaje;
    LinearLayout layout_cancelar;
    LinearLayout layout_progress;
    LinearLayout layout_informacion_viaje;
    LinearLayout layout_informacion_origen;
    LinearLayout layout_informacion_destino;
    LinearLayout layout_tiempo_distancia;
    LinearLayout layout_cancelacion;
    LinearLayout layout_calificacion;

    TextView tTiempoTranscurrido;
    TextView tvDistanciaValor;

    /**
     * Container from fragment_map that every panel is added to and removed from.
     */
    FrameLayout frame_layout;

    /**
     * Line built from the trip's stored coordinate lists, drawn when the taxi is on its way to the
     * user.
     */
    Polyline polyline_trayecto_us_con = null;
    /**
     * Line along the route returned at registration, drawn once the trip has started.
     */
    Polyline polyline_trayecto1_us_sitio = null;

    /**
     * The ticker thread is created with the fragment instance and drives all periodic map work
     * through run(). It ends at onDestroy, and a fragment created again starts a new one.
     */
    private volatile Thread threadCliente = new Thread(this);

    /**
     * Ticks since the ticker started. During a request AsyncMiTaxi runs the current step only on
     * ticks that are multiples of AppConexion.CANTIDAD_SEGUNDOS.
     */
    private int contadorThread = 0;
    /**
     * Seconds of trip time, counted by run() while VIAJE_INICIADO is set and reset to 0 when the
     * en-route panel opens.
     */
    private int contador_segundos_viaje = 0;
    /**
     * Seconds spent waiting for a driver: step 3 adds CANTIDAD_SEGUNDOS per run, every tick
     * outside a request resets it, and more than 200 declares the search expired.
     */
    private int contador_segundos_servicio = 0;

    /**
     * Taxi icons named by heading. calcularDirImagen uses T0 for moving north, T90 east, T180
     * south and T270 west, T360 for nearly north when heading north-west, and the others in steps
     * of 9 between those.
     */
    public static final int ICON_TAXI_T0	   = R.drawable.ic_taxi_t0;
    public static final int ICON_TAXI_T9	   = R.drawable.ic_taxi_t9;
    public static final int ICON_TAXI_T18	   = R.drawable.ic_taxi_t18;
    public static final int ICON_TAXI_T27	   = R.drawable.ic_taxi_t27;
    public static final int ICON_TAXI_T36	   = R.drawable.ic_taxi_t36;
    public static final int ICON_TAXI_T45     = R.drawable.ic_taxi_t45;
    public static final int ICON_TAXI_T54     = R.drawable.ic_taxi_t54;
    public static final int ICON_TAXI_T63     = R.drawable.ic_taxi_t63;
    public static final int ICON_TAXI_T72     = R.drawable.ic_taxi_t72;
    public static final int ICON_TAXI_T81     = R.drawable.ic_taxi_t81;
    public static final int ICON_TAXI_T90     = R.drawable.ic_taxi_t90;

    public static final int ICON_TAXI_T108     = R.drawable.ic_taxi_t108;
    public static final int ICON_TAXI_T117     = R.drawable.ic_taxi_t117;
    public static final int ICON_TAXI_T126     = R.drawable.ic_taxi_t126;
    public static final int ICON_TAXI_T135     = R.drawable.ic_taxi_t135;
    public static final int ICON_TAXI_T144     = R.drawable.ic_taxi_t144;
    public static final int ICON_TAXI_T153     = R.drawable.ic_taxi_t153;
    public static final int ICON_TAXI_T162     = R.drawable.ic_taxi_t162;
    public static final int ICON_TAXI_T171     = R.drawable.ic_taxi_t171;
    public static final int ICON_TAXI_T180     = R.drawable.ic_taxi_t180;

    public static final int ICON_TAXI_T99	   = R.drawable.ic_taxi_t99;
    public static final int ICON_TAXI_T189     = R.drawable.ic_taxi_t189;
    public static final int ICON_TAXI_T198     = R.drawable.ic_taxi_t198;
    public static final int ICON_TAXI_T207     = R.drawable.ic_taxi_t207;
    public static final int ICON_TAXI_T216     = R.drawable.ic_taxi_t216;
    public static final int ICON_TAXI_T225     = R.drawable.ic_taxi_t225;
    public static final int ICON_TAXI_T234     = R.drawable.ic_taxi_t234;
    public static final int ICON_TAXI_T243     = R.drawable.ic_taxi_t243;
    public static final int ICON_TAXI_T252     = R.drawable.ic_taxi_t252;
    public static final int ICON_TAXI_T261     = R.drawable.ic_taxi_t261;
    public static final int ICON_TAXI_T270     = R.drawable.ic_taxi_t270;

    public static final int ICON_TAXI_T279     = R.drawable.ic_taxi_t279;
    public static final int ICON_TAXI_T288     = R.drawable.ic_taxi_t288;
    public static final int ICON_TAXI_T297     = R.drawable.ic_taxi_t297;
    public static final int ICON_TAXI_T306     = R.drawable.ic_taxi_t306;
    public static final int ICON_TAXI_T315     = R.drawable.ic_taxi_t315;
    public static final int ICON_TAXI_T324     = R.drawable.ic_taxi_t324;
    public static final int ICON_TAXI_T333     = R.drawable.ic_taxi_t333;
    public static final int ICON_TAXI_T342     = R.drawable.ic_taxi_t342;
    public static final int ICON_TAXI_T351     = R.drawable.ic_taxi_t351;
    public static final int ICON_TAXI_T360     = R.drawable.ic_taxi_t360;

    HashMap hmDirection = null;

    /**
     * Options for the origin marker, filled in onMapReady with its icon, position and the client's
     * name as title.
     */
    MarkerOptions marcadorOrigen;
    /**
     * Start point for the camera and origin marker: fixed coordinates unless a stored GPS latitude
     * or longitude is non-zero.
     */
    LatLng latLngInicial;

    /**
     * Identifiers and state of the trip in progress, sent by AsyncDetenerViaje. They are filled
     * after a successful registration, refreshed by each successful driver-assignment poll, and
     * cleared only when viajes/detener answers estado 1; iniVariables leaves them alone.
     */
    String ViajeActual_ID = "";
    String ViajeActual_ESTADO = "";
    String ViajeActual_IDCONDUCTOR = "";
    String ViajeActual_IDBONO = "";

    /**
     * Starts the ticker as soon as the fragment object exists, before it is attached; those early
     * ticks do nothing because AsyncMiTaxi returns while googleMap is null.
     */
    public MapFragment() {

        threadCliente.start();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        // The field is null only after onDestroy on this same instance, so a new ticker starts
        // when the instance is created again; a fresh instance already runs the one from its
        // constructor.
        if( threadCliente == null ){
            threadCliente = new Thread(this);
            threadCliente.start();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clearing the field makes run()'s loop condition false, so the ticker ends after its
        // current sleep, within about a second.
        threadCliente = null;
    }

    /**
     * Resets the request to its idle state. Removing the stored trip id and state makes later
     * AsyncEstadoViaje polls read an empty state and do nothing. It uses markerOrigen and
     * googleMap, so it may only run after onMapReady has taken its permitted branch.
     */
    public void iniVariables(){

        Aplicacion.Rem( getContext(), Aplicacion.APP_VAR_ID_VIAJE );
        Aplicacion.Rem( getContext(), Aplicacion.APP_VAR_ESTADO_VIAJE );

        direccionDestino = "";
        direccionOrigen = "";
        // The destination collapses onto the origin instead of zero, so unless the origin itself
        // is still 0 the next dibujarDestino finds it set and draws it on the origin rather than
        // at its default offset.
        latitud_destino = latitud;
        longitud_destino = longitud;

        LatLng latLng = new LatLng( latitud,longitud );

        markerOrigen.setPosition( latLng );
        // Zoom 17, the level zoom_principal_mapa starts from.
        googleMap.animateCamera( CameraUpdateFactory.newLatLngZoom(latLng, 17 ));

        if( etDestino != null )
            etDestino.setText("");

        if( etOrigen != null )
            etOrigen.setText("");

        if( markerDestino!= null )
            markerDestino.remove();

        if( markerTaxi != null )
            markerTaxi.remove();

        if( polyline_trayecto_us_con != null )
            polyline_trayecto_us_con.remove();

        if( polyline_trayecto1_us_sitio != null )
            polyline_trayecto1_us_sitio.remove();


        // With SOLICITANDO_VIAJE false the next tick takes AsyncMiTaxi's idle branch, which
        // redraws the user and nearby taxis and removes both route lines.
        AppConexion.SOLICITANDO_VIAJE = false;
        AppConexion.NOTIFICAR_VIAJE = false;
        AppConexion.VIAJE_ESPERA = false;
        AppConexion.VIAJE_ACEPTADO = false;
        AppConexion.NOTIFICAR_INICIO_VIAJE = false;
    }

    @Override
    public void run(){

        // Ticks once a second while this thread is the fragment's ticker. Any exception is printed
        // and the loop goes on.
        while( threadCliente == Thread.currentThread() ){
            try{
                // Sleeping first means the first tick comes a second after construction. An
                // interrupt lands in the catch below and the loop simply goes on, so only clearing
                // threadCliente stops it.
                Thread.sleep(1000);

                // Never reset, so it keeps growing across requests; only its remainder modulo
                // CANTIDAD_SEGUNDOS is used.
                contadorThread++;

                // VIAJE_INICIADO is raised by AsyncEstadoViaje when the stored trip state turns to
                // "I".
                if( AppConexion.VIAJE_INICIADO ){
                    contador_segundos_viaje++;
                }

                // A new task every tick. Its background step does nothing, so all work happens in
                // onPostExecute, which AsyncTask runs on the UI thread, where views and the map
                // may be touched.
                new AsyncMiTaxi().execute();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState){

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        // Looks up the child map fragment declared in fragment_map; onMapReady follows
        // asynchronously, after this method has returned.
        mapFragment = (SupportMapFragment)  getChildFragmentManager().findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);

        // frame_layout has to be set before mostrarVentanaSolicitar below adds the request button
        // to it.
        frame_layout = view.findViewById(R.id.frame_layout);

        // Loaded here, before the map callback can run, because onMapReady reads the client's
        // name.
        AppCliente = Aplicacion.getCliente(getContext());

        mostrarVentanaSolicitar();

        return view;
    }

    /**
     * Sets up the map once it is ready. Without either location permission it only asks for them,
     * leaving markerOrigen null and skipping iniVariables until the permission is granted.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Setup goes ahead when either fine or coarse location is granted; with neither, it asks
        // and waits for onRequestPermissionsResult to call this method again.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            validarPermisosUbicacion();
        }else {
            // The built-in location dot stays off; the user's position is shown by markerOrigen
            // instead.
            googleMap.setMyLocationEnabled(false);
            // Zoom is held between 10 and 20. valor_restar_posicionamiento has offsets only for 13
            // to 20, so at 10 to 12 taxis are drawn at their true latitude.
            googleMap.setMinZoomPreference(10f);
            googleMap.setMaxZoomPreference(20f);
            googleMap.setTrafficEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);
            googleMap.setOnMarkerDragListener(this);
            // The map style JSON comes from the string resource style_json.
            googleMap.setMapStyle(new MapStyleOptions(getResources()
                    .getString(R.string.style_json)));

            marcadorOrigen = new MarkerOptions();
            BitmapDescriptor b = BitmapDescriptorFactory.fromResource(R.drawable.ic_origen_nuevo);
            marcadorOrigen.icon(b);

            latLngInicial = new LatLng(10.409598,-75.516087);

            // A stored fix replaces the default when either coordinate is non-zero; both zero
            // count as no fix.
            if(Aplicacion.GetDouble(getContext(),"GPS_LATITUD" ) != 0 ||  Aplicacion.GetDouble(getContext(),"GPS_LONGITUD" ) != 0) {
                latLngInicial = new LatLng(Aplicacion.GetDouble(getContext(),"GPS_LATITUD" ),Aplicacion.GetDouble(getContext(),"GPS_LONGITUD" ));
            }
            // moveCamera jumps there without animation, at zoom 18.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngInicial, 18));

            // Not draggable: the origin is picked by panning the map under the marker in
            // mostrarVentanaOrigen.
            marcadorOrigen.position(latLngInicial).title(AppCliente.getNombres()).draggable(false);
            markerOrigen = googleMap.addMarker(marcadorOrigen);

            // From here on every camera stop rounds the zoom and may reverse-geocode the origin or
            // destination.
            googleMap.setOnCameraIdleListener(this);

            // Runs last because it moves markerOrigen, created just above, to latitud/longitud and
            // animates the camera there at zoom 17.
            iniVariables();
        }
    }   // fin onMapReady

    @Override
    public void onResume(){
        super.onResume();
        posicion_inicial = false;
        zoom_usuario_inicial = false;
    }

    /**
     * Re-centres on the pickup point at the given zoom with bearing 0, turning the map back to
     * north-up; does nothing before the map is ready.
     */
    public void cambiarZoomMaps(float zoom){

        if( googleMap != null ){

            LatLng latLng = new LatLng( latitud,longitud );

            CameraPosition cp = new CameraPosition.Builder().
                    zoom( zoom ).target(latLng).bearing(0).build();

            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
        }
    }

    /**
     * Animates to a point at the given zoom, keeping the bearing; used to fly to the destination
     * being chosen.
     */
    public void cambiarLatLngZoom( LatLng latLng, float zoom ){
        if( googleMap != null ) {
            googleMap.animateCamera( CameraUpdateFactory.newLatLngZoom( latLng, zoom ));
        }
    }

    /**
     * Asks for both location permissions, only when neither is held. Calling the fragment's own
     * requestPermissions delivers the answer to this fragment's onRequestPermissionsResult.
     */
    public void validarPermisosUbicacion(){
        if( ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED ) {

            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    MY_PERMISSIONS_REQUEST_LOCATION
            );
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            @NonNull String permissions[], @NonNull int[] grantResults ){
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        // Only the first result is checked, which is fine location by the request's order; an
        // empty result, as when the request is interrupted, counts as a denial. A denial shows a
        // notice and leaves the map unconfigured.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

            final TaxiDialog taxiDialog = new TaxiDialog( getContext() );
            taxiDialog.setBCancelarVisible( false );
            taxiDialog.setMensaje("Error de permisos: Para poder acceder a la ubicación del dispositivo debes permitir acceso a ubicación.");
            taxiDialog.setAceptarClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick( View view ) {
                            taxiDialog.dismiss();

                        }
                    });
            taxiDialog.show();
        }else if( googleMap != null ){
            onMapReady( googleMap );
        }
    }   // fin onRequestPermissionsResult

    /**
     * Removes the nearby-taxi markers from the map but keeps the array; dibujarTaxis replaces it
     * on its next run.
     */
    public void limpiarMapa(){

        if( markersTaxis != null ){
            for( int ii=0; ii< markersTaxis.length; ii++ )
                markersTaxis[ii].remove();
        }
    }

    /**
     * Moves the origin marker to latitud/longitud and recentres there at the current zoom. It runs
     * on every idle tick, so the camera returns to the user each second; it does nothing until
     * onMapReady has created the marker.
     */
    public void dibujarUsuario(){

        if( markerOrigen != null ){
            LatLng latLng = new LatLng( latitud,longitud  );
            markerOrigen.setPosition( latLng );
            googleMap.animateCamera( CameraUpdateFactory.newLatLngZoom(latLng,googleMap.getCameraPosition().zoom));
        }
    }

    /**
     * Redraws every nearby taxi from AppConexion.conexions when CONEXIONES_TAXIS is set; otherwise
     * the existing markers stay. Coordinates arrive as strings and are parsed here, and the
     * previous pair gives the heading icon.
     */
    public void dibujarTaxis(){

        if( AppConexion.CONEXIONES_TAXIS ){

            if( markersTaxis != null ){
                for( int ii=0; ii< markersTaxis.length; ii++ )
                    markersTaxis[ii].remove();
            }

            double valor_restar = valor_restar_posicionamiento();

            MarkerOptions marcadorTaxi = null;
            LatLng latLngTaxi = null;

            // A fresh array each call, so after it markersTaxis matches conexions in order and
            // length.
            markersTaxis = new Marker[ AppConexion.conexions.length  ];

            double lat = 0;
            double lng =0;
            double latant = 0, lngant =0;

            for( int p=0; p< AppConexion.conexions.length; p++ ){
                marcadorTaxi = new MarkerOptions();

                lat = Double.parseDouble( AppConexion.conexions[p].getLatitud() );
                lng = Double.parseDouble( AppConexion.conexions[p].getLongitud() );
                latant = Double.parseDouble(AppConexion.conexions[p].getLatitudant());
                lngant = Double.parseDouble(AppConexion.conexions[p].getLongitudant());

                // Only the drawn position is shifted south. At zoom 17 the offset is 0.0002, so a
                // taxi at latitude 1.0000 is drawn at 0.9998.
                latLngTaxi = new LatLng( lat - valor_restar,lng );

                // The heading uses the unshifted coordinates, so the offset never changes the
                // icon.
                marcadorTaxi.icon( calcularDirImagen( lat,lng,latant,lngant ));
                // Titles carry the array index, as in "Taxi 0" and "Taxi 1".
                marcadorTaxi.position(latLngTaxi).title( "Taxi "+p );
                markersTaxis[p] = googleMap.addMarker(marcadorTaxi );
            }
        }
    }

    /**
     * Shows only the assigned driver: all nearby-taxi markers are removed, then one marker is
     * built from ConexionConductor with the same southward offset and heading icon as
     * dibujarTaxis. Steps 4 and 5 call it on every redraw.
     */
    public void dibujarTaxi( boolean animar ){

        if( markersTaxis != null ){
            for( int ii=0; ii< markersTaxis.length; ii++ )
                markersTaxis[ii].remove();
        }

        if( markerTaxi != null ){
            markerTaxi.remove();
        }
        markerTaxi = null;

        double valor_restar = valor_restar_posicionamiento();
        LatLng latLngTaxi = new LatLng( AppConexionConductor.getLatitud()-valor_restar,
                AppConexionConductor.getLongitud() );

        if( markerTaxi == null ){
            MarkerOptions marcadorTaxi = new MarkerOptions();

            marcadorTaxi.icon(calcularDirImagen(AppConexionConductor.getLatitud(),
                    AppConexionConductor.getLongitud(),
                    AppConexionConductor.getLatitud_ant(),
                    AppConexionConductor.getLongitud_ant() ));

            marcadorTaxi.position(latLngTaxi).title("Taxi");
            markerTaxi = googleMap.addMarker(marcadorTaxi);
        }

        // With animar the camera follows the driver at zoom 16, but only when both coordinates are
        // non-zero, so no jump happens before a position has arrived.
        if( animar ){
            if( AppConexionConductor.getLatitud() != 0 && AppConexionConductor.getLongitud() != 0 )
                googleMap.animateCamera( CameraUpdateFactory.newLatLngZoom(latLngTaxi,16));
        }
    }
    /**
     * Adds an origin marker at latitud/longitud, draggable when movible is set, and pans to it
     * without changing zoom when animar is set. The new marker is not kept in a field.
     */
    public void dibujarOrigen( boolean movible, boolean animar ){
        LatLng latLng = new LatLng( latitud,longitud  );

        MarkerOptions marker = new MarkerOptions();
        marker.icon( BitmapDescriptorFactory.fromResource(R.drawable.ic_origen_nuevo));
        marker.position(latLng).title("Origen").draggable( movible );
        googleMap.addMarker(marker);

        if( animar )
            googleMap.animateCamera( CameraUpdateFactory.newLatLng( latLng ) );
    }

    /**
     * Places the destination marker, replacing the previous one. An unset destination gets a
     * default north-east of the origin: from 1.0000, 2.0000 it becomes 1.0030, 2.0020.
     */
    public void dibujarDestino( boolean movible, boolean animar ){

        if( latitud_destino == 0 || longitud_destino==0 ){
            latitud_destino = latitud+0.003;
            longitud_destino = longitud+0.002;
        }

        LatLng latLng = new LatLng( latitud_destino,longitud_destino  );

        MarkerOptions marker = new MarkerOptions();
        marker.icon( BitmapDescriptorFactory.fromResource(R.drawable.ic_destino_nuevo));
        marker.position(latLng).title("Destino").draggable( movible );

        if( markerDestino!= null )
            markerDestino.remove();

        markerDestino = googleMap.addMarker(marker);
    }

    /**
     * Removes the registration route line when one has been drawn; the idle branch of AsyncMiTaxi
     * calls this every tick.
     */
    public void eliminarLineaTrayecto(){
        if( polyline_trayecto1_us_sitio != null )
            polyline_trayecto1_us_sitio.remove();
    }

    /**
     * Removes the driver-to-user line when one has been drawn; also called on every idle tick.
     */
    public void eliminarLineaTaxiUsuario(){
        if( polyline_trayecto_us_con != null )
            polyline_trayecto_us_con.remove();
    }

    /**
     * Draws the line stored in the trip as two comma-separated lists, latitudes and longitudes,
     * paired by index: "1.10,1.11" with "2.20,2.21" gives the points (1.10, 2.20) and (1.11,
     * 2.21). It needs viaje_actual, which registration sets.
     */
    public void dibujarLineaTaxiUsuario(){

        String datos_lat = AppConexion.viaje_actual.getLatitudes();
        String datos_lon = AppConexion.viaje_actual.getLongitudes();

        // Both lists empty means no line is drawn at all.
        if( datos_lat.isEmpty() && datos_lon.isEmpty() )
            return;

        String[] datos_latitudes = datos_lat.split(",");
        String[] datos_longitudes = datos_lon.split(",");

        PolylineOptions polylineOptions = new PolylineOptions();

        if( datos_latitudes.length > 0 ) {
            for( int ii=0; ii<datos_latitudes.length; ii++ ) {
                double lat = 0, lon = 0;

                if( datos_latitudes[ii] != null )
                    lat = Double.parseDouble( datos_latitudes[ii] );

                if( datos_longitudes[ii] != null )
                    lon = Double.parseDouble( datos_longitudes[ii] );

                LatLng latLng = new LatLng(lat, lon);

                polylineOptions.add(latLng);
            }
        }
        // Same blue and 20-pixel width that dibujarLineaTrayecto uses.
        polylineOptions.color( Color.parseColor("#0078D7"));
        polylineOptions.width(20);
        polyline_trayecto_us_con = googleMap.addPolyline(polylineOptions);
    }

    /**
     * Draws the registration route from latLngLinkedListTrayecto, first removing the previous copy
     * so repeated calls on each polling run do not stack lines. With no route points the polyline
     * is added empty.
     */
    public void dibujarLineaTrayecto(){

        if( polyline_trayecto1_us_sitio != null )
            polyline_trayecto1_us_sitio.remove();

        PolylineOptions polylineOptions = new PolylineOptions();

        if( latLngLinkedListTrayecto != null ) {
            for( int ii=0; ii<latLngLinkedListTrayecto.size(); ii++ ) {
                polylineOptions.add(latLngLinkedListTrayecto.get(ii) );
            }
        }
        polylineOptions.color( Color.parseColor("#0078D7") );
        polylineOptions.width(20);

        polyline_trayecto1_us_sitio = googleMap.addPolyline(polylineOptions);
    }

    /**
     * Shows the single BUSCAR TAXI button at the bottom and puts the flow back at step 0 with tab
     * changes allowed. The flags are set before the context check, so they take effect even when
     * the fragment is detached.
     */
    public void mostrarVentanaSolicitar(){

        AppConexion.PERMITIR_CAMBIAR_PESTANAS = true;
        AppConexion.NUMERO_ACTIVIDAD_VIAJE =0;

        if( getContext() == null )
            return;

        layout_solicitar = new LinearLayout( getContext() );
        layout_solicitar.setOrientation( LinearLayout.VERTICAL );
        layout_solicitar.setBackgroundColor( Color.WHITE );

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        layoutParams.setMargins(5, 5, 5, 5);
        layout_solicitar.setLayoutParams(layoutParams);
        layout_solicitar.setPadding(5, 5, 5, 5);

        Button btSolicitar = new Button(getContext());
        btSolicitar.setText("BUSCAR TAXI");
        btSolicitar.setTextSize(17);
        btSolicitar.setBackgroundColor( Color.parseColor("#FFF501" ));
        btSolicitar.setTypeface(null, Typeface.BOLD);
        btSolicitar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        // Removes the button panel itself, then locks tab changes for as long as
                        // the request lasts.
                        frame_layout.removeView(layout_solicitar);
                        frame_layout.removeView(layout_busqueda);
                        AppConexion.PERMITIR_CAMBIAR_PESTANAS = false;

                        // Switches the ticker to its request branch; mostrarVentanaOrigen then
                        // sets step 2 and asks for a redraw.
                        AppConexion.SOLICITANDO_VIAJE = true;

                        // The origin help panel appears unless the user ticked its "don't show
                        // again" box, stored under VentanaOrigen.
                        if( !Aplicacion.GetBoolean(getContext(),"VentanaOrigen" ) )
                            mostrarVentanaInformacionOrigen();


                        mostrarVentanaOrigen();

                    }
                });
        layout_solicitar.addView( btSolicitar );
        frame_layout.addView( layout_solicitar );
    }

    /**
     * Lets the user fine-tune the destination by panning: the caller has already installed a
     * camera listener that keeps markerDestino at the map centre, and DESTINO_MANUAL makes each
     * camera stop reverse-geocode that centre into etDestino.
     */
    public void mostrarVentanaDestinoManual(){

        // VIAJE_ORIGEN false stops onCameraIdle from geocoding the origin while the destination is
        // being moved.
        AppConexion.VIAJE_ORIGEN = false;
        AppConexion.VIAJE_DESTINO = true;

        if( getContext() == null )
            return;


        // The destination help panel appears unless dismissed for good under VentanaDestino.
        if( !Aplicacion.GetBoolean(getContext(), "VentanaDestino")) {
            mostrarVentanaInformacionDestino();
        }

        layout_destino = new LinearLayout(getContext());
        layout_destino.setOrientation(LinearLayout.VERTICAL);
        layout_destino.setBackgroundResource(R.drawable.custom_rectangle);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        layoutParams.setMargins(5, 5, 5, 5);
        layout_destino.setLayoutParams(layoutParams);
        layout_destino.setPadding( 5,5,5,5 );

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            layout_destino.setElevation(5.0f );

        // A new field replaces the one from mostrarVentanaDestino, seeded with the last chosen
        // name; DireccionWS writes into this newest instance.
        etDestino = new EditText(getContext());
        etDestino.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        etDestino.setHint("Lugar de destino");
        etDestino.setTextSize(14);
        etDestino.setText(direccionDestino);
        etDestino.requestFocus();
        etDestino.setSingleLine(true);

        LinearLayout linearLayout3 = new LinearLayout(getContext() );
        LinearLayout.LayoutParams parametrosA = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        final Button btDestinoCancelar = new Button(getContext());
        btDestinoCancelar.setLayoutParams(parametrosA);
        btDestinoCancelar.setText("Cancelar");
        btDestinoCancelar.setTextSize(13);
        btDestinoCancelar.setBackgroundColor( Color.parseColor("#838383" ) );
        btDestinoCancelar.setTextColor(Color.WHITE);
        btDestinoCancelar.setTypeface(null,Typeface.BOLD);
        btDestinoCancelar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Removing the listener first stops later pans from moving the
                        // destination.
                        googleMap.setOnCameraMoveListener(null);

                        frame_layout.removeView(layout_destino);
                        AppConexion.VIAJE_DESTINO = false;
                        AppConexion.SOLICITANDO_VIAJE = false;
                        // DESTINO_MANUAL false stops onCameraIdle from geocoding the destination.
                        AppConexion.DESTINO_MANUAL = false;

                        if( markerDestino!= null )
                            markerDestino.remove();

                        mostrarVentanaSolicitar();

                        etDestino.setText("");
                        direccionDestino = "";
                    }
                });

        final Button btDestinoListo = new Button(getContext());
        btDestinoListo.setLayoutParams(parametrosA);
        btDestinoListo.setText("Siguiente");
        btDestinoListo.setTextSize(13);
        btDestinoListo.setBackgroundColor( Color.parseColor("#FFF501" ) );
        btDestinoListo.setTextColor(Color.BLACK);
        btDestinoListo.setTypeface(null,Typeface.BOLD);
        btDestinoListo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Fewer than five characters is rejected: "Calle" passes, "Av 1" does not.
                        // The panel stays up for another try.
                        if( etDestino.getText().length() < 5 ) {

                            final TaxiDialog taxiDialog = new TaxiDialog(getContext());
                            taxiDialog.setBCancelarVisible(false);
                            taxiDialog.setMensaje("Destino no es válido, verifíquelo e intente nuevamente.");
                            taxiDialog.setAceptarClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            taxiDialog.dismiss();
                                            etDestino.requestFocus();
                                        }
                                    });
                            taxiDialog.show();
                        }else
                        {
                            // The destination stays where the map centre last was; the listener is
                            // dropped so it no longer follows panning.
                            googleMap.setOnCameraMoveListener(null);

                            frame_layout.removeView(layout_destino);
                            direccionDestino = etDestino.getText().toString();
                            AppConexion.VIAJE_ORIGEN = false;
                            AppConexion.DESTINO_MANUAL = false;


                            // The confirmation panel comes next and reads direccionOrigen,
                            // puntodeReferencia and direccionDestino, all set by this point.
                            mostrarVentanaInformacionViaje();
                        }
                    }
                });

        linearLayout3.addView(btDestinoCancelar);
        linearLayout3.addView(btDestinoListo);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        linearLayout3.setLayoutParams(layoutParams2 );

        layout_destino.addView( etDestino );
        layout_destino.addView( linearLayout3 );

        frame_layout.addView( layout_destino );
    }

    /**
     * Destination step 1: a full-height top panel with a search field and button, a list of saved
     * places or search results, and Manual and Cancel buttons. dibujarDestino first puts the
     * marker at the stored destination, or at its default offset from the origin.
     */
    public void mostrarVentanaDestino() {

        AppConexion.NUMERO_ACTIVIDAD_VIAJE = 1;
        AppConexion.REDIBUJAR_MAPA = true;
        AppConexion.VIAJE_ORIGEN = false;
        AppConexion.VIAJE_DESTINO = true;

        if( getContext() == null )
            return;

        dibujarDestino( true, true );

        layout_destino = new LinearLayout(getContext());
        layout_destino.setOrientation( LinearLayout.VERTICAL );
        layout_destino.setBackgroundResource(R.drawable.custom_rectangle);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
        layoutParams.setMargins(5, 5, 5, 5);
        layout_destino.setLayoutParams(layoutParams);
        layout_destino.setPadding( 5,5,5,5 );

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            layout_destino.setElevation(5.0f );

        LinearLayout linearLayoutDestino = new LinearLayout( getContext() );
        linearLayoutDestino.setOrientation(LinearLayout.HORIZONTAL);

        etDestino = new EditText(getContext());
        etDestino.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        etDestino.setHint("Lugar de destino");
        etDestino.setTextSize(14);
        etDestino.setText(direccionDestino);
        etDestino.requestFocus();
        etDestino.setSingleLine(true);

        // Enter starts a place search with the origin coordinates and the typed text; returning
        // true consumes the key event.
        etDestino.setOnKeyListener( new View.OnKeyListener() {
            public boolean onKey( View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    new GooglePlaces()
                            .execute(
                                    String.valueOf(latitud),
                                    String.valueOf(longitud),
                                    etDestino.getText().toString());
                    return true;
                }
                return false;
            }
        });


        ImageButton imageButton = new ImageButton( getContext() );
        imageButton.setBackgroundResource( R.drawable.ic_busqueda_nueva );
        imageButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The search button starts the same search as Enter.
                        new GooglePlaces()
                                .execute(
                                        String.valueOf(latitud),String.valueOf(longitud),
                                        etDestino.getText().toString() );
                    }
        });

        linearLayoutDestino.addView( etDestino );
        linearLayoutDestino.addView( imageButton );

        LinearLayout linearLayoutA = new LinearLayout( getContext() );
        LinearLayout.LayoutParams parametrosA = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        final Button btDestinoManual = new Button(getContext());
        btDestinoManual.setLayoutParams(parametrosA);
        btDestinoManual.setText("Manual");
        btDestinoManual.setTextSize(13);
        btDestinoManual.setBackgroundColor(Color.parseColor("#FFF501"));
        btDestinoManual.setTextColor(Color.BLACK);
        btDestinoManual.setTypeface(null,Typeface.BOLD);
        btDestinoManual.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Manual: the marker jumps to the origin, then a listener keeps it and
                        // latitud_destino/longitud_destino at the map centre while the camera
                        // flies to the stored destination at zoom 15, so the destination ends
                        // there unless the user pans further.
                        frame_layout.removeView(layout_destino);

                        markerDestino.setPosition(
                                new LatLng(latitud,longitud )
                        );

                        googleMap.setOnCameraMoveListener(
                                new GoogleMap.OnCameraMoveListener() {
                                    @Override
                                    public void onCameraMove() {

                                        LatLng latLng2 = googleMap.getCameraPosition().target;
                                        latitud_destino = latLng2.latitude;
                                        longitud_destino = latLng2.longitude;

                                        markerDestino.setPosition( latLng2 );
                                    }
                                });
                        // Turns on reverse-geocoding of the destination at each camera stop.
                        AppConexion.DESTINO_MANUAL = true;
                        cambiarLatLngZoom( new LatLng( latitud_destino,longitud_destino),15);
                        mostrarVentanaDestinoManual();
                    }
                });

        final Button btDestinoCancelar = new Button(getContext());
        btDestinoCancelar.setLayoutParams(parametrosA);
        btDestinoCancelar.setText("Cancelar");
        btDestinoCancelar.setTextSize(13);
        btDestinoCancelar.setBackgroundColor( Color.parseColor("#838383" ) );
        btDestinoCancelar.setTextColor(Color.WHITE);
        btDestinoCancelar.setTypeface(null,Typeface.BOLD);
        btDestinoCancelar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel resets the whole request through iniVariables before showing the
                        // request button again.
                        frame_layout.removeView( layout_destino);
                        AppConexion.VIAJE_DESTINO = false;
                        AppConexion.SOLICITANDO_VIAJE = false;

                        if( markerDestino!= null )
                            markerDestino.remove();

                        iniVariables();

                        mostrarVentanaSolicitar();
                    }
                });

        linearLayoutA.addView( btDestinoCancelar);
        linearLayoutA.addView( btDestinoManual );

        lista_resultado = new ListView( getContext() );
        // Saved places from storage seed the list, so recent destinations can be picked without a
        // search; a row is added only for an entry with a name.
        placeResults = Aplicacion.GetPlaces( getContext() );

        if( placeResults != null ){
            LinkedList<String> linkedListDatos = new LinkedList<String>();
            for( int ii=0; ii<placeResults.length; ii++ ){
                if( placeResults[ii] != null ) {
                    if (placeResults[ii].getNombre() != null)
                        linkedListDatos.add(placeResults[ii].getNombre());
                }
            }

            if( linkedListDatos.size() >0 ) {
                String[] datos = new String[linkedListDatos.size()];
                linkedListDatos.toArray(datos);

                final ArrayAdapter<String> arrayAdapter =
                        new ArrayAdapter<String>(
                                getContext(),
                                android.R.layout.simple_list_item_1, datos);

                lista_resultado.setAdapter( arrayAdapter );
            }
        }

        lista_resultado.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick( AdapterView<?> parent, View view,
                                             int posicion, long id ) {

                        // A tapped place is saved again, becomes the destination, its name and its
                        // marker, and the manual panel opens so the user can still adjust it by
                        // panning.
                        Aplicacion.PutPlaces( getContext(),
                        placeResults[ posicion ]);

                        frame_layout.removeView(layout_destino);

                        latitud_destino = Double.parseDouble(placeResults[ posicion ].getLatitud());
                        longitud_destino = Double.parseDouble(placeResults[ posicion ].getLongitud());

                        etDestino.setText( placeResults[ posicion ].getNombre() );

                        direccionDestino = placeResults[ posicion ].getNombre();

                        markerDestino.setPosition( new LatLng(latitud_destino,
                                longitud_destino ));

                        markerDestino.setTitle(direccionDestino);

                        frame_layout.removeView( layout_destino );
                        mostrarVentanaDestinoManual();
                        AppConexion.VIAJE_ORIGEN = false;

                        // Zoom 15 on the chosen place; the listener installed next keeps the
                        // destination at the centre during and after this flight.
                        cambiarLatLngZoom( new LatLng( latitud_destino,longitud_destino),15);

                        googleMap.setOnCameraMoveListener(
                                new GoogleMap.OnCameraMoveListener() {
                                    @Override
                                    public void onCameraMove() {

                                        LatLng latLng2 = googleMap.getCameraPosition().target;
                                        latitud_destino = latLng2.latitude;
                                        longitud_destino = latLng2.longitude;

                                        markerDestino.setPosition( latLng2 );
                                    }
                                });
                    }
                }
        );

        // aqui se arman el layout

        LinearLayout layoutBase = new LinearLayout( getContext() );
        layoutBase.setOrientation( LinearLayout.VERTICAL );

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
        layoutBase.setLayoutParams( layoutParams1 );

        linearLayoutDestino.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1) );

        lista_resultado.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 46) );

        linearLayoutA.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1) );

        Space space = new Space( getContext() );
        space.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        30, 1) );

        // Weights share the leftover height out of 50: search row 1, list 46, space 1 and buttons
        // 1, so the list fills most of the panel.
        layout_destino.setWeightSum( 50 );

        layout_destino.addView( linearLayoutDestino );
        layout_destino.addView( lista_resultado );
        layout_destino.addView( space );
        layout_destino.addView( linearLayoutA );

        frame_layout.addView( layout_destino );
    }

    /**
     * Origin step: the camera jumps to the pickup point at zoom 16 and a listener keeps
     * latitud/longitud and markerOrigen at the map centre, so the pickup is wherever the user
     * pans. VIAJE_ORIGEN makes each camera stop reverse-geocode that centre into etOrigen. It uses
     * googleMap and markerOrigen, so the map must already be set up.
     */
    public void mostrarVentanaOrigen(){

        AppConexion.NUMERO_ACTIVIDAD_VIAJE = 2;
        AppConexion.REDIBUJAR_MAPA = true;
        AppConexion.VIAJE_ORIGEN = true;

        if( getContext() == null )
            return;

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitud, longitud), 16));

        googleMap.setOnCameraMoveListener(
                new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {

                        LatLng latLng2 = googleMap.getCameraPosition().target;
                        latitud = latLng2.latitude;
                        longitud = latLng2.longitude;

                        markerOrigen.setPosition( latLng2 );
                    }
                });

        layout_origen = new LinearLayout( getContext() );
        layout_origen.setOrientation( LinearLayout.VERTICAL );
        layout_origen.setBackgroundResource(R.drawable.custom_rectangle);

        // Panel width is 99% of the screen width by integer arithmetic: with 1080 pixels, x is 10
        // and the panel gets 1070.
        int w = AppAplicacion.width;
        int x = (w * 1)/100;
        w = w - x;

        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams
                (w, FrameLayout.LayoutParams.WRAP_CONTENT );
        layoutParams1.gravity = Gravity.BOTTOM | Gravity.CENTER;
        layoutParams1.setMargins(5,5,5,5);
        layout_origen.setLayoutParams( layoutParams1 );
        layout_origen.setPadding( 5,5,5,5 );

        LinearLayout.LayoutParams layoutParamsBase =
                new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT );

        layoutParamsBase.setMargins(10,10,10,10);

        etOrigen = new EditText( getContext() );
        etOrigen.setHint( "Lugar de partida" );
        etOrigen.setTextSize(14);
        etOrigen.setSingleLine(true);
        etOrigen.setLayoutParams( layoutParamsBase );

        etReferencia = new EditText( getContext() );
        etReferencia.setLayoutParams( layoutParamsBase );
        etReferencia.setText("");
        etReferencia.setHint("Punto de referencia");
        etReferencia.setTextSize(14);
        etReferencia.setSingleLine( true );
        etReferencia.setMaxLines( 50 );

        LinearLayout linearLayout3 = new LinearLayout( getContext() );
        LinearLayout.LayoutParams paramsBase =
                new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT );

        paramsBase.setMargins(10,10,10,10);
        linearLayout3.setLayoutParams(paramsBase);

        LinearLayout.LayoutParams parametrosA = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);


        final Button bOrigenContinuar = new Button( getContext() );
        bOrigenContinuar.setLayoutParams( parametrosA );
        bOrigenContinuar.setText("Siguiente");
        bOrigenContinuar.setTextSize(13);
        bOrigenContinuar.setBackgroundColor( Color.parseColor("#FFF501") );
        bOrigenContinuar.setTextColor(Color.BLACK);
        bOrigenContinuar.setTypeface(null,Typeface.BOLD);
        bOrigenContinuar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The same five-character minimum as for the destination: shorter text
                        // shows a notice and keeps the panel.
                        if( etOrigen.getText().length() < 5 ) {

                            final TaxiDialog taxiDialog = new TaxiDialog(getContext());
                            taxiDialog.setBCancelarVisible(false);
                            taxiDialog.setMensaje("Direccion de origen no es válida, verifíquela e intente nuevamente.");
                            taxiDialog.setAceptarClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            taxiDialog.dismiss();
                                            etOrigen.requestFocus();
                                        }
                                    });
                            taxiDialog.show();
                        }else
                        {
                            // On success the origin is frozen: the listener is removed so panning
                            // in the next step no longer moves the pickup point.
                            frame_layout.removeView(layout_origen);
                            AppConexion.VIAJE_ORIGEN = false;
                            AppConexion.VIAJE_ESPERA = true;
                            AppConexion.VIAJE_DESTINO = false;
                            googleMap.setOnCameraMoveListener(null);
                            // puntodeReferencia is set only here. mostrarVentanaInformacionViaje
                            // calls equals on it, so that window must come after this step.
                            puntodeReferencia = etReferencia.getText().toString();
                            direccionOrigen = etOrigen.getText().toString();

                            // mostrarVentanaDestino sets step 1 and the destination flags itself.
                            mostrarVentanaDestino();
                        }
                    }
                });

        final Button btDestinoCancelar = new Button(getContext());
        btDestinoCancelar.setLayoutParams(parametrosA);
        btDestinoCancelar.setText("Cancelar");
        btDestinoCancelar.setTextSize(13);
        btDestinoCancelar.setBackgroundColor( Color.parseColor("#838383" ) );
        btDestinoCancelar.setTextColor(Color.WHITE);
        btDestinoCancelar.setTypeface(null,Typeface.BOLD);
        btDestinoCancelar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel stops the centre-following and returns to the request button; the
                        // pickup stays where the map centre was.
                        frame_layout.removeView( layout_origen );
                        AppConexion.VIAJE_ORIGEN = false;
                        AppConexion.VIAJE_DESTINO = false;
                        AppConexion.SOLICITANDO_VIAJE = false;
                        googleMap.setOnCameraMoveListener(null);

                        if( markerDestino!= null )
                            markerDestino.remove();

                        mostrarVentanaSolicitar();
                    }
                });

        linearLayout3.addView( btDestinoCancelar );
        linearLayout3.addView( bOrigenContinuar );

        layout_origen.addView( etOrigen );
        layout_origen.addView( etReferencia );
        layout_origen.addView( linearLayout3 );
        layout_origen.addView( new Space( getContext() ) );

        frame_layout.addView( layout_origen );
    }

    /**
     * Confirmation panel: shows origin, optional reference and destination, and takes the taxi
     * size and an optional bonus code. Confirm removes the panel and runs AsyncRegistrarServicio;
     * Cancel ends the request.
     */
    public void mostrarVentanaInformacionViaje(){

        AppConexion.NUMERO_ACTIVIDAD_VIAJE = 2;
        AppConexion.REDIBUJAR_MAPA = true;

        AppConexion.VIAJE_ESPERA = true;

        if( getContext() == null )
            return;

        layout_informacion_viaje = new LinearLayout( getContext() );
        layout_informacion_viaje.setOrientation( LinearLayout.VERTICAL );
        layout_informacion_viaje.setBackgroundResource(R.drawable.custom_rectangle);

        // The same 99% width rule as the origin panel.
        int w = AppAplicacion.width;
        int x = (w * 1)/100;
        w = w - x;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                (w, FrameLayout.LayoutParams.WRAP_CONTENT );
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        layoutParams.setMargins(5, 5, 5, 10);
        layout_informacion_viaje.setLayoutParams(layoutParams);

        LinearLayout layout_barra = new LinearLayout(getContext());
        layout_barra.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout_barra.setBackgroundColor( Color.parseColor("#444444") );
        layout_barra.setPadding(5, 10, 5, 10);
        layout_barra.setOrientation(LinearLayout.HORIZONTAL);
        layout_barra.setWeightSum( 10 );

        TextView tvBarra = new TextView( getContext() );
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8 );
        tvBarra.setLayoutParams(ll );
        tvBarra.setText("CONFIRME LOS DATOS DEL SERVICIO");
        tvBarra.setPadding(10, 0, 10, 0);
        tvBarra.setTextColor(Color.WHITE);
        tvBarra.setTextSize(15);
        tvBarra.setTypeface(null, Typeface.BOLD);

        layout_barra.addView( tvBarra );

        TextView textViewHeaderOrigen= new TextView( getContext() );
        textViewHeaderOrigen.setText("Origen: ");
        textViewHeaderOrigen.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        textViewHeaderOrigen.setTextSize( 13 );
        textViewHeaderOrigen.setPadding( 10,5,5,5 );
        textViewHeaderOrigen.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START );
        textViewHeaderOrigen.setTextColor( Color.BLACK );
        textViewHeaderOrigen.setSingleLine( true );


        TextView textViewHeaderOrigenValor = new TextView( getContext() );
        textViewHeaderOrigenValor.setText( direccionOrigen );
        textViewHeaderOrigenValor.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textViewHeaderOrigenValor.setTextSize( 13 );
        textViewHeaderOrigenValor.setPadding( 10,5,5,5 );
        textViewHeaderOrigenValor.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_END );
        textViewHeaderOrigenValor.setTextColor( Color.BLACK );

        LinearLayout layout_header_origen = new LinearLayout( getContext() );
        layout_header_origen.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout_header_origen.setOrientation( LinearLayout.HORIZONTAL );
        // In each row the label has weight 3 and the value 1 out of 4; with MATCH_PARENT widths a
        // larger weight gives a narrower view, so on a 1000-pixel row the label gets about 250 and
        // the value about 750.
        layout_header_origen.setWeightSum(4);
        layout_header_origen.setPadding( 10,5,10,0 );

        layout_header_origen.addView( textViewHeaderOrigen );
        layout_header_origen.addView( textViewHeaderOrigenValor );

        // ---------------------------------  Referencia

        TextView textViewHeaderRe= new TextView( getContext() );
        textViewHeaderRe.setText( "" );
        textViewHeaderRe.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        textViewHeaderRe.setTextSize( 13 );
        textViewHeaderRe.setPadding( 10,5,5,5 );
        textViewHeaderRe.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START );
        textViewHeaderRe.setTextColor( Color.BLACK );
        textViewHeaderRe.setSingleLine( true );


        TextView textViewHeaderReValor = new TextView( getContext() );
        textViewHeaderReValor.setText( puntodeReferencia );
        textViewHeaderReValor.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textViewHeaderReValor.setTextSize( 13 );
        textViewHeaderReValor.setPadding( 10,5,5,5 );
        textViewHeaderReValor.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_END );
        textViewHeaderReValor.setTextColor( Color.BLACK );

        LinearLayout layout_referencia = new LinearLayout( getContext() );
        layout_referencia.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        layout_referencia.setOrientation( LinearLayout.HORIZONTAL );
        layout_referencia.setWeightSum( 4 );
        layout_referencia.setPadding( 10,0,10,0 );

        layout_referencia.addView( textViewHeaderRe );
        layout_referencia.addView( textViewHeaderReValor );

        // -------------------------------------------  Destino

        TextView textViewHeaderDestino= new TextView( getContext() );
        textViewHeaderDestino.setText( "Destino: " );
        textViewHeaderDestino.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        textViewHeaderDestino.setTextSize( 13 );
        textViewHeaderDestino.setPadding( 10,5,5,5 );
        textViewHeaderDestino.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START );
        textViewHeaderDestino.setTextColor( Color.BLACK );
        textViewHeaderDestino.setSingleLine( true );

        TextView textViewHeaderDestinoValor = new TextView( getContext() );
        textViewHeaderDestinoValor.setText( direccionDestino );
        textViewHeaderDestinoValor.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textViewHeaderDestinoValor.setTextSize( 13 );
        textViewHeaderDestinoValor.setPadding( 10,5,5,5 );
        textViewHeaderDestinoValor.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_END );
        textViewHeaderDestinoValor.setTextColor( Color.BLACK );

        LinearLayout layout_header_destino = new LinearLayout( getContext() );
        layout_header_destino.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        layout_header_destino.setOrientation( LinearLayout.HORIZONTAL );
        layout_header_destino.setWeightSum( 4 );
        layout_header_destino.setPadding( 10,5,10,0 );

        layout_header_destino.addView( textViewHeaderDestino );
        layout_header_destino.addView( textViewHeaderDestinoValor );

        //-------------------------------------------  Bono

        TextView textViewHeaderBono= new TextView( getContext() );
        textViewHeaderBono.setText( "Bono: " );
        textViewHeaderBono.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textViewHeaderBono.setTextSize( 13 );
        textViewHeaderBono.setPadding( 10,5,5,5 );
        textViewHeaderBono.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START );
        textViewHeaderBono.setTextColor( Color.BLACK );
        // Bonus code field; its text becomes bono only when Confirm is pressed.
        final EditText tvBonoValor= new EditText( getContext() );
        tvBonoValor.setText( "" );
        tvBonoValor.setHint("--------");
        tvBonoValor.setMaxLines(15);
        tvBonoValor.setLines(10);
        tvBonoValor.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        tvBonoValor.setTextSize( 13 );
        tvBonoValor.setPadding( 10,5,5,5 );
        tvBonoValor.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
        tvBonoValor.setTextColor( Color.parseColor("#009E49") );
        tvBonoValor.setTypeface(null, Typeface.BOLD);
        tvBonoValor.setSingleLine( true );

        LinearLayout layout_header_bono = new LinearLayout( getContext() );
        layout_header_bono.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        layout_header_bono.setOrientation( LinearLayout.HORIZONTAL );
        layout_header_bono.setWeightSum( 4 );
        layout_header_bono.setPadding( 10,5,10,0 );

        layout_header_bono.addView( textViewHeaderBono );
        layout_header_bono.addView( tvBonoValor );

        //--------------------------------  TIPO TAXI

        TextView textViewTipoTaxi= new TextView( getContext() );
        textViewTipoTaxi.setText("Taxi: ");
        textViewTipoTaxi.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        textViewTipoTaxi.setTextSize( 13 );
        textViewTipoTaxi.setPadding( 15,5,5,5 );
        textViewTipoTaxi.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START );
        textViewTipoTaxi.setTextColor( Color.BLACK );
        textViewTipoTaxi.setSingleLine( true );

        final RadioGroup rdTipoTaxi = new RadioGroup( getContext() );
        rdTipoTaxi.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        rdTipoTaxi.setGravity( Gravity.END );
        rdTipoTaxi.setOrientation( RadioGroup.HORIZONTAL );

        final RadioButton chNormal  = new RadioButton( getContext() );
        chNormal.setText( "Normal" );
        chNormal.setTextColor( Color.parseColor("#009E49") );

        final RadioButton chGrande = new RadioButton( getContext() );
        chGrande.setText( "Grande" );
        chGrande.setTextColor( Color.parseColor("#009E49") );

        rdTipoTaxi.addView(chNormal);
        rdTipoTaxi.addView(chGrande);

        // Normal is preselected, so tamanoTaxi gets "N" unless Grande is picked.
        rdTipoTaxi.check( chNormal.getId()  );

        LinearLayout layout_header_taxi = new LinearLayout( getContext() );
        layout_header_taxi.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        layout_header_taxi.setOrientation( LinearLayout.HORIZONTAL );
        layout_header_taxi.setWeightSum( 4 );
        layout_header_taxi.setPadding( 10,5,10,0 );

        layout_header_taxi.addView( textViewTipoTaxi );
        layout_header_taxi.addView( rdTipoTaxi );

        //-------------------------------------------------------

        LinearLayout layout_header = new LinearLayout( getContext() );
        layout_header.setPadding( 10,5,10,10 );
        layout_header.setOrientation(LinearLayout.VERTICAL);
        layout_header.setBackgroundColor( Color.WHITE );
        layout_header.addView( layout_header_origen );

        if( !puntodeReferencia.equals("") )
            layout_header.addView( layout_referencia );

        layout_header.addView( layout_header_destino );
        layout_header.addView( layout_header_taxi );
        layout_header.addView( layout_header_bono );

        LinearLayout layout_botones = new LinearLayout( getContext() );
        layout_botones.setOrientation( LinearLayout.HORIZONTAL );
        layout_botones.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT  ) );

        Button btVolver = new Button( getContext() );
        btVolver.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1) );
        btVolver.setText( "Cancelar" );
        btVolver.setTextSize( 13 );
        btVolver.setTextColor( Color.WHITE );
        btVolver.setBackgroundColor( Color.RED );
        btVolver.setTypeface(null, Typeface.BOLD);
        btVolver.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {

                        // Cancel sends viajes/detener with reason "0" using whatever ViajeActual_*
                        // values are held, then resets to the request button.
                        frame_layout.removeView( layout_informacion_viaje );
                        AppConexion.VIAJE_ESPERA = false;
                        AppConexion.VIAJE_ORIGEN = false;
                        AppConexion.ESPERANDO_CONDUCTOR = false;

                        // The stop reads ViajeActual_* in the background, which the iniVariables
                        // call below does not change.
                        new AsyncDetenerViaje().execute("0");
                        AppConexion.SOLICITANDO_VIAJE = false;
                        mostrarVentanaSolicitar();

                        iniVariables();
                    }
                });

        Button bConfirmar = new Button(getContext() );
        bConfirmar.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1) );
        bConfirmar.setTextSize( 13 );
        bConfirmar.setText("Confirmar");
        bConfirmar.setTextColor( Color.BLACK );
        bConfirmar.setBackgroundColor( Color.parseColor( "#FFF501") );
        bConfirmar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        frame_layout.removeView( layout_informacion_viaje );

                        // Taken from the field now; the registration's onPreExecute reads the
                        // address and reference fields itself.
                        bono = tvBonoValor.getText().toString();

                        if( rdTipoTaxi.getCheckedRadioButtonId() == chNormal.getId() ){
                            tamanoTaxi = "N";
                        }else if( rdTipoTaxi.getCheckedRadioButtonId() == chGrande.getId() ){
                            tamanoTaxi = "G";
                        }

                        // Registration reads etOrigen, etDestino and etReferencia in onPreExecute,
                        // so both earlier panels must have been shown.
                        new AsyncRegistrarServicio().execute();
                    }
                });

        layout_botones.addView(btVolver);
        layout_botones.addView(bConfirmar);

        layout_informacion_viaje.addView( layout_barra );
        layout_informacion_viaje.addView( layout_header );
        layout_informacion_viaje.addView( layout_botones );

        frame_layout.addView( layout_informacion_viaje );
    }

    /**
     * Called once step 3 has waited more than 200 seconds: removes the waiting panels, tells the
     * user no driver is free, stops the trip with reason "99" and resets to the request button.
     */
    public void mostrarVentanaTiempoExpiradoBusqueda(){

        frame_layout.removeView( layout_datosviaje );
        frame_layout.removeView( layout_enespera );
        frame_layout.removeView( layout_progress );

        final TaxiDialog taxiDialog = new TaxiDialog( getContext() );
        taxiDialog.setBCancelarVisible( false );
        taxiDialog.setMensaje("Todos los conductores se encuentran ocupados, por favor intenta más tarde.");
        taxiDialog.setAceptarClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        taxiDialog.dismiss();

                    }
                });
        taxiDialog.show();

        AppConexion.VIAJE_ESPERA = false;
        AppConexion.VIAJE_ORIGEN = false;
        AppConexion.ESPERANDO_CONDUCTOR = false;

        new AsyncDetenerViaje().execute("99");
        AppConexion.SOLICITANDO_VIAJE = false;
        mostrarVentanaSolicitar();

        iniVariables();
    }

    /**
     * Waiting panel, shown after the fare is confirmed: origin, destination, optional bonus and
     * night surcharge, and the suggested fare, with a Cancel button. Setting step 3 and
     * REDIBUJAR_MAPA makes the ticker start polling for a driver.
     */
    public void mostrarVentanaEnEspera(){

        AppConexion.NUMERO_ACTIVIDAD_VIAJE = 3;
        AppConexion.REDIBUJAR_MAPA = true;
        AppConexion.VIAJE_ESPERA = true;

        if( getContext() == null )
            return;

        DecimalFormat decimalFormat = new DecimalFormat("###,###.##");
        String strTarifaSugeridaValor = "N/D";

        // Only tarifa_estado "DI" shows a figure: "12500" becomes "$12,500" with an English-locale
        // grouping separator; any other state shows N/D.
        if( !AppConexion.viaje_actual.getTarifa_estado().equals("DI") ){
            strTarifaSugeridaValor = "N/D";
        }else{
            int tarifa = Integer.parseInt( AppConexion.viaje_actual.getTarifa_valor() );
            strTarifaSugeridaValor = "$"+decimalFormat.format( tarifa );
        }

        // Jumps to the pickup at zoom 15 without animation.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(latitud, longitud), 15));

        layout_enespera = new LinearLayout( getContext() );
        layout_enespera.setOrientation( LinearLayout.VERTICAL );
        layout_enespera.setBackgroundColor( Color.parseColor("#CCFFFFFF") );

        // 97% of the screen width: with 1080 pixels, x is 32 and the panel gets 1048.
        int w = AppAplicacion.width;
        int x = (w * 3)/100;
        w = w - x;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                (w, FrameLayout.LayoutParams.WRAP_CONTENT );
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        layoutParams.setMargins(5, 5, 5, 5);
        layout_enespera.setLayoutParams( layoutParams );

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            layout_enespera.setZ(2);

        layout_datosviaje = new LinearLayout( getContext() );
        layout_datosviaje.setOrientation( LinearLayout.VERTICAL );

        LinearLayout layout_barra = new LinearLayout(getContext());
        layout_barra.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout_barra.setBackgroundColor( Color.parseColor("#CC444444") );
        layout_barra.setPadding(5, 10, 5, 10);
        layout_barra.setOrientation(LinearLayout.HORIZONTAL);
        layout_barra.setWeightSum( 10 );

        TextView textViewCancelar = new TextView(getContext());
        LinearLayout.LayoutParams ll1 = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 2 );
        textViewCancelar.setLayoutParams(ll1 );
        textViewCancelar.setText("cancelar");
        textViewCancelar.setPadding(20, 0, 20, 0);
        textViewCancelar.setTextColor(Color.WHITE);

        textViewCancelar.setTextSize(13);
        textViewCancelar.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
        textViewCancelar.setTypeface(null, Typeface.BOLD);

        TextView textViewBarra = new TextView(getContext());
        LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1 );

        textViewBarra.setLayoutParams(ll2 );
        textViewBarra.setText("|");
        textViewBarra.setPadding(0, 0, 0, 0);
        textViewBarra.setTextColor(Color.WHITE);
        textViewBarra.setTextSize(13);
        textViewBarra.setTypeface(null, Typeface.BOLD);

        TextView tvBarra = new TextView( getContext() );
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8 );
        tvBarra.setLayoutParams(ll );
        tvBarra.setText("BUSCANDO TAXIS DISPONIBLE");
        tvBarra.setPadding(10, 0, 10, 0);
        tvBarra.setTextColor(Color.WHITE);
        tvBarra.setTextSize(15);
        tvBarra.setTypeface(null, Typeface.BOLD);

        layout_barra.addView( tvBarra );

        TextView textViewHeaderOrigen= new TextView( getContext() );
        textViewHeaderOrigen.setText( "Origen: " );
        textViewHeaderOrigen.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        textViewHeaderOrigen.setTextSize( 13 );
        textViewHeaderOrigen.setPadding( 10,5,5,5 );
        textViewHeaderOrigen.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START );
        textViewHeaderOrigen.setTextColor( Color.BLACK );
        textViewHeaderOrigen.setSingleLine( true );


        TextView textViewHeaderOrigenValor = new TextView( getContext() );
        textViewHeaderOrigenValor.setText( direccionOrigen );
        textViewHeaderOrigenValor.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textViewHeaderOrigenValor.setTextSize( 13 );
        textViewHeaderOrigenValor.setPadding( 10,5,5,5 );
        textViewHeaderOrigenValor.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_END );
        textViewHeaderOrigenValor.setTextColor( Color.BLACK );

        LinearLayout layout_header_origen = new LinearLayout( getContext() );
        layout_header_origen.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        layout_header_origen.setOrientation( LinearLayout.HORIZONTAL );
        layout_header_origen.setWeightSum( 4 );
        layout_header_origen.setPadding( 10,5,10,0 );

        layout_header_origen.addView( textViewHeaderOrigen );
        layout_header_origen.addView( textViewHeaderOrigenValor );

        // -------------------------------------------  Destino

        TextView textViewHeaderDestino= new TextView( getContext() );
        textViewHeaderDestino.setText( "Destino: " );
        textViewHeaderDestino.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        textViewHeaderDestino.setTextSize( 13 );
        textViewHeaderDestino.setPadding( 10,5,5,5 );
        textViewHeaderDestino.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START );
        textViewHeaderDestino.setTextColor( Color.BLACK );
        textViewHeaderDestino.setSingleLine( true );

        TextView textViewHeaderDestinoValor = new TextView(getContext() );
        textViewHeaderDestinoValor.setText( direccionDestino );
        textViewHeaderDestinoValor.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textViewHeaderDestinoValor.setTextSize( 13 );
        textViewHeaderDestinoValor.setPadding( 10,5,5,5 );
        textViewHeaderDestinoValor.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_END );
        textViewHeaderDestinoValor.setTextColor( Color.BLACK );

        LinearLayout linearLayoutDestino = new LinearLayout( getContext() );
        linearLayoutDestino.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        linearLayoutDestino.setOrientation( LinearLayout.HORIZONTAL );
        linearLayoutDestino.setWeightSum( 4 );
        linearLayoutDestino.setPadding( 10,5,10,0 );

        linearLayoutDestino.addView( textViewHeaderDestino );
        linearLayoutDestino.addView( textViewHeaderDestinoValor );

        //-------------------------------------------  Bono

        TextView textViewHeaderBono= new TextView( getContext() );
        textViewHeaderBono.setText( "Bono: " );
        textViewHeaderBono.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        textViewHeaderBono.setTextSize( 13 );
        textViewHeaderBono.setPadding( 10,5,5,5 );
        textViewHeaderBono.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START );
        textViewHeaderBono.setTextColor( Color.BLACK );
        textViewHeaderBono.setSingleLine( true );

        // The server's bonus value must be an integer string; 0 shows "No valido", otherwise it is
        // shown as a deduction, "2000" as "-$2,000".
        final int valor_bono = Integer.parseInt( AppConexion.viaje_actual.getTarifa_bono() );

        final TextView tvBonoValor= new TextView( getContext() );

        if( valor_bono == 0 )
            tvBonoValor.setText( "No valido" );
        else
            tvBonoValor.setText( "-$"+decimalFormat.format( valor_bono ) );

        tvBonoValor.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tvBonoValor.setTextSize( 13 );
        tvBonoValor.setPadding( 10,5,5,5 );
        tvBonoValor.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_END );
        tvBonoValor.setTextColor( Color.RED );

        LinearLayout linearLayoutBono = new LinearLayout( getContext() );
        linearLayoutBono.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        linearLayoutBono.setOrientation( LinearLayout.HORIZONTAL );
        linearLayoutBono.setWeightSum( 4 );
        linearLayoutBono.setPadding( 10,5,10,0 );

        linearLayoutBono.addView( textViewHeaderBono );
        linearLayoutBono.addView( tvBonoValor );

        //-------------------------------------------  Recargo

        TextView textViewHeaderRecargo= new TextView( getContext() );
        textViewHeaderRecargo.setText( "Recargo Noct.: " );
        textViewHeaderRecargo.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        textViewHeaderRecargo.setTextSize( 13 );
        textViewHeaderRecargo.setPadding( 10,5,5,5 );
        textViewHeaderRecargo.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START );
        textViewHeaderRecargo.setTextColor( Color.BLACK );
        textViewHeaderRecargo.setSingleLine( true );

        // The surcharge is also parsed as an integer; its row is added only when it is above zero.
        final int valor_recargo = Integer.parseInt( AppConexion.viaje_actual.getTarifa_recargo() );

        final TextView tvRecargoValor= new TextView( getContext() );
        tvRecargoValor.setText( "+$"+decimalFormat.format( valor_recargo ) );
        tvRecargoValor.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tvRecargoValor.setTextSize( 13 );
        tvRecargoValor.setPadding( 10,5,5,5 );
        tvRecargoValor.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_END );
        tvRecargoValor.setTextColor( Color.parseColor("#009E49" ) );

        LinearLayout linearLayoutRecargo = new LinearLayout( getContext() );
        linearLayoutRecargo.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        linearLayoutRecargo.setOrientation( LinearLayout.HORIZONTAL );
        linearLayoutRecargo.setWeightSum( 4 );
        linearLayoutRecargo.setPadding( 10,5,10,0 );

        linearLayoutRecargo.addView( textViewHeaderRecargo );
        linearLayoutRecargo.addView( tvRecargoValor );

        //------------------------------------------- Tarifa Sugerida

        TextView textViewHeaderTarifaSugerida= new TextView( getContext() );
        textViewHeaderTarifaSugerida.setText( "Tarifa sugerida: " );
        textViewHeaderTarifaSugerida.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        textViewHeaderTarifaSugerida.setTextSize( 13 );
        textViewHeaderTarifaSugerida.setPadding( 10,5,5,5 );
        textViewHeaderTarifaSugerida.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START );
        textViewHeaderTarifaSugerida.setTextColor( Color.BLACK );
        textViewHeaderTarifaSugerida.setSingleLine( true );

        TextView tvTarifaSugeridaValor= new TextView( getContext() );
        tvTarifaSugeridaValor.setText( strTarifaSugeridaValor );
        tvTarifaSugeridaValor.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tvTarifaSugeridaValor.setTextSize( 13 );
        tvTarifaSugeridaValor.setPadding( 10,5,5,5 );
        tvTarifaSugeridaValor.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_END );
        tvTarifaSugeridaValor.setTextColor( Color.parseColor("#009E49" ) );
        tvTarifaSugeridaValor.setTypeface(null, Typeface.BOLD );

        LinearLayout linearLayoutTarifaSugerida = new LinearLayout( getContext() );
        linearLayoutTarifaSugerida.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        linearLayoutTarifaSugerida.setOrientation( LinearLayout.HORIZONTAL );
        linearLayoutTarifaSugerida.setWeightSum( 4 );
        linearLayoutTarifaSugerida.setPadding( 10,5,10,0 );

        linearLayoutTarifaSugerida.addView( textViewHeaderTarifaSugerida );
        linearLayoutTarifaSugerida.addView( tvTarifaSugeridaValor );

        // ----------------------------------------------

        LinearLayout layout_view = new LinearLayout( getContext() );
        layout_view.setPadding( 10,5,10,10 );

        layout_view.setOrientation(LinearLayout.VERTICAL);
        layout_view.setBackgroundColor( Color.WHITE );
        layout_view.addView( layout_header_origen );
        layout_view.addView( linearLayoutDestino );

        // The bonus row appears only when the user typed a code, whatever value the server gave.
        if( !bono.equals( "" ) )
            layout_view.addView( linearLayoutBono );

        if( valor_recargo >0 )
            layout_view.addView( linearLayoutRecargo );

        layout_view.addView( linearLayoutTarifaSugerida );

        LinearLayout layout_botones = new LinearLayout( getContext() );
        layout_botones.setOrientation( LinearLayout.HORIZONTAL );
        layout_botones.setLayoutParams( new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT  ) );

        Button btVolver = new Button( getContext() );
        btVolver.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1) );
        btVolver.setText( "Cancelar" );
        btVolver.setTextSize( 13 );

        btVolver.setTextColor( Color.WHITE );

        btVolver.setBackgroundColor( Color.RED );
        btVolver.setTypeface(null, Typeface.BOLD);
        btVolver.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {

                        // Cancel while waiting: the same stop with reason "0" as the confirmation
                        // panel's Cancel.
                        frame_layout.removeView( layout_datosviaje );
                        frame_layout.removeView( layout_enespera );

                        AppConexion.VIAJE_ESPERA = false;
                        AppConexion.VIAJE_ORIGEN = false;
                        AppConexion.ESPERANDO_CONDUCTOR = false;

                        new AsyncDetenerViaje().execute("0");
                        AppConexion.SOLICITANDO_VIAJE = false;
                        mostrarVentanaSolicitar();

                        iniVariables();
                    }
                });

        layout_botones.addView(btVolver);

        layout_datosviaje.addView( layout_barra );
        layout_datosviaje.addView( layout_view );
        layout_datosviaje.addView( layout_botones );

        layout_enespera.addView( layout_datosviaje );
        frame_layout.addView( layout_enespera );

    }

    /**
     * Taxi-on-the-way panel, shown once a driver accepts: draws the stored driver-to-user line,
     * shows a dialog with plate, driver and fare, and builds a bottom panel with the driver's
     * name, destination, fare, distance/time and Cancel and Call buttons. It also resets the
     * trip-seconds counter.
     */
    public void mostrarVentanaEnCurso(){

        AppConexion.NUMERO_ACTIVIDAD_VIAJE = 4;
        AppConexion.REDIBUJAR_MAPA = true;

        contador_segundos_viaje = 0;

        if( getContext() == null )
            return;

        dibujarLineaTaxiUsuario();

        String tarifa;

        // The same fare rule as the waiting panel: a figure only for tarifa_estado "DI".
        if( !AppConexion.viaje_actual.getTarifa_estado().equals("DI") ){
            tarifa = "N/D";
        }else{
            DecimalFormat decimalFormat = new DecimalFormat("###,###.##");
            int valor = Integer.parseInt( AppConexion.viaje_actual.getTarifa_valor() );
            tarifa = "$"+decimalFormat.format( valor );
        }

        final TaxiDialog taxiDialog = new TaxiDialog( getContext() );
        taxiDialog.setTextCancelar("Llamar");
        taxiDialog.setMensaje("Su Taxi asignado es" +
                "  "+AppConexion.getMatricula()+"\n"+
                "\nConductor: "+
                AppConexion.conductor_actual.getNombres()+" " +
                AppConexion.conductor_actual.getApellidos()+"\n" +
                "\nTarifa: "+tarifa+"\n" +
                "\nEspere un momento en el lugar de origen.");

        taxiDialog.setAceptarClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {

                        taxiDialog.dismiss();
                    }
                });

        taxiDialog.setCancelarClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {

                        // ACTION_DIAL opens the dialer with the number filled in; the user still
                        // places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:"+AppConexion.conductor_actual.getTelefono() ));
                        startActivity(intent);

                        taxiDialog.dismiss();
                    }
                });

        taxiDialog.show();

        layout_encurso = new LinearLayout( getContext() );
        layout_encurso.setOrientation(LinearLayout.VERTICAL);

        // 98% of the screen width: with 1080 pixels, x is 21 and the panel gets 1059.
        int w = AppAplicacion.width;
        int x = (w * 2)/100;
        w = w - x;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT );
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        layoutParams.setMargins(5, 5, 5, 5);
        layout_encurso.setLayoutParams(layoutParams);

        layout_encurso_taxi = new LinearLayout( getContext() );
        layout_encurso_taxi.setOrientation(LinearLayout.HORIZONTAL);
        layout_encurso_taxi.setBackgroundColor(Color.WHITE);

        FrameLayout.LayoutParams frameLayoutLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutLayoutParams.setMargins(0,0,0,0);
        frameLayoutLayoutParams.gravity = Gravity.LEFT;

        layout_encurso_taxi.setPadding(5, 5, 5, 5);
        layout_encurso_taxi.setLayoutParams( frameLayoutLayoutParams );
        layout_encurso_taxi.setGravity( Gravity.AXIS_PULL_AFTER );

        tvTaxi = new TextView(getContext());
        tvTaxi.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tvTaxi.setText("Taxi en camino...");
        tvTaxi.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );
        tvTaxi.setTextSize( 13 );
        tvTaxi.setPadding( 0, 15, 0, 15 );
        tvTaxi.setTypeface(null, Typeface.BOLD);

        layout_encurso_taxi.addView( tvTaxi );

        LinearLayout layout_view = new LinearLayout( getContext() );
        layout_view.setPadding( 10,10,10,10 );
        layout_view.setOrientation(LinearLayout.HORIZONTAL);
        layout_view.setBackgroundColor( Color.WHITE );

        // ---------------------------------------------------

        LinearLayout layout_header = new LinearLayout( getContext() );
        layout_header.setLayoutParams( new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        layout_header.setOrientation( LinearLayout.VERTICAL);
        layout_header.setPadding( 10,10,10,10 );

        TextView textView = new TextView( getContext() );
        textView.setTextSize( 13 );
        textView.setText( AppConexion.viaje_actual.getDireccionhasta() );

        etEstadoViajeCurso = new TextView( getContext() );
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        llparams.gravity = Gravity.BOTTOM;

        etEstadoViajeCurso.setLayoutParams( llparams );
        etEstadoViajeCurso.setTextSize( 13 );
        etEstadoViajeCurso.setText("Taxi en camino...");
        etEstadoViajeCurso.setTextColor( Color.RED );
        etEstadoViajeCurso.setTypeface(null, Typeface.BOLD);

        TextView textViewHeaderDestino= new TextView( getContext() );
        textViewHeaderDestino.setText("Destino: ");
        textViewHeaderDestino.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        textViewHeaderDestino.setTextSize( 13 );
        textViewHeaderDestino.setPadding( 10,5,5,5 );
        textViewHeaderDestino.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START );
        textViewHeaderDestino.setTextColor( Color.BLACK );
        textViewHeaderDestino.setSingleLine( true );

        TextView textViewHeaderDestinoValor = new TextView( getContext() );
        textViewHeaderDestinoValor.setText( AppConexion.viaje_actual.getDireccionhasta() );
        textViewHeaderDestinoValor.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textViewHeaderDestinoValor.setTextSize( 13 );
        textViewHeaderDestinoValor.setPadding( 10,5,5,5 );
        textViewHeaderDestinoValor.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_END );
        textViewHeaderDestinoValor.setTextColor( Color.BLACK );

        LinearLayout layout_header_destino = new LinearLayout( getContext() );
        layout_header_destino.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        layout_header_destino.setOrientation( LinearLayout.HORIZONTAL );
        layout_header_destino.setWeightSum( 4 );

        layout_header_destino.addView( textViewHeaderDestino );
        layout_header_destino.addView( textViewHeaderDestinoValor );

        TextView textViewHeaderTarifa= new TextView( getContext() );
        textViewHeaderTarifa.setText( "Tarifa: " );
        textViewHeaderTarifa.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        textViewHeaderTarifa.setTextSize( 13 );
        textViewHeaderTarifa.setPadding( 10,5,5,5 );
        textViewHeaderTarifa.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START );
        textViewHeaderTarifa.setTextColor( Color.BLACK );
        textViewHeaderTarifa.setSingleLine( true );

        TextView textViewHeaderTarifaValor= new TextView( getContext() );
        textViewHeaderTarifaValor.setText( tarifa );
        textViewHeaderTarifaValor.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textViewHeaderTarifaValor.setTextSize( 13 );
        textViewHeaderTarifaValor.setPadding( 10,5,5,5 );
        textViewHeaderTarifaValor.setTextAlignment( View.TEXT_ALIGNMENT_VIEW_END );
        textViewHeaderTarifaValor.setTextColor( Color.parseColor("#009E49") );
        textViewHeaderTarifaValor.setTypeface(null, Typeface.BOLD);

        LinearLayout layout_header_tarifa = new LinearLayout( getContext() );
        layout_header_tarifa.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        layout_header_tarifa.setOrientation( LinearLayout.HORIZONTAL );
        layout_header_tarifa.setWeightSum( 4 );

        layout_header_tarifa.addView( textViewHeaderTarifa );
        layout_header_tarifa.addView( textViewHeaderTarifaValor );

        TextView textViewHeaderTiempo= new TextView( getContext() );
        textViewHeaderTiempo.setText("Distancia: ");
        textViewHeaderTiempo.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        textViewHeaderTiempo.setTextSize( 13 );
        textViewHeaderTiempo.setPadding( 10,5,5,5 );
        textViewHeaderTiempo.setTextAlignment( View.TEXT_ALIGNMENT_TEXT_START );
        textViewHeaderTiempo.setTextColor( Color.BLACK );
        textViewHeaderTiempo.setSingleLine( true );

        tvDistanciaValor= new TextView( getContext() );
        tvDistanciaValor.setText("");
        tvDistanciaValor.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tvDistanciaValor.setTextSize( 13 );
        tvDistanciaValor.setPadding( 10,5,5,5 );
        tvDistanciaValor.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END );
        tvDistanciaValor.setTextColor( Color.BLACK );

        LinearLayout layout_header_tiempo = new LinearLayout( getContext() );
        layout_header_tiempo.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        layout_header_tiempo.setOrientation( LinearLayout.HORIZONTAL );
        layout_header_tiempo.setWeightSum( 4 );

        layout_header_tiempo.addView( textViewHeaderTiempo );
        layout_header_tiempo.addView( tvDistanciaValor );

        layout_header.addView( layout_header_destino );
        layout_header.addView( layout_header_tarifa );
        layout_header.addView( layout_header_tiempo );

        Space space = new Space( getContext() );
        space.setLayoutParams( new ViewGroup.LayoutParams( 5,ViewGroup.LayoutParams.WRAP_CONTENT ) );

        layout_view.addView( layout_header );

        // ------------------------------------------------

        LinearLayout layout_barra = new LinearLayout(getContext());

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        frameLayoutParams.gravity= Gravity.LEFT;

        layout_barra.setLayoutParams( frameLayoutParams );
        layout_barra.setBackgroundColor( Color.parseColor("#444444") );
        layout_barra.setPadding(5, 12, 5, 12);
        layout_barra.setOrientation(LinearLayout.HORIZONTAL );
        layout_barra.setWeightSum( 15 );

        String NombreConductor = AppConexion.conductor_actual.getNombres()+" "+
                AppConexion.conductor_actual.getApellidos();

        // The limit of -1 keeps empty parts, and the joined string always holds a space, so at
        // least two parts exist: names "A B" with surname "C" give "A B", and names "A" with an
        // empty surname give "A ".
        String[] vectorNombre = NombreConductor.split(" ", -1);

        String strNombreConductorNew = vectorNombre[0]+" "+
                vectorNombre[1];

        TextView tvNombreConductor = new TextView( getContext() );

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 11 );
        tvNombreConductor.setLayoutParams(layoutParams1 );

        tvNombreConductor.setText( strNombreConductorNew );
        tvNombreConductor.setPadding(10, 0, 10, 0);
        tvNombreConductor.setTextColor(Color.WHITE);
        tvNombreConductor.setTextSize(13);
        tvNombreConductor.setTypeface(null, Typeface.BOLD);
        tvNombreConductor.setSingleLine( true );
        // Tapping the name opens the driver's profile dialog.
        tvNombreConductor.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mostrarVentanaConductor( AppConexion.conductor_actual );
                    }
        });

        layout_barra.addView( tvNombreConductor );

        FrameLayout frameLayout = new FrameLayout(getContext() );

        frameLayout.setLayoutParams( new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT) );
        frameLayout.addView( layout_barra );

        // ------------------------------------------------

        LinearLayout layout_botones = new LinearLayout( getContext() );
        layout_botones.setOrientation( LinearLayout.HORIZONTAL );
        layout_botones.setLayoutParams( new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT  ) );

        Button btLlamar = new Button( getContext() );
        btLlamar.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1) );
        btLlamar.setText( "Llamar" );
        btLlamar.setTextColor( Color.WHITE );
        btLlamar.setBackgroundColor( Color.parseColor("#0C4390") );
        btLlamar.setTypeface(null, Typeface.BOLD);
        btLlamar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {

                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:"+AppConexion.conductor_actual.getTelefono() ));
                        startActivity(intent);
                    }
        });

        Button btVolver = new Button( getContext() );
        btVolver.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1) );
        btVolver.setText( "Cancelar" );
        btVolver.setTextColor( Color.WHITE );
        btVolver.setBackgroundColor( Color.RED );
        btVolver.setTypeface(null, Typeface.BOLD);
        btVolver.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {

                        // Cancel asks for a reason first; the trip stops only after Si in that
                        // panel.
                        mostrarVentanaCancelarViaje();

                    }
        });

        layout_botones.addView( btVolver );
        layout_botones.addView( btLlamar );

        layout_encurso.addView( frameLayout );
        layout_encurso.addView( layout_view );
        layout_encurso.addView( layout_botones );

        frame_layout.addView( layout_encurso_taxi );
        frame_layout.addView( layout_encurso );

        // Fills the distance/time row just built, since tvDistanciaValor now points at it.
        asignarTiempoDuracionTranscurrido();
    }

    /**
     * Profile dialog for a driver: name, rating, number of ratings and distance travelled. The
     * distance arrives in metres: 850 shows "850.00 mts recorridos" and 1530 shows "1.53 kms
     * recorridos", with the default locale's decimal mark.
     */
    public void mostrarVentanaConductor( Conductor conductor ){

        if( getContext() == null )
            return;

        final PerfilDialog perfilDialog = new PerfilDialog( getContext() );
        perfilDialog.setNombre( conductor.getNombres() );
        // The rating is parsed as a float from the driver record, so it must be a number string
        // such as "4.5".
        perfilDialog.setCalificacion( Float.parseFloat( conductor.getCalificacion() ) );
        perfilDialog.setCalificaciones(
                conductor.getCantidad_calificacion() + " calificaciones");

        double dato = Double.parseDouble( conductor.getRecorrido() );
        String sufijo = "";

        if( dato < 1000 ){
            sufijo = " mts";
        }else{
            sufijo = " kms";
            dato = dato / 1000;
        }

        perfilDialog.setRecorrido(
                String.format( "%.2f", dato )+
                        sufijo+
                        " recorridos");

        perfilDialog.setImagen( AppConexion.conductor_actual.getImagen() );
        perfilDialog.show();

    }
    /**
     * Rating dialog at the end of a trip: driver name, total (a figure only for "DI"), bonus and
     * surcharge, and the driver's picture when a path is given. Submitting sends the stars and
     * comment and goes straight back to the request button, without waiting for the reply.
     */
    public void mostrarVentanaCalificacion( String idviaje, String nombre_conductor,
                                            String tarifa_estado,
                                            String tarifa_valor,
                                            String bono, String recargo, String path_imagen)
    {
        if( getContext() == null )
            return;

        final CalificacionDialog calificacionDialog = new CalificacionDialog( getContext() );
        calificacionDialog.setNombre( nombre_conductor );

        if( !tarifa_estado.equals("DI") ){
            calificacionDialog.setTotal("N/D");
        }else{
            DecimalFormat decimalFormat = new DecimalFormat("###,###.##");
            int valor = Integer.parseInt( tarifa_valor );
            calificacionDialog.setTotal("$"+decimalFormat.format( valor ) );
        }

        calificacionDialog.setButtonActionListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The rating is sent as the float's text, so four stars go as "4.0".
                        new AsyncCalificarViaje().execute(
                                idviaje,String.valueOf(calificacionDialog.getRatingBar().getRating()),
                                calificacionDialog.getEtCalificacion().getText().toString());

                        mostrarVentanaSolicitar();
                        calificacionDialog.dismiss();
                    }
                }
        );
        DecimalFormat decimalFormat = new DecimalFormat("###,###.##");
        // bono and recargo must be integer strings: "2000" and "500" show as "-$2,000" and
        // "+$500".
        String bono_val = "-$"+decimalFormat.format( Integer.parseInt( bono ) );
        String recargo_val = "+$"+decimalFormat.format( Integer.parseInt( recargo ) );

        calificacionDialog.setBono( bono_val );
        calificacionDialog.setRecargo(recargo_val);

        // An empty path skips the download and leaves the dialog's image view as the dialog set
        // it.
        if( !path_imagen.isEmpty() )
            new DownloadImageTask(calificacionDialog.getImPerfil()).execute( path_imagen );

        calificacionDialog.show();
    }

    /**
     * Tells the user the driver cancelled; Aceptar shows the request button again.
     */
    public void mostrarVentanaViajeCancelado(){

        if( getContext() == null )
            return;

        final TaxiDialog taxiDialog = new TaxiDialog( getContext() );
        taxiDialog.setBCancelarVisible( false );
        taxiDialog.setMensaje("Su servicio ha sido cancelado por el conductor.");
        taxiDialog.setTextAceptar("Aceptar");
        taxiDialog.setAceptarClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                taxiDialog.dismiss();
                mostrarVentanaSolicitar();
            }
        });
        taxiDialog.show();
    }

    /**
     * Help panel for picking the origin. An earlier copy is removed first, so repeated requests do
     * not stack panels. The checkbox writes VentanaOrigen on every change, so ticking and then
     * unticking stores false again.
     */
    public void mostrarVentanaInformacionOrigen(){

        if( getContext() == null )
            return;

        if( layout_informacion_origen != null)
            frame_layout.removeView(layout_informacion_origen);

        layout_informacion_origen = new LinearLayout( getContext() );
        layout_informacion_origen.setOrientation( LinearLayout.VERTICAL );
        layout_informacion_origen.setBackgroundColor( Color.WHITE );

        // 97% of the screen width, as in the waiting panel.
        int w = AppAplicacion.width;
        int x = (w * 3)/100;
        w = w-x;

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams( w, FrameLayout.LayoutParams.WRAP_CONTENT );

        layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
        layoutParams.setMargins( 5, 5, 5, 0 );
        layout_informacion_origen.setLayoutParams( layoutParams );

        layout_informacion_origen.setPadding(5, 5, 5, 5);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            layout_informacion_origen.setElevation( 20 );

        TextView textView = new TextView( getContext() );
        textView.setLayoutParams( new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) );
        textView.setTextSize( 13 );
        textView.setText("Lugar de Origen");
        textView.setTextColor( Color.BLACK );
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );

        TextView textView2 = new TextView( getContext() );
        textView2.setLayoutParams( new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) );
        textView2.setTextSize( 13 );
        textView2.setPadding(10,0,10,0);
        textView2.setText(
                "Desplace el marcador en el mapa hasta su lugar de origen, este sera el punto de recogida por el Taxi.\n" +
                        "\nIndique un punto de referencia que facilite su recogida sin inconvenientes.\n" );

        Space space = new Space( getContext() );
        space.setLayoutParams( new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 20 ) );

        Space space2= new Space( getContext() );
        space2.setLayoutParams( new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 20 ) );

        Button btOK = new Button( getContext() );
        btOK.setText("Aceptar");
        btOK.setTextSize( 13 );
        btOK.setBackgroundColor( Color.parseColor("#838383") );
        btOK.setTextColor( Color.WHITE );

        final CheckBox checkBox = new CheckBox( getContext() );
        checkBox.setText("No volver a mostrar");
        checkBox.setChecked( false );
        checkBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton,
                                                 boolean b) {
                        Aplicacion.Put( getContext(), "VentanaOrigen", b );
                    }
                } );


        btOK.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        frame_layout.removeView(layout_informacion_origen);
                    }
                });

        layout_informacion_origen.addView(textView );
        layout_informacion_origen.addView(space );
        layout_informacion_origen.addView(textView2 );
        layout_informacion_origen.addView( checkBox );
        layout_informacion_origen.addView(space2 );
        layout_informacion_origen.addView(btOK);

        frame_layout.addView( layout_informacion_origen );
    }

    /**
     * The same help panel for the destination, stored under VentanaDestino.
     */
    public void mostrarVentanaInformacionDestino(){

        if( getContext() == null )
            return;

        if( layout_informacion_destino != null)
            frame_layout.removeView(layout_informacion_destino);

        layout_informacion_destino = new LinearLayout( getContext() );
        layout_informacion_destino.setOrientation( LinearLayout.VERTICAL );
        layout_informacion_destino.setBackgroundColor( Color.WHITE );

        int w = AppAplicacion.width;
        int x = (w * 3)/100;
        w = w-x;

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams( w, FrameLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
        layoutParams.setMargins( 5, 5, 5, 5 );
        layout_informacion_destino.setLayoutParams( layoutParams );
        layout_informacion_destino.setPadding(5, 5, 5, 5);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            layout_informacion_destino.setElevation( 20 );

        TextView textView = new TextView( getContext() );
        textView.setLayoutParams( new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) );
        textView.setTextSize( 13 );
        textView.setText("Lugar de Destino");
        textView.setTextColor( Color.BLACK );
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );

        TextView textView2 = new TextView( getContext() );
        textView2.setLayoutParams( new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) );
        textView2.setTextSize( 13 );
        textView2.setPadding(10,0,10,0);
        textView2.setText(
                "Desplace el marcador en el mapa hasta su lugar de destino, este permitira calcular el valor de su Tarifa.\n" +
                        "\n");

        Space space = new Space( getContext() );
        space.setLayoutParams( new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 20 ) );

        Space space2= new Space( getContext() );
        space2.setLayoutParams( new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 20 ) );

        Button btOK = new Button( getContext() );
        btOK.setText("Aceptar");
        btOK.setTextSize( 13 );
        btOK.setBackgroundColor( Color.parseColor("#838383") );
        btOK.setTextColor( Color.WHITE );

        final CheckBox checkBox = new CheckBox( getContext() );
        checkBox.setText("No volver a mostrar");
        checkBox.setChecked( false );
        checkBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton,
                                                 boolean b) {
                        Aplicacion.Put( getContext(), "VentanaDestino", b );
                    }
                } );

        btOK.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        frame_layout.removeView(layout_informacion_destino);
                    }
                });

        layout_informacion_destino.addView(textView );
        layout_informacion_destino.addView(space);
        layout_informacion_destino.addView(textView2 );
        layout_informacion_destino.addView( checkBox );
        layout_informacion_destino.addView(space2 );
        layout_informacion_destino.addView(btOK );

        frame_layout.addView( layout_informacion_destino );
    }

    /**
     * Cancel-reason panel over the en-route panel. Si resets the request, removes every trip panel
     * and sends viajes/detener with the chosen reason; No just closes this panel.
     */
    public void mostrarVentanaCancelarViaje(){

        if( getContext() == null )
            return;

        if( layout_cancelar != null)
            frame_layout.removeView( layout_cancelar );

        layout_cancelar = new LinearLayout( getContext() );
        layout_cancelar.setOrientation( LinearLayout.VERTICAL );
        layout_cancelar.setBackgroundColor( Color.WHITE );

        int w = AppAplicacion.width;
        int x = (w * 3)/100;
        w = w-x;

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams( w, FrameLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins( 5, 5, 5, 5 );
        layout_cancelar.setLayoutParams( layoutParams );
        layout_cancelar.setPadding( 5, 5, 5, 5 );

        TextView textView = new TextView(getContext());
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextSize(13);
        textView.setText("¿Desea cancelar el viaje?");
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextAlignment( View.TEXT_ALIGNMENT_CENTER );

        final RadioGroup radioGroup = new RadioGroup(getContext());
        radioGroup.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final RadioButton rbOpcion1 = new RadioButton(getContext());
        rbOpcion1.setText( "El Taxi se encuentra muy lejos" );
        rbOpcion1.setTextSize( 12 );
        final RadioButton rbOpcion2 = new RadioButton(getContext());
        rbOpcion2.setText( "No me siento seguro" );
        rbOpcion2.setTextSize( 12 );
        final RadioButton rbOpcion3 = new RadioButton(getContext());
        rbOpcion3.setText( "Otro motivo" );
        rbOpcion3.setTextSize( 12 );
        final RadioButton rbOpcion4 = new RadioButton(getContext());
        rbOpcion4.setText( "Tarifa muy alta" );
        rbOpcion4.setTextSize( 12 );

        // Shown in the order 1, 2, 4, 3, so "Otro motivo" is last; the codes follow the option,
        // not its position.
        radioGroup.addView(rbOpcion1);
        radioGroup.addView(rbOpcion2);
        radioGroup.addView(rbOpcion4);
        radioGroup.addView( rbOpcion3 );

        // "Otro motivo" is preselected, so without a choice the reason sent is "3".
        rbOpcion3.setChecked( true );

        Space space = new Space(getContext());
        space.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 20));

        Space space2 = new Space(getContext());
        space2.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 20));

        LinearLayout layout_botones = new LinearLayout( getContext() );
        layout_botones.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );

        final Button btSi = new Button( getContext() );
        btSi.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );
        btSi.setText("Si");
        btSi.setTextSize(13);
        btSi.setTypeface(null, Typeface.BOLD);
        btSi.setBackgroundColor( Color.RED );
        btSi.setTextColor( Color.WHITE );
        btSi.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        frame_layout.removeView(layout_cancelar);

                        // iniVariables clears only the stored trip id and state; the ViajeActual_*
                        // fields that viajes/detener needs are untouched, so the stop below still
                        // names this trip.
                        iniVariables();

                        frame_layout.removeView( layout_datosviaje );
                        frame_layout.removeView( layout_enespera );

                        frame_layout.removeView( layout_progress );

                        frame_layout.removeView( layout_encurso );

                        limpiarLayout();

                        AppConexion.VIAJE_ESPERA = false;
                        AppConexion.VIAJE_ORIGEN = false;
                        AppConexion.ESPERANDO_CONDUCTOR = false;

                        String motivo_cancelacion = "";

                        // Reason codes: "1" taxi too far, "2" not feeling safe, "3" other, "4"
                        // fare too high.
                        if( radioGroup.getCheckedRadioButtonId() == rbOpcion1.getId() ){
                            motivo_cancelacion = "1";
                        }else if( radioGroup.getCheckedRadioButtonId() == rbOpcion2.getId() ){
                            motivo_cancelacion = "2";
                        }else if( radioGroup.getCheckedRadioButtonId() == rbOpcion3.getId() ){
                            motivo_cancelacion = "3";
                        }else if( radioGroup.getCheckedRadioButtonId() == rbOpcion4.getId() ){
                            motivo_cancelacion = "4";
                        }

                        new AsyncDetenerViaje().execute( motivo_cancelacion );
                        AppConexion.SOLICITANDO_VIAJE = false;
                        mostrarVentanaSolicitar();
                    }
                });
        Button btNo = new Button( getContext() );
        btNo.setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );
        btNo.setText("No");
        btNo.setTypeface(null, Typeface.BOLD);
        btNo.setTextSize(13);
        btNo.setBackgroundColor( Color.BLUE );
        btNo.setTextColor( Color.WHITE );
        layout_botones.addView( btSi );
        layout_botones.addView( btNo );

        btNo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        frame_layout.removeView(layout_cancelar);
                    }
                }
        );

        layout_cancelar.addView(textView);
        layout_cancelar.addView(space);
        layout_cancelar.addView(radioGroup);
        layout_cancelar.addView(space2);
        layout_cancelar.addView(layout_botones);

        frame_layout.addView(layout_cancelar);
    }

    /**
     * Picks a taxi icon by direction of travel from the previous position to the new one. No
     * previous fix (both 0) or no movement gives T0; a pure north-south or east-west move gives
     * that axis's icon. For a diagonal move each axis's share of the combined change decides:
     * above 98 gives the axis icon, each band of 10 below moves 9 units toward the diagonal, and
     * an even split gives the 45-degree icon.
     */
    public BitmapDescriptor calcularDirImagen( double latRecibida, double lonRecibida, double latAnt, double lonAnt ){

        BitmapDescriptor icono_dir=null;

        // --------------------------------------------------

        if( latAnt == 0 && lonAnt ==0 ){
            icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T0 );
        }else if( lonRecibida == lonAnt && latRecibida == latAnt ) {
            icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T0 );

        }else if( lonRecibida == lonAnt && latRecibida !=  latAnt ){

            if( latRecibida < latAnt ){ // va hacia el sur
                icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T180 );
            }else icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T0 ); // va hacia el norte

        }else if( lonRecibida != lonAnt && latRecibida == latAnt ){

            if( lonRecibida < lonAnt  ){ // va hacia el oeste
                icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T270 );
            }else icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T90 ); //va hacia el este

        }else if( lonRecibida != lonAnt && latRecibida !=  latAnt ){

            // Deltas are differences of absolute values made positive, so only their sizes matter;
            // the branches below take the quadrant from the signed comparisons.
            double lonCalc = Math.abs( lonRecibida ) - Math.abs( lonAnt );
            double latCalc = Math.abs( latRecibida ) - Math.abs( latAnt );

            double latToAbs = Math.abs( latCalc );    // absoluto
            double lonToAbs = Math.abs( lonCalc );

            if( lonRecibida <  lonAnt && latRecibida < latAnt ){    //  va para el sur oeste

                // Example: south-west with a latitude change of 0.00095 and a longitude change of
                // 0.00005 gives shares of 95 and 5; 95 is above 90 but not 98, so the icon is
                // T189.
                double total = latToAbs + lonToAbs;
                double porc_lat = (latToAbs / total)*100;   // porcentaje del delta latitud respecto al total
                double porc_lon = (lonToAbs / total)*100;   // porcentaje del delta longitud respecto al total

                if( porc_lat == porc_lon ){
                    icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T225);
                }else if( porc_lat > porc_lon  ){

                    if( porc_lat > 98 ) {
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T180);
                    }else if( porc_lat > 90 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T189);
                    }else if( porc_lat > 80 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T198);
                    }else if( porc_lat > 70 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T207);
                    }else if( porc_lat > 60 ) {
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T216);
                    }else if( porc_lat > 50 ) {
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T225);
                    }

                }else if( porc_lon > porc_lat ){

                    if( porc_lon > 98 ) {
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T270);
                    }else if( porc_lon > 90 ) {
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T261);
                    }else if( porc_lon > 80 ) {
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T252 );
                    }else if( porc_lon > 70 ) {
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T243 );
                    }else if( porc_lon > 60 ) {
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T234 );
                    }else if( porc_lon > 50 ) {
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T225 );
                    }
                }

            }else if( lonRecibida <  lonAnt && latRecibida > latAnt ){  // va para el norte oeste

                double total = (latToAbs + lonToAbs);
                double porc_lat = (latToAbs / total)*100;
                double porc_lon = (lonToAbs / total)*100;

                if( porc_lat == porc_lon ){
                    icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T315);
                }else if( porc_lat > porc_lon  ){

                    if( porc_lat > 98 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T360);
                    }else if( porc_lat > 90 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T351);
                    }else if( porc_lat > 80 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T342);
                    }else if( porc_lat > 70 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T333);
                    }else if( porc_lat > 60 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T324);
                    }else if( porc_lat > 50 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T315);
                    }

                }else if( porc_lon > porc_lat ){

                    if( porc_lon > 98 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T270);
                    }else if( porc_lon > 90 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T279);
                    }else if( porc_lon > 80 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T288);
                    }else if( porc_lon > 70 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T297);
                    }else if( porc_lon > 60 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T306);
                    }else if( porc_lon > 50 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T315);
                    }
                }

            }
            else if( lonRecibida >  lonAnt && latRecibida < latAnt ){  // va para el sur este

                double total = (latToAbs + lonToAbs);
                double porc_lat = (latToAbs / total)*100;
                double porc_lon = (lonToAbs / total)*100;

                if( porc_lat == porc_lon ){
                    icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T135);
                }else if( porc_lon > porc_lat ){

                    if( porc_lon > 98 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T90);
                    }else if( porc_lon > 90 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T99);
                    }else if( porc_lon > 80 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T108);
                    }else if( porc_lon > 70 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T117);
                    }else if( porc_lon > 60 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T126);
                    }else if( porc_lon > 50 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T135);
                    }

                }else if( porc_lat > porc_lon ){

                    if( porc_lat > 98 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T180);
                    }else if( porc_lat > 90 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T171);
                    }else if( porc_lat > 80 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T162);
                    }else if( porc_lat > 70 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T153);
                    }else if( porc_lat > 60 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T144);
                    }else if( porc_lat > 50 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T135);
                    }
                }

            }else if( lonRecibida >  lonAnt && latRecibida > latAnt ){  // va para el norte este

                double total = (latToAbs + lonToAbs);
                double porc_lat = (latToAbs / total)*100;
                double porc_lon = (lonToAbs / total)*100;

                if( porc_lat == porc_lon ){
                    icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T45);
                }else if( porc_lat > porc_lon ){

                    if( porc_lat > 98 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T0);
                    }else if( porc_lat > 90 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T9);
                    }else if( porc_lat > 80 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T18);
                    }else if( porc_lat > 70 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T27);
                    }else if( porc_lat > 60 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T36);
                    }else if( porc_lat > 50 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T45);
                    }

                }else if( porc_lat < porc_lon ){

                    if( porc_lon > 98 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T90);
                    }else if( porc_lon > 90 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T81);
                    }else if( porc_lon > 80 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T72);
                    }else if( porc_lon > 70 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T63);
                    }else if( porc_lon > 60 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T54);
                    }else if( porc_lon > 50 ){
                        icono_dir = BitmapDescriptorFactory.fromResource( ICON_TAXI_T45 );
                    }
                }
            }
        }
        return icono_dir;
    }

    /**
     * Takes every trip panel off frame_layout by reference; the request button, confirmation,
     * cancel-reason and help panels are left where they are.
     */
    public void limpiarLayout(){
        frame_layout.removeView( layout_origen );
        frame_layout.removeView( layout_destino);
        frame_layout.removeView( layout_enespera );
        frame_layout.removeView( layout_encurso);
        frame_layout.removeView( layout_encurso_taxi );
        frame_layout.removeView( layout_progress );
        frame_layout.removeView( layout_datosviaje );
    }

    /**
     * Asks the Directions web service for a route and returns it as a map:
     * "latLngLinkedListTrayecto" holds the first route's decoded overview points, while
     * "distancia" and "duracion" are summed over its legs. The call blocks on the network, so it
     * must run off the UI thread. A non-200 answer or any exception gives an empty map.
     */
    public HashMap initGoogleDirections(
            String latorigen, String lonorigen,
            String latdestino, String londestino ){

        String url = "https://maps.googleapis.com/maps/api/directions/json?";

        StringBuilder sb = new StringBuilder(url);

        String origen = "origin=" + latorigen + "," + lonorigen;
        String destino = "destination=" + latdestino+ "," + londestino;
        // The waypoints list repeats origin and destination with optimize:true; sensor=false is
        // passed as written.
        String sensor = "sensor=false&waypoints=optimize:true|"+
                latorigen+ "," +
                lonorigen + "||" +
                latdestino+ "," +
                londestino;

        // Agregamos origen
        sb.append(origen+"&");
        // Destino
        sb.append(destino+"&");
        // Sensor
        sb.append(sensor);
        //Parametros
        sb.append("&");
        sb.append("key=YOUR_API_KEY");

        HashMap hashMap = new HashMap();

        try{
            URL url2 = new URL( sb.toString() );
            //Abrir la conexion
            HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
            //Setear el USER AGENT
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux: Android 7.0; es-ES) HTTP");
            // getResponseCode performs the request; the body is read only for HTTP 200.
            int response = connection.getResponseCode();

            // -----------------------------
            StringBuilder sbResult = new StringBuilder();

            if(response == HttpURLConnection.HTTP_OK) {

                BufferedInputStream in = new BufferedInputStream( connection.getInputStream() );
                BufferedReader r = new BufferedReader( new InputStreamReader(in) );

                int read;
                // Reads one character at a time until end of stream, then parses the whole body as
                // JSON.
                while( (read = r.read()) != -1 ) {
                    sbResult.append((char) read);
                }

                JSONObject jsonRoot = new JSONObject(sbResult.toString());
                JSONArray array_routes = jsonRoot.getJSONArray("routes");
                LinkedList<LatLng> polypoints_google_linkedlist = null;

                int distancia = 0;
                int duracion = 0;

                // Only the first route is used; with no routes the point list stays null and both
                // totals stay 0.
                if( array_routes.length() > 0 ) {

                    String poly_points = array_routes.getJSONObject(0).getJSONObject("overview_polyline").getString("points");
                    polypoints_google_linkedlist = ejecutarPolyline( poly_points );

                    if ( array_routes.getJSONObject(0).has("legs") ) {

                        JSONArray array_legs = array_routes.getJSONObject(0).getJSONArray("legs");

                        for (int i = 0; i < array_legs.length(); i++) {

                            JSONObject leg = array_legs.getJSONObject(i);

                            if (leg.has("distance") && leg.has("duration")) {

                                JSONObject jsonDistance = leg.getJSONObject("distance");
                                JSONObject jsonDuration = leg.getJSONObject("duration");

                                String distance = jsonDistance.get("value").toString();
                                String duration = jsonDuration.get("value").toString();

                                // Leg values are metres and seconds; two legs of 1200 m/180 s and
                                // 800 m/120 s give 2000 and 300.
                                distancia = distancia + Integer.parseInt( distance );
                                duracion = duracion + Integer.parseInt( duration );
                            }
                        }
                    }
                }

                connection.disconnect();

                hashMap.put( "latLngLinkedListTrayecto", polypoints_google_linkedlist );
                hashMap.put( "distancia", distancia );
                hashMap.put( "duracion", duracion );
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return hashMap;
    }

    /**
     * Decodes the encoded-polyline format: each coordinate is a run of characters, each minus 63
     * giving 5 data bits plus a continuation bit (0x20); the low bit of the joined value marks a
     * negative delta, and the deltas add up to coordinates in units of 0.00001 degree. Example:
     * "A@" gives 'A' = 2, delta +1, and '@' = 1, delta -1, so one point (0.00001, -0.00001).
     */
    public LinkedList<LatLng> ejecutarPolyline( String encodedPoints ){

        LinkedList<LatLng> list = new LinkedList<LatLng>();
        int index = 0, len = encodedPoints.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Reading past the end throws StringIndexOutOfBoundsException, so the input has to
                // hold complete latitude-longitude pairs.
                b = encodedPoints.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Zig-zag sign: an odd value v stands for ~(v >> 1), so 3 gives -2, while 4 gives 2.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encodedPoints.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            LatLng p = new LatLng( lat/100000D,
                     lng/100000D );

            list.add(p);
        }

        return list;
    }

    /**
     * Formats the stored route distance and duration into the en-route panel as "value unit/value
     * unit", truncating by integer division: 2500 metres and 750 seconds show as "2 kms/12 min".
     */
    public void asignarTiempoDuracionTranscurrido(){

        int dato = distancia;
        int valorDistancia = dato;
        int valorDuracion;

        String sufijoD = "";
        String sufijoT = "";

        // Below 1000 metres the value stays in metres: 850 shows as "850 mts".
        if( dato < 1000 ){
            sufijoD = " mts";
        }else{
            sufijoD = " kms";
            valorDistancia = dato/1000;
        }

        dato = duracion;
        valorDuracion = dato;

        // Time bands: up to 59 seconds in "seg", 60 to 3599 in whole minutes, 3600 and above in
        // whole hours, so 5400 shows "1 h".
        if( dato < 60 ){
            sufijoT = " seg";
        }else if( dato < 3600 ){
            valorDuracion = dato / 60;
            sufijoT = " min";
        }else if( dato >= 3600 ){
            valorDuracion = dato/3600;
            sufijoT = " h";
        }

        // Written only when the en-route panel has been built.
        if( tvDistanciaValor!= null )
            tvDistanciaValor.setText( String.valueOf( valorDistancia )+
                    sufijoD+
                    "/"+
                    String.valueOf( valorDuracion )+
                    sufijoT );

        int horas =0;
        int minutos = 0;
        int segundos = 0;

        horas = contador_segundos_viaje / 3600;

        minutos = (contador_segundos_viaje - (horas*3600))/60;

        segundos = (contador_segundos_viaje -( (horas*3600)+(minutos*60) ));

        String strMinutos = "";
        String strSegundos = "";

        if( minutos < 10 )
            strMinutos = "0".concat( String.valueOf( minutos ) );
        else strMinutos = String.valueOf( minutos );

        if( segundos < 10 )
            strSegundos = "0".concat( String.valueOf( segundos ) );
        else strSegundos = String.valueOf( segundos );
    }

    /**
     * Returns how many degrees of latitude taxi markers are drawn south of their true position at
     * the current rounded zoom. The offset grows as the map zooms out, from 0.000035 at 20 to
     * 0.0031 at 13, and is 0 for any other zoom, such as 10 to 12.
     */
    public double valor_restar_posicionamiento(){

        double valor_restar = 0;

        /*
        20  -     0.000035
        19  -     0.000039
        18  -     0.000163
        17  -     0.000200
        16  -     0.000460
        15  -     0.000900
        14  -     0.001600
        13  -     0.003100 */

        if( zoom_principal_mapa == 20 )
            valor_restar = 0.000035;
        else if( zoom_principal_mapa == 19 )
            valor_restar = 0.000039;
        else if( zoom_principal_mapa == 18 )
            valor_restar = 0.000163;
        else if( zoom_principal_mapa == 17 )
            valor_restar = 0.000200;
        else if( zoom_principal_mapa == 16 )
            valor_restar = 0.000460;
        else if( zoom_principal_mapa == 15 )
            valor_restar = 0.000900;
        else if( zoom_principal_mapa == 14 )
            valor_restar = 0.001600;
        else if( zoom_principal_mapa == 13 )
            valor_restar = 0.003100;

        return valor_restar;
    }

    /**
     * Marker drags are not acted on; the origin marker is created non-draggable.
     */
    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    /**
     * Runs whenever the camera stops. The zoom is rounded half-up, so 16.5 becomes 17 and 16.4
     * becomes 16, for the taxi offset table.
     */
    @Override
    public void onCameraIdle() {

        float zoomTemporal = googleMap.getCameraPosition().zoom;
        zoom_principal_mapa = Math.round(zoomTemporal);

        // While the origin is being picked, the centre the move listener stored is turned into an
        // address for etOrigen.
        if( AppConexion.VIAJE_ORIGEN ){
            new DireccionWS().execute(
                    String.valueOf(latitud),
                    String.valueOf(longitud),
                    "Origen" );
        }

        // While the destination is being adjusted, likewise for etDestino; each stop starts a new
        // request.
        if( AppConexion.DESTINO_MANUAL ){
            new DireccionWS().execute(
                    String.valueOf(latitud_destino),
                    String.valueOf(longitud_destino),
                    "Destino" );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Reverse-geocodes a point through google/geocode. Parameters are latitude, longitude and
     * "Origen" or "Destino"; on estado 1 the returned direccion replaces the text of etOrigen or
     * etDestino.
     */
    private class DireccionWS extends AsyncTask<String, Integer, String> {

        private int respuesta = 1;
        String datos_direccion;
        String tipo_ventana;

        public DireccionWS(){

            datos_direccion = "";
            tipo_ventana = "";
        }

        @Override
        protected String doInBackground( String... params ){

            // The label is kept for onPostExecute to choose the field.
            tipo_ventana = params[2];

            RequestParams requestParams = new RequestParams();
            requestParams.put("LATITUD", params[0] );
            requestParams.put("LONGITUD", params[1] );

            try{
                // SyncHttpClient runs the request and its callback before post returns, so
                // respuesta and datos_direccion are set by the time doInBackground ends.
                SyncHttpClient client = new SyncHttpClient();

                client.post( Config.URL_REST+"google/geocode", requestParams,
                        new AsyncHttpResponseHandler( Looper.myLooper()) {

                    @Override
                    public void onSuccess( int statusCode,
                                           Header[] headers, byte[] responseBody ) {

                        String cadena = new String( responseBody );
                        System.out.println("Response: " + cadena );

                        try {

                            JSONObject jsonObject = new JSONObject( cadena );
                            respuesta = jsonObject.getInt("estado");

                            // Any other estado leaves the address empty, and onPostExecute then
                            // leaves the field alone.
                            if( respuesta == 1 ){
                                datos_direccion = jsonObject.getString("direccion");
                            }else{
                                datos_direccion = "";
                            }

                        } catch (Exception e) {
                            // Unparsable replies and HTTP failures both mark -1.
                            respuesta = -1;
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure( int statusCode,
                                           Header[] headers, byte[] responseBody, Throwable error) {
                        respuesta = -1;
                        System.out.println("onFailure:"+statusCode);
                    }
                });

            }catch( Exception e){
                respuesta = -10;
                System.out.println("Exception:"+e);
            }
            return null;
        }

        @Override
        protected void onPostExecute( String datos ){

            super.onPostExecute( datos );

            // Writes into the current etOrigen or etDestino, whichever panel instance is showing.
            if( respuesta == 1 ){

                if( tipo_ventana.equals( "Origen" ) )
                    etOrigen.setText( datos_direccion );

                else if( tipo_ventana.equals( "Destino" ) )
                    etDestino.setText( datos_direccion );
            }
        }
    }

    /**
     * The ticker's per-second step. Its background part does nothing; onPostExecute runs on the UI
     * thread and, outside a request, redraws the user and nearby taxis every tick, while during a
     * request it runs the current step only when a redraw was asked for and the tick is a multiple
     * of CANTIDAD_SEGUNDOS.
     */
    private class AsyncMiTaxi extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute( Integer datos ){

            super.onPostExecute( datos );

            // Nothing is drawn before onMapReady stores the map.
            if( googleMap == null )
                return;

            if( !AppConexion.SOLICITANDO_VIAJE ) {

                // Outside a request the waiting counter is cleared, tabs are unlocked and the step
                // goes back to 0.
                contador_segundos_servicio = 0;
                AppConexion.PERMITIR_CAMBIAR_PESTANAS = true;
                AppConexion.NUMERO_ACTIVIDAD_VIAJE = 0;
                AppConexion.REDIBUJAR_MAPA = true;

                // The pickup point follows the stored GPS fix only when ACTUALIZAR_LATLON is set;
                // otherwise the last panned origin stays.
                if( AppConexion.ACTUALIZAR_LATLON ){
                    latitud = Aplicacion.GetDouble( getContext(), "GPS_LATITUD" );
                    longitud = Aplicacion.GetDouble( getContext(), "GPS_LONGITUD" );
                }

                dibujarUsuario();
                dibujarTaxis();

                // Route lines from a finished or cancelled trip are removed on each idle tick.
                eliminarLineaTaxiUsuario();
                eliminarLineaTrayecto();
            }else{

                AppConexion.PERMITIR_CAMBIAR_PESTANAS = false;

                if( AppConexion.REDIBUJAR_MAPA ){
                    // Example: with CANTIDAD_SEGUNDOS 5 and a redraw asked for at tick 12, the
                    // step runs at tick 15; with 1 it runs on the next tick.
                    if ( contadorThread % AppConexion.CANTIDAD_SEGUNDOS == 0 ) {

                        switch (AppConexion.NUMERO_ACTIVIDAD_VIAJE) {
                        case 0:         // mapa principal

                            limpiarMapa();
                            dibujarUsuario();
                            dibujarTaxis();

                            break;

                        case 1:     // Destino

                            dibujarTaxis();

                            break;

                        case 2: // Origen

                            dibujarTaxis();
                            break;

                        case 3: // Esperando Conductor que acepte el viaje

                            // Adds the current interval before it is reset to 1 below; once the
                            // sum passes 200 the search is given up.
                            contador_segundos_servicio = contador_segundos_servicio +
                                    AppConexion.CANTIDAD_SEGUNDOS;
                            dibujarTaxis();
                            // Each run asks the server whether a driver took the trip; its result
                            // may switch to the en-route panel.
                            new AsyncAsignacionTaxi().execute();

                            if( contador_segundos_servicio > 200 ){
                                mostrarVentanaTiempoExpiradoBusqueda();
                            }else{
                                new AsyncEstadoViaje().execute();
                            }
                            break;

                        case 4: // Taxi en camino

                            // Steps 4 and 5 check the stored trip state and keep the camera on the
                            // driver at zoom 16.
                            new AsyncEstadoViaje().execute();
                            dibujarTaxi(true);
                            break;

                        case 5: // Viaje en curso

                            new AsyncEstadoViaje().execute();
                            dibujarTaxi(true);
                            break;

                        case 11:
                            dibujarTaxis();
                            break;

                        // Step 99 ends the request and removes the trip panels; the rating or
                        // cancelled dialog was already shown by whoever set 99.
                        case 99:

                            AppConexion.SOLICITANDO_VIAJE = false;
                            limpiarLayout();
                            break;
                        }

                        // Each requested redraw runs once: the flag is cleared and the interval
                        // reset to 1 until a panel or a poll asks again.
                        AppConexion.REDIBUJAR_MAPA = false;
                        AppConexion.CANTIDAD_SEGUNDOS = 1;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the trip state kept under APP_VAR_ESTADO_VIAJE: "I" means started, "T" finished,
     * "CA" or "CI" cancelled. An empty state, as after iniVariables removes it, does nothing and
     * asks for no redraw.
     */
    private class AsyncEstadoViaje extends AsyncTask<String, Void, Integer> {

        private int respuesta = 0;
        private String estado = "";

        @Override
        protected Integer doInBackground(String... params) {
            return null;
        }

        public AsyncEstadoViaje(){}

        @Override
        protected void onPostExecute( Integer datos ){

            super.onPostExecute( datos );

            // Read on the UI thread in onPostExecute, since the background step does nothing.
            estado = Aplicacion.GetString( getContext(), Aplicacion.APP_VAR_ESTADO_VIAJE);

            if( !estado.equals( "" ) ) {

                // Any stored state asks for another redraw, so polling carries on while a state is
                // stored.
                AppConexion.REDIBUJAR_MAPA = true;

                if (estado.equals("I")) {

                    // Step 5 with a 5-tick interval: the next poll comes on the next multiple of
                    // 5.
                    AppConexion.NUMERO_ACTIVIDAD_VIAJE = 5;
                    AppConexion.CANTIDAD_SEGUNDOS = 5;
                    asignarTiempoDuracionTranscurrido();
                    AppConexion.VIAJE_INICIADO = true;

                    // The en-route panel exists only after mostrarVentanaEnCurso; once it does,
                    // the driver-to-user line is swapped for the registration route and the banner
                    // shows the plate.
                    if (etEstadoViajeCurso != null) {

                        eliminarLineaTaxiUsuario();
                        dibujarLineaTrayecto();

                        tvTaxi.setText("Viaje en curso \u25cf Taxi \u25cf " + AppConexion.getMatricula());
                        tvTaxi.setTextColor( Color.RED );

                        etEstadoViajeCurso.setTextColor(Color.parseColor("#1A5E81"));
                    }
                }else if (estado.equals("T")) { // Calificar conductor

                    // Finished: panels are cleared, step 99 ends the request at the next redraw,
                    // and the rating dialog opens with the trip's figures and the driver's picture
                    // path.
                    limpiarLayout();
                    AppConexion.NUMERO_ACTIVIDAD_VIAJE = 99;
                    AppConexion.SOLICITANDO_VIAJE = false;
                    mostrarVentanaCalificacion(
                            AppConexion.viaje_actual.getId(),
                            AppConexion.conductor_actual.getNombres(),
                            AppConexion.viaje_actual.getTarifa_estado(),
                            AppConexion.viaje_actual.getTarifa_valor(),
                            AppConexion.viaje_actual.getTarifa_bono(),
                            AppConexion.viaje_actual.getTarifa_recargo(),
                            AppConexion.conductor_actual.getImagen_path()+
                                    AppConexion.conductor_actual.getImagen_perfil()
                    );
                    // iniVariables removes the stored state, so the following polls find it empty
                    // and stop reacting.
                    iniVariables();
                }else if (estado.equals("CA") || estado.equals("CI")) {

                    // Cancelled, under either code: the user is told and the request is reset.
                    AppConexion.NUMERO_ACTIVIDAD_VIAJE = 99;
                    System.out.println("mostrarVentanaViajeCancelado(2);");
                    mostrarVentanaViajeCancelado();
                    AppConexion.SOLICITANDO_VIAJE = false;
                    limpiarLayout();
                    iniVariables();
                }

            }
        }
    }

    /**
     * Stops the current trip through viajes/detener, sending ViajeActual_* and a reason code as
     * its single parameter: "0" when the user cancels before a driver comes, "99" when the search
     * expired, "1" to "4" from the cancel panel.
     */
    private class AsyncDetenerViaje extends AsyncTask<String, Void, Integer> {

        private int respuesta = 0;

        @Override
        protected Integer doInBackground( String... params ) {

            RequestParams requestParams = new RequestParams();

            requestParams.put("CLAVE_API", AppCliente.getClave_api() );
            requestParams.put("IDVIAJE", ViajeActual_ID );
            requestParams.put("ESTADO", ViajeActual_ESTADO );
            requestParams.put("IDCONDUCTOR", ViajeActual_IDCONDUCTOR );
            requestParams.put("IDBONO", ViajeActual_IDBONO );
            requestParams.put("MOTIVO", params[0] );

            try{
                SyncHttpClient client = new SyncHttpClient();
                // The reply is handled before post returns; a failure leaves respuesta at 0.
                client.post( Config.URL_REST+"viajes/detener", requestParams,
                        new AsyncHttpResponseHandler(Looper.getMainLooper()) {

                            @Override
                            public void onSuccess( int i, Header[] headers, byte[] response ) {

                                String cadena = new String( response );

                                try{
                                    JSONObject jsonObject = new JSONObject( cadena );
                                    respuesta = jsonObject.getInt("estado");
                                }catch( Exception e ){
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onFailure( int statusCode, Header[] headers,
                                                   byte[] responseBody, Throwable error ) {
                            }
                        });
            }catch( Exception e ){
                respuesta = -10;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute( Integer datos ){

            super.onPostExecute( datos );
            // Only estado 1 clears the identifiers; a refusal or failure keeps them, so a later
            // stop can send them again.
            if( respuesta == 1 ){
                ViajeActual_ID = "";
                ViajeActual_ESTADO = "";
                ViajeActual_IDCONDUCTOR = "";
                ViajeActual_IDBONO = "";
            }
        }
    }

    /**
     * Registers a pending trip with the origin, destination, reference, bonus and taxi size. On
     * success it offers the fare dialog. Any other result offers a retry.
     */
    private class AsyncRegistrarServicio extends AsyncTask<String, Void, Integer> {

        /**
         * Shown from onPreExecute and dismissed at the start of onPostExecute, whatever the
         * outcome.
         */
        ProgressDialog progressDialog;
        private int respuesta = 0;
        String latitudTexto;
        String longitudTexto;
        String latitudDestinoTexto;
        String longitudDestinoTexto;
        String referencia = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Snapshots the UI values on the UI thread, so doInBackground works only on these
            // copies and on the bono and tamanoTaxi fields.
            direccionOrigen = etOrigen.getText().toString();
            direccionDestino = etDestino.getText().toString();

            latitudTexto = String.valueOf(latitud);
            longitudTexto = String.valueOf(longitud);
            latitudDestinoTexto = String.valueOf(latitud_destino);
            longitudDestinoTexto = String.valueOf(longitud_destino);
            referencia = etReferencia.getText().toString();

            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("Por favor espere...");
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... parametros) {

            RequestParams requestParams = new RequestParams();
            requestParams.put("CLAVE_API", AppCliente.getClave_api());
            requestParams.put("IDCLIENTE", AppCliente.getId());
            requestParams.put("DIRECCIONDE", direccionOrigen);
            requestParams.put("DIRECCIONPARA", direccionDestino);
            requestParams.put("LATITUD", latitudTexto);
            requestParams.put("LONGITUD", longitudTexto);
            requestParams.put("LATITUD_DESTINO", latitudDestinoTexto);
            requestParams.put("LONGITUD_DESTINO", longitudDestinoTexto);
            requestParams.put("REFERENCIA", referencia);
            requestParams.put("BONO", bono);
            requestParams.put("TIPO", tamanoTaxi);

            try {

            SyncHttpClient client = new SyncHttpClient();

            System.out.println("Inicia:"+System.currentTimeMillis());
            // The reply is handled before post returns, so respuesta is final when doInBackground
            // ends; the two prints time the call.
            client.post( Config.URL_REST+"viajes/registrar_nuevo_pendiente", requestParams,
                    new AsyncHttpResponseHandler(Looper.getMainLooper()) {

                @Override
                public void onSuccess(int i, Header[] headers, byte[] response) {
                    String cadena = new String(response);

                    try {
                        JSONObject jsonObject = new JSONObject(cadena);
                        respuesta = jsonObject.getInt("estado");

                        // Success builds a new viaje_actual; points, distancia and duracion are
                        // optional, and when missing the earlier values remain.
                        if (respuesta == 1) {
                            AppConexion.viaje_actual = new Viaje();
                            AppConexion.viaje_actual.loadJson(jsonObject.getJSONObject("viaje"));

                            if( jsonObject.has("points") )
                                latLngLinkedListTrayecto = ejecutarPolyline(jsonObject.getString("points"));

                            if( jsonObject.has("distancia") )
                                distancia = jsonObject.getInt("distancia");

                            if( jsonObject.has("duracion") )
                                duracion = jsonObject.getInt("duracion");

                        } else {
                            // A rejection clears viaje_actual, and onPostExecute then takes the
                            // retry path.
                            AppConexion.viaje_actual = null;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {

                }
            });
                System.out.println("Fin:"+System.currentTimeMillis());
            }catch( Exception e ){

                respuesta = -10;
                System.out.println("Exceptcion Rara:"+e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer datos) {
            super.onPostExecute(datos);

            progressDialog.dismiss();

            if (respuesta == 1) {
                frame_layout.removeView(layout_solicitar);

                // The trip id is stored under APP_VAR_ID_VIAJE; iniVariables removes it again when
                // the request ends.
                Aplicacion.Put(
                        getContext(),
                        Aplicacion.APP_VAR_ID_VIAJE,
                        AppConexion.viaje_actual.getId()
                );

                // The destination is saved as a place, so it appears in the list the next time the
                // destination panel opens.
                Places places1 = new Places();
                places1.setNombre( direccionDestino );
                places1.setLatitud( String.valueOf( latitud_destino ) );
                places1.setLongitud( String.valueOf( longitud_destino ) );

                Aplicacion.PutPlaces(
                        getContext(),
                        places1
                );

                // The fare dialog starts from the server's fare, which must be an integer string;
                // Accept confirms the value the user left in it, Cancel abandons the request.
                final TarifaDialog tarifaDialog = new TarifaDialog( getContext() );
                tarifaDialog.establecerTarifas(
                        Integer.parseInt(AppConexion.viaje_actual.getTarifa_valor())
                );

                tarifaDialog.setMensaje("Estimado usuario, ahora puedes cambiar el valor de la tarifa antes de solicitar el servicio:");

                final String IdViaje = AppConexion.viaje_actual.getId();

                tarifaDialog.setCancelarClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                tarifaDialog.dismiss();

                                AppConexion.VIAJE_ESPERA = false;
                                AppConexion.VIAJE_ORIGEN = false;
                                AppConexion.ESPERANDO_CONDUCTOR = false;
                                AppConexion.SOLICITANDO_VIAJE = false;

                                mostrarVentanaSolicitar();
                                iniVariables();
                            }
                        });

                tarifaDialog.setAceptarClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                new AsyncConfirmarTarifa().execute(
                                        IdViaje,
                                        String.valueOf( tarifaDialog.tarifa_final )
                                );

                                tarifaDialog.dismiss();
                            }
                        });

                tarifaDialog.show();

                // Runs right after show; the dialog's buttons act later, so viaje_actual already
                // carries distance and duration by then.
                AppConexion.viaje_actual.setDistancia( String.valueOf( distancia ) );
                AppConexion.viaje_actual.setDuracion( String.valueOf( duracion ) );

                // These identifiers let any later cancel name this trip in viajes/detener.
                ViajeActual_ID = AppConexion.viaje_actual.getId();
                ViajeActual_ESTADO = AppConexion.viaje_actual.getEstado();
                ViajeActual_IDCONDUCTOR = AppConexion.viaje_actual.getIdconductor();
                ViajeActual_IDBONO = AppConexion.viaje_actual.getId_bono();

            } else {
                // Any other result, a rejection or a failed request, lets the user try the
                // registration again or go back to the trip's data.
                final TaxiDialog taxiDialog = new TaxiDialog( getContext() );
                taxiDialog.setMensaje( "No fue posible registrar el servicio." );
                taxiDialog.setTextAceptar( "Reintentar" );
                taxiDialog.setTextCancelar( "Volver" );
                taxiDialog.setAceptarClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        taxiDialog.dismiss();
                        // A retry runs onPreExecute again, so it reads the current text fields
                        // afresh.
                        new AsyncRegistrarServicio().execute();
                    }
                });
                taxiDialog.setCancelarClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        taxiDialog.dismiss();
                        // Volver puts the confirmation panel back, which Confirm had removed.
                        frame_layout.addView( layout_informacion_viaje );
                    }
                });
                taxiDialog.show();
                System.out.println("Problemas con la conexion");
            }
        }
    }

    /**
     * Sends the fare the user chose to viajes/confirmar_tarifa. The value is written into
     * viaje_actual before the request, so the waiting panel shows it. On estado 1 the waiting
     * panel opens and SolicitarService starts; any other result tells the user and resets to the
     * request button.
     */
    private class AsyncConfirmarTarifa extends AsyncTask<String, Void, Integer> {

        private int respuesta = 0;

        @Override
        protected Integer doInBackground(String... params) {

            try {

                RequestParams requestParams = new RequestParams();
                requestParams.put("CLAVE_API", AppCliente.getClave_api() );
                requestParams.put("IDVIAJE", params[0] );
                requestParams.put("VALOR", params[1] );

                AppConexion.viaje_actual.setTarifa_valor(params[1]);

                SyncHttpClient client = new SyncHttpClient();
                client.post(Config.URL_REST + "viajes/confirmar_tarifa", requestParams,
                        new AsyncHttpResponseHandler(Looper.getMainLooper()) {

                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] response) {

                                String cadena = new String(response);

                                try {
                                    JSONObject jsonObject = new JSONObject(cadena);
                                    respuesta = jsonObject.getInt("estado");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                    byte[] responseBody, Throwable error) {

                                // HTTP failures mark -5, distinct from exceptions (-10); both lead
                                // to the not-confirmed path.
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
        protected void onPostExecute(Integer datos) {

            super.onPostExecute(datos);

            if (respuesta == 1) {
                // Step 3 set here starts the driver polling on the next tick.
                mostrarVentanaEnEspera();

                Intent i = new Intent(getContext(), SolicitarService.class);
                i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                // Needs an attached activity to start the service.
                getActivity().startService(i);
            }else{
                // Not confirmed: the user is told and taken back to the start, as when the fare
                // dialog is cancelled.
                final TaxiDialog taxiDialog = new TaxiDialog( getContext() );
                taxiDialog.setBCancelarVisible( false );
                taxiDialog.setMensaje( "No fue posible confirmar la tarifa, intente nuevamente." );
                taxiDialog.setAceptarClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        taxiDialog.dismiss();
                    }
                });
                taxiDialog.show();

                AppConexion.VIAJE_ESPERA = false;
                AppConexion.VIAJE_ORIGEN = false;
                AppConexion.ESPERANDO_CONDUCTOR = false;
                AppConexion.SOLICITANDO_VIAJE = false;

                mostrarVentanaSolicitar();
                iniVariables();
            }
        }
    }

    /**
     * Searches places through google/places with the origin coordinates and the typed text. On
     * estado 1 with results the names fill the list and placeResults is replaced in the same
     * order, so a tapped row's position picks the matching place. No results, a rejection or a
     * failure shows a notice and empties the list.
     */
    private class GooglePlaces extends AsyncTask<String, Void, Integer> {

        private String[] nombres;
        ProgressDialog progressDialog;
        private int respuesta = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("Por favor espere...");
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground( String... parametros ){

            RequestParams requestParams = new RequestParams();
            requestParams.put( "LATITUD", parametros[0] );
            requestParams.put( "LONGITUD", parametros[1] );
            requestParams.put( "KEYWORDS", parametros[2] );

            try{
                SyncHttpClient client = new SyncHttpClient();
                client.post( Config.URL_REST+"google/places", requestParams,
                        new AsyncHttpResponseHandler(Looper.getMainLooper()) {

                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] response) {

                                String cadena = new String(response);

                                try {
                                    JSONObject jsonObject = new JSONObject(cadena);

                                    respuesta =
                                            jsonObject.getInt("estado");

                                    if (respuesta == 1) {

                                        JSONArray jsonArray = jsonObject.
                                                getJSONArray("places");

                                        if (jsonArray.length() > 0) {

                                            nombres = new String[jsonArray.length()];
                                            // Built in step with nombres, index for index.
                                            placeResults =  new Places[jsonArray.length() ];

                                            for (int ii = 0; ii < jsonArray.length(); ii++) {
                                                nombres[ii] = jsonArray.getJSONObject(ii)
                                                        .getString("name");

                                                placeResults[ ii ] = new Places();
                                                placeResults[ ii ].loadJson(jsonArray.getJSONObject(ii));
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  byte[] responseBody, Throwable error) {

                            }
                        }   );

            }catch( Exception e ){
                respuesta = -10;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute( Integer datos ){

            super.onPostExecute( datos );

            // estado 1 with an empty places array leaves nombres null and takes the no-results
            // path.
            if( respuesta == 1 && nombres != null ){

                final ArrayAdapter<String> arrayAdapter =
                        new ArrayAdapter<String>(getContext(),
                                android.R.layout.simple_list_item_1, nombres );

                lista_resultado.setAdapter( arrayAdapter );

            }else{

                final TaxiDialog taxiDialog = new TaxiDialog( getContext() );
                taxiDialog.setBCancelarVisible( false );
                taxiDialog.setMensaje( "La búsqueda no arrojo resultados." );
                taxiDialog.setAceptarClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick( View view ) {
                                taxiDialog.dismiss();
                            }
                        });
                taxiDialog.show();

                // The list is emptied, while placeResults keeps its previous contents.
                lista_resultado.setAdapter( null );
            }

            // The progress dialog closes on every outcome.
            progressDialog.dismiss();
        }
    }

    /**
     * Polls viajes/consultarxusuario for the current trip. On estado 1 it refreshes viaje_actual,
     * the ViajeActual_* identifiers, the driver and the plate, then routes by the trip's estado:
     * "A" opens the en-route panel, "I" opens it as a trip under way, "T" the rating dialog, "CA"
     * or "CI" the cancelled notice. Any other estado changes nothing.
     */
    private class AsyncAsignacionTaxi extends AsyncTask<String, Void, Integer> {

        private int respuesta = 0;

        @Override
        protected Integer doInBackground(String... params) {

            RequestParams requestParams = new RequestParams();
            requestParams.put("CLAVE_API", AppCliente.getClave_api());
            // viaje_actual must be set, which registration ensures before step 3 begins.
            requestParams.put("IDVIAJE", AppConexion.viaje_actual.getId());

            try{

                SyncHttpClient client = new SyncHttpClient();
                client.post(Config.URL_REST + "viajes/consultarxusuario",
                        requestParams,
                        new AsyncHttpResponseHandler(Looper.getMainLooper()) {

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] response) {
                        String cadena = new String(response);

                        try {
                            JSONObject jsonObject = new JSONObject(cadena);
                            respuesta = jsonObject.getInt("estado");

                            if (respuesta == 1) {

                                // Each part of the reply is optional; a missing part keeps its
                                // previous value.
                                if( jsonObject.has("viaje") ) {

                                    AppConexion.viaje_actual.loadJson(
                                            jsonObject.getJSONObject("viaje"));

                                    ViajeActual_ID = AppConexion.viaje_actual.getId();
                                    ViajeActual_ESTADO = AppConexion.viaje_actual.getEstado();
                                    ViajeActual_IDCONDUCTOR = AppConexion.viaje_actual.getIdconductor();
                                    ViajeActual_IDBONO = AppConexion.viaje_actual.getId_bono();
                                }

                                if (jsonObject.has("conductor")) {
                                    AppConexion.conductor_actual = new Conductor();
                                    AppConexion.conductor_actual.loadJson(
                                            jsonObject.getJSONObject("conductor"));
                                }

                                if (jsonObject.has("matricula") ) {

                                    String matricula = jsonObject.getString("matricula");
                                    AppConexion.setMatricula(matricula);
                                }

                            }else{
                                // A non-1 estado drops the driver.
                                AppConexion.conductor_actual = null;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {

                    }
                });
            }catch( Exception e ){
                respuesta = -10;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer datos) {
            super.onPostExecute(datos);

            if( respuesta == 1 ){

                // A player is created for every successful poll; only the "A" and "I" branches
                // start it.
                final MediaPlayer mediaPlayer =
                        MediaPlayer.create( getContext(), R.raw.taxiquick);
                mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion( MediaPlayer mp ){
                        mp.release();
                    }
                });

                String estado = AppConexion.viaje_actual.getEstado();

                if( estado.equals("A") ){

                    // limpiarLayout first, so the waiting panel is gone before the en-route panel
                    // is built.
                    limpiarLayout();
                    mostrarVentanaEnCurso();
                    mediaPlayer.start();

                }else if( estado.equals("I") ){

                    limpiarLayout();
                    mostrarVentanaEnCurso();

                    // mostrarVentanaEnCurso set step 4; a trip already under way moves straight to
                    // 5 and its status line is updated.
                    AppConexion.NUMERO_ACTIVIDAD_VIAJE = 5;
                    asignarTiempoDuracionTranscurrido();

                    etEstadoViajeCurso.setText("Viaje en Curso");
                    etEstadoViajeCurso.setTextColor(Color.parseColor("#1A5E81"));

                    mediaPlayer.start();

                }else if( estado.equals("T") ){

                    limpiarLayout();

                    AppConexion.NUMERO_ACTIVIDAD_VIAJE = 99;
                    AppConexion.SOLICITANDO_VIAJE = false;

                    mostrarVentanaCalificacion(
                            AppConexion.viaje_actual.getId(),
                            AppConexion.conductor_actual.getNombres(),
                            AppConexion.viaje_actual.getTarifa_estado(),
                            AppConexion.viaje_actual.getTarifa_valor(),
                            AppConexion.viaje_actual.getTarifa_bono(),
                            AppConexion.viaje_actual.getTarifa_recargo(),
                            AppConexion.conductor_actual.getImagen_path()+
                                    AppConexion.conductor_actual.getImagen_perfil()
                    );

                }else if( estado.equals("CA") || estado.equals("CI") ){
                    System.out.println("Viaje Cancelado");

                    limpiarLayout();
                    AppConexion.NUMERO_ACTIVIDAD_VIAJE = 99;

                    System.out.println("mostrarVentanaViajeCancelado(1);");
                    mostrarVentanaViajeCancelado();

                    AppConexion.SOLICITANDO_VIAJE = false;
                }

                // A sound that was not started is released now; a started one when it ends.
                if( !mediaPlayer.isPlaying() )
                    mediaPlayer.release();

            }else{
                // Any non-1 result asks for another step-3 run in five ticks, which polls again.
                AppConexion.REDIBUJAR_MAPA = true;
                AppConexion.CANTIDAD_SEGUNDOS = 5;
            }
        }
    }

    /**
     * Sends the rating and comment for a trip to viajes/calificarconductor. The request-button
     * panel is already showing; on estado 1 it removes layout_calificacion and clears
     * CALIFICANDO_USUARIO.
     */
    private class AsyncCalificarViaje extends AsyncTask<String, Void, Integer> {

        int respuesta = 0;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog( getContext() );
            progressDialog.setMessage("Por favor espere...");
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... parametros) {

            RequestParams requestParams = new RequestParams();
            requestParams.put("CLAVE_API", AppCliente.getClave_api() );
            requestParams.put("IDVIAJE", parametros[0] );
            requestParams.put("CALIFICACION", parametros[1] );
            requestParams.put("MOTIVO", parametros[2] );

            try{

                SyncHttpClient client = new SyncHttpClient();
                client.post( Config.URL_REST+"viajes/calificarconductor", requestParams,
                        new AsyncHttpResponseHandler(Looper.getMainLooper()) {

                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] response) {

                                String cadena = new String(response);

                                try {

                                    JSONObject jsonObject = new JSONObject(cadena);
                                    respuesta = jsonObject.getInt("estado");

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  byte[] responseBody, Throwable error) {

                            }
                        });

            }catch( Exception e ){

                respuesta = -10;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer datos) {
            super.onPostExecute(datos);

            progressDialog.dismiss();

            if (respuesta == 1) {
                frame_layout.removeView(layout_calificacion);
                AppConexion.CALIFICANDO_USUARIO = false;
            }
        }
    }
}
