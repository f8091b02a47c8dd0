/*
 * Drives the whole trip request flow on the main map screen against the test server: searching for
 * a taxi, picking origin and destination, choosing a fare, waiting for a driver, following the
 * trip and rating it. It also covers cancellations, expiry, failures and disconnecting. Driver
 * actions are simulated by posting to the server's driver endpoints through conductor and
 * posicion, while the app reacts through its own polling and services. Static helpers find views
 * by text (vista), tap them once they appear (clic) and chain the screens up to a given step
 * (buscarTaxi, hastaConfirmar, hastaLaTarifa, pedir), so each test begins where its case starts.
 * Server state is read through Consulta, and servidorFijo swaps in canned replies for the failure
 * cases.
 */
package com.elnotia.mitaxi.mitaxi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.R;
import com.elnotia.mitaxi.mitaxi.TaxiTestCase;
import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;
import com.elnotia.mitaxi.mitaxi.beans.Conexion;
import com.elnotia.mitaxi.mitaxi.dialogs.CalificacionDialog;
import com.elnotia.mitaxi.mitaxi.process.SincronizadorService;
import com.elnotia.mitaxi.mitaxi.process.SolicitarService;
import com.elnotia.mitaxi.mitaxi.utils.Config;
import com.elnotia.mitaxi.mitaxi.views.ModuloActivity;
import com.elnotia.mitaxi.mitaxi.views.PerfilDialog;
import com.elnotia.mitaxi.mitaxi.views.TarifaDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import taxiserver.Consulta;

public class ViajeTest extends TaxiTestCase {
    // The user stands at Parque de la Marina; the seeded drivers are within a few blocks.
    static final double LAT = 10.4096, LON = -75.5160;

    /**
     * The GPS position is stored before signing in, so the map starts at the user's point near the
     * seeded drivers.
     */
    ModuloActivity principal() throws Exception {
        permitirTodo();
        Aplicacion.Put(app, "GPS_LATITUD", LAT);
        Aplicacion.Put(app, "GPS_LONGITUD", LON);
        return entrar();
    }

    static MapFragment mapa(ModuloActivity m) {
        MapFragment f = (MapFragment) m.getSupportFragmentManager().findFragmentById(R.id.content);
        // The map and the origin marker are set up after the fragment is shown, so both are
        // awaited before any step uses them.
        esperar(() -> f.googleMap != null && f.markerOrigen != null);
        return f;
    }

    /** The view showing the given text or hint, among those on the screen. */
    static TextView vista(View v, String texto) {
        // Matches on the visible text or the hint; a view with no hint compares its hint as the
        // string null. The search goes depth-first in child order, so the first match wins.
        if (v instanceof TextView && (texto.equals(((TextView) v).getText().toString())
                || texto.equals(String.valueOf(((TextView) v).getHint())))) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = vista(((ViewGroup) v).getChildAt(i), texto);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void clic(MapFragment f, String texto) {
        // Waits until a view with the text exists, since windows in frame_layout are built as the
        // flow advances, then clicks it.
        esperar(() -> vista(f.frame_layout, texto) != null);
        vista(f.frame_layout, texto).performClick();
    }

    /** BUSCAR TAXI, then the origin window once the address under the map is looked up. */
    static void buscarTaxi(MapFragment f) {
        clic(f, "BUSCAR TAXI");
        // The origin field is filled from the address under the map, and at least five characters
        // are taken as an address having arrived.
        esperar(() -> f.etOrigen.getText().length() >= 5);
    }

    /** BUSCAR TAXI, the origin from the map, the destination searched, confirmed: the fare dialog. */
    static TarifaDialog hastaLaTarifa(MapFragment f, String bono) {
        hastaConfirmar(f, bono);
        clic(f, "Confirmar");
        esperar(() -> ShadowDialog.getLatestDialog() instanceof TarifaDialog);
        return (TarifaDialog) ShadowDialog.getLatestDialog();
    }

    /** The trip's data window, with the bonus code written, before it is confirmed. */
    static void hastaConfirmar(MapFragment f, String bono) {
        buscarTaxi(f);
        // Moving the camera makes the origin follow the map center, whose address lookup must give
        // the expected street.
        f.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(10.4146, -75.5307)));
        esperar(() -> f.etOrigen.getText().toString().equals("Calle 29D #22-108, Pie de la Popa, Cartagena"));
        clic(f, "Siguiente");
        f.etDestino.setText("castillo");
        // Enter in the destination field starts the search; castillo must return exactly one
        // place, which is then chosen.
        f.etDestino.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        esperar(() -> f.lista_resultado.getAdapter() != null && f.lista_resultado.getAdapter().getCount() == 1);
        f.lista_resultado.performItemClick(null, 0, 0);
        // The bonus field on the data window reached by this second Siguiente is found by its hint
        // of dashes.
        clic(f, "Siguiente");
        ((EditText) vista(f.frame_layout, "--------")).setText(bono);
    }

    /**
     * The whole request: the fare accepted, the waiting window shown and the pending trip polled
     * once, as it is before a driver can answer; returns the trip id.
     */
    static String pedir(MapFragment f) {
        // The fare is accepted unchanged and with no bonus, the waiting window's text is tapped
        // once it shows, and state P marks the trip as pending.
        hastaLaTarifa(f, "").findViewById(R.id.bAceptar).performClick();
        clic(f, "BUSCANDO TAXIS DISPONIBLE");
        esperar(() -> Aplicacion.GetString(f.getContext(), Aplicacion.APP_VAR_ESTADO_VIAJE).equals("P"));
        // The trip id is read from the same stored values that hold the trip state.
        return Aplicacion.GetString(f.getContext(), Aplicacion.APP_VAR_ID_VIAJE);
    }

    static void conductor(String id, String viaje, String estado) throws Exception {
        // Each driver state change must be accepted with estado 1, so a refused transition fails
        // the test at once.
        assertEquals(1, post("conductores/cambiarestadoviaje", "IDCONDUCTOR", id, "IDVIAJE", viaje, "ESTADO", estado).getInt("estado"));
    }

    static void posicion(String id, double lat, double lon) throws Exception {
        // Reports the driver's position with state A; in taxisCercanosConElIconoDeSuRumbo, two
        // calls in a row give the driver a heading.
        post("conductores/actualizarconexion", "IDCONDUCTOR", id, "LATITUD", String.valueOf(lat),
                "LONGITUD", String.valueOf(lon), "ESTADO", "A");
    }

    @Test
    public void pantallaPrincipalPestanasUbicacionYDesconexion() throws Exception {
        ModuloActivity m = principal();
        BottomNavigationView nav = m.findViewById(R.id.navigation);
        nav.setSelectedItemId(R.id.navigation_historial);
        esperar(() -> m.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HistorialFragment);
        nav.setSelectedItemId(R.id.navigation_other);
        esperar(() -> m.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CuentaFragment);
        nav.setSelectedItemId(R.id.navigation_mapa);
        esperar(() -> m.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MapFragment);

        // The main screen starts SincronizadorService, which is built here by hand from that
        // intent so its location handling runs in the test.
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(SincronizadorService.class.getName(), servicio.getComponent().getClassName());
        Robolectric.buildService(SincronizadorService.class, servicio).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(10.4228);
        fix.setLongitude(-75.5395);
        // A simulated GPS location must reach the stored GPS values, replacing the position
        // principal set.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        esperar(() -> Aplicacion.GetDouble(app, "GPS_LATITUD") == 10.4228);
        assertEquals(-75.5395, Aplicacion.GetDouble(app, "GPS_LONGITUD"), 1e-9);

        // Disconnecting after the first poll finishes the screen and marks the login status FALSE,
        // while the account stays valid, as the later login shows.
        esperar(() -> Conexion.getInstancia().conexions != null);
        sinSalida();
        m.findViewById(R.id.bConexion).performClick();
        esperar(m::isFinishing);
        assertEquals("FALSE", Aplicacion.GetString(app, "LOGIN_STATUS"));
        String email = Aplicacion.getCliente(app).getEmail();
        assertEquals("1", post("clientes/login", "EMAIL", email, "PASSWORD", "clave12345").getString("estado"));
    }

    static Thread hilo(Class<?> clase, String nombre, Object de) throws Exception {
        // Reads a private Thread field by reflection so the test can watch the threads the screen
        // starts.
        Field f = clase.getDeclaredField(nombre);
        f.setAccessible(true);
        return (Thread) f.get(de);
    }

    @Test
    public void losHilosDeLaPantallaPrincipalTerminanConElla() throws Exception {
        ModuloActivity m = principal();
        MapFragment f = mapa(m);
        BottomNavigationView nav = m.findViewById(R.id.navigation);
        // Returning to the map tab must start a new clock thread in the same fragment and let the
        // first one end within 3 s.
        Thread primero = hilo(MapFragment.class, "threadCliente", f);
        nav.setSelectedItemId(R.id.navigation_historial);
        esperar(() -> m.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HistorialFragment);
        nav.setSelectedItemId(R.id.navigation_mapa);
        esperar(() -> m.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MapFragment);
        Thread reloj = hilo(MapFragment.class, "threadCliente", f);
        assertTrue(reloj.isAlive());
        primero.join(3000);
        assertFalse(primero.isAlive());
        Thread sondeo = hilo(ModuloActivity.class, "threadActualizaciones", m);
        // Destroying the most recent activity controller must also stop the activity's polling
        // thread and the fragment's clock.
        abiertas.get(abiertas.size() - 1).pause().stop().destroy();
        sondeo.join(3000);
        reloj.join(3000);
        assertFalse(sondeo.isAlive());
        assertFalse(reloj.isAlive());
    }

    @Test
    public void elMapaSePreparaAlConcederLaUbicacion() throws Exception {
        // Signing in without granting permissions leaves the map ready but without the origin
        // marker.
        ModuloActivity sinPermisos = entrar();
        MapFragment f = (MapFragment) sinPermisos.getSupportFragmentManager().findFragmentById(R.id.content);
        esperar(() -> f.googleMap != null);
        assertTrue(f.markerOrigen == null);
        permitirTodo();
        // The callback is called directly with a granted result (0) for fine location, and the
        // marker must exist as soon as it returns, with no waiting.
        f.onRequestPermissionsResult(99, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertNotNull(f.markerOrigen);
    }

    @Test
    public void gpsApagadoSeOfreceActivarlo() throws Exception {
        // With the GPS provider off, the main screen asks to turn it on, and accepting opens the
        // location settings.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ModuloActivity m = principal();
        dialogo("GPS esta desactivado").findViewById(R.id.bAceptar).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(m).getNextStartedActivity().getAction());
    }

    @Test
    public void taxisCercanosConElIconoDeSuRumbo() throws Exception {
        // Driver 2 is reported twice, moving 0.001 east, so its marker must show the second
        // position with the east-facing t90 icon.
        posicion("2", LAT, LON + 0.001);
        posicion("2", LAT, LON + 0.002);
        MapFragment f = mapa(principal());
        Field icono = Marker.class.getDeclaredField("icon");
        icono.setAccessible(true);
        esperar(() -> {
            Conexion[] c = Conexion.getInstancia().conexions;
            // Markers are matched to connections by index, so the lengths must agree before driver
            // 2's entry is checked; until then the wait goes on.
            if (c == null || f.markersTaxis == null || f.markersTaxis.length != c.length) return false;
            for (int i = 0; i < c.length; i++) {
                if (c[i].getIdconductor().equals("2")) {
                    try {
                        return f.markersTaxis[i].getPosition().longitude == LON + 0.002
                                && BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi_t90).equals(icono.get(f.markersTaxis[i]));
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            return false;
        });
    }

    @Test
    public void pedirUnTaxi() throws Exception {
        ModuloActivity m = principal();
        MapFragment f = mapa(m);
        // The bonus code BIENVENIDA is worth 2000, and the dialog first shows the suggested fare.
        TarifaDialog tarifa = hastaLaTarifa(f, "BIENVENIDA");
        assertEquals(10.4146, f.latitud, 1e-9);
        assertEquals("Castillo San Felipe", f.direccionDestino);
        int sugerida = Integer.parseInt(Conexion.getInstancia().viaje_actual.getTarifa_valor());
        assertEquals(2000, Integer.parseInt(Conexion.getInstancia().viaje_actual.getTarifa_bono()));
        assertEquals(String.format("$%,d", sugerida), ((TextView) tarifa.findViewById(R.id.tvTarifa)).getText().toString());
        ((SeekBar) tarifa.findViewById(R.id.sTarifario)).setProgress(7);
        assertEquals(String.format("$%,d", sugerida + 1000), ((TextView) tarifa.findViewById(R.id.tvTarifa)).getText().toString());
        tarifa.findViewById(R.id.bAceptar).performClick();
        clic(f, "BUSCANDO TAXIS DISPONIBLE");
        assertNotNull(vista(f.frame_layout, "-$2,000"));
        assertNotNull(vista(f.frame_layout, String.format("$%,d", sugerida + 1000)));
        Intent s;
        // Started services are drained until SolicitarService, since services started earlier are
        // queued before it.
        do {
            s = shadowOf(app).getNextStartedService();
        } while (!s.getComponent().getClassName().equals(SolicitarService.class.getName()));
        // The chosen destination is saved as the first place.
        assertEquals("Castillo San Felipe", Aplicacion.GetPlaces(app)[0].getNombre());

        // Disconnecting while a request is open is refused with a warning dialog.
        m.findViewById(R.id.bConexion).performClick();
        dialogo("Actualmente estas solicitando un servicio de Taxi.");
    }

    @Test
    public void registroOTarifaRechazadosSeReintentanOVuelvenAlInicio() throws Exception {
        MapFragment f = mapa(principal());
        hastaConfirmar(f, "");
        // The register call now replies estado 0, and cancelling the error dialog keeps the data
        // window so Confirmar can be pressed again.
        servidorFijo(200, "{\"estado\":0}", 0);
        clic(f, "Confirmar");
        dialogo("No fue posible registrar el servicio.").findViewById(R.id.bCancelar).performClick();
        clic(f, "Confirmar");
        Dialog reintentar = dialogo("No fue posible registrar el servicio.");
        // Restoring the real server before Aceptar makes the retry succeed and open the fare
        // dialog.
        Config.URL_REST = urlServidor;
        reintentar.findViewById(R.id.bAceptar).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() instanceof TarifaDialog);
        Dialog tarifa = ShadowDialog.getLatestDialog();
        // A 500 on fare confirmation ends the request: the flag is cleared and the start button
        // returns.
        servidorFijo(500, "", 0);
        tarifa.findViewById(R.id.bAceptar).performClick();
        dialogo("No fue posible confirmar la tarifa").findViewById(R.id.bAceptar).performClick();
        assertFalse(Conexion.getInstancia().SOLICITANDO_VIAJE);
        esperar(() -> vista(f.frame_layout, "BUSCAR TAXI") != null);
    }

    @Test
    public void destinoConListaDeLugaresVacia() throws Exception {
        MapFragment f = mapa(principal());
        buscarTaxi(f);
        clic(f, "Siguiente");
        // A successful reply with an empty places list must be reported as no results, like a
        // failed search.
        servidorFijo(200, "{\"estado\":1,\"places\":[]}", 0);
        f.etDestino.setText("luna");
        f.etDestino.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        dialogo("La búsqueda no arrojo resultados.");
    }

    @Test
    public void origenCortoYDestinoSinResultadosGuardadoOManual() throws Exception {
        MapFragment f = mapa(principal());
        buscarTaxi(f);
        // Three characters are refused as an origin; the street address that follows is accepted.
        f.etOrigen.setText("abc");
        clic(f, "Siguiente");
        dialogo("Direccion de origen no es válida").findViewById(R.id.bAceptar).performClick();
        f.etOrigen.setText("Carrera 2 #24");
        clic(f, "Siguiente");
        f.etDestino.setText("luna");
        f.etDestino.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        dialogo("La búsqueda no arrojo resultados.").findViewById(R.id.bAceptar).performClick();
        // After a search with no results, Manual lets the destination follow the map center, just
        // as the origin does.
        clic(f, "Manual");
        f.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(10.4456, -75.5166)));
        esperar(() -> f.etDestino.getText().toString().equals("Calle 70 #4-10, Crespo, Cartagena"));
        assertEquals(10.4456, f.latitud_destino, 1e-9);
        clic(f, "Siguiente");
        clic(f, "Confirmar");
        esperar(() -> ShadowDialog.getLatestDialog() instanceof TarifaDialog);
        // The fare is cancelled, yet the manual destination stays saved and is later offered as
        // the only result without typing a search.
        ShadowDialog.getLatestDialog().findViewById(R.id.bCancelar).performClick();
        buscarTaxi(f);
        clic(f, "Siguiente");
        esperar(() -> f.lista_resultado.getAdapter() != null && f.lista_resultado.getAdapter().getCount() == 1);
        assertEquals("Calle 70 #4-10, Crespo, Cartagena", f.lista_resultado.getAdapter().getItem(0));
        f.lista_resultado.performItemClick(null, 0, 0);
        assertEquals(10.4456, f.latitud_destino, 1e-9);
    }

    @Test
    public void seguirElViajeHastaCalificarlo() throws Exception {
        ModuloActivity m = principal();
        MapFragment f = mapa(m);
        String viaje = pedir(f);
        // SolicitarService is built by hand so its stop can be checked; the client is waiting for
        // a driver while it runs.
        ServiceController<SolicitarService> solicitar = Robolectric.buildService(SolicitarService.class).create().startCommand(0, 1);
        assertTrue(Conexion.getInstancia().ESPERANDO_CONDUCTOR);
        // Driver 3 is placed 0.001 north of the user before accepting the trip.
        posicion("3", LAT + 0.001, LON);
        conductor("3", viaje, "A");

        Dialog asignado = dialogo("Su Taxi asignado es  TAX789");
        assertTrue(texto(asignado, R.id.tvMensaje).contains("Conductor: Jorge Iván Castro León"));
        // Cancel on the assignment dialog places a call to the driver, an ACTION_DIAL intent with
        // the driver's number.
        asignado.findViewById(R.id.bCancelar).performClick();
        Intent llamar;
        do {
            llamar = shadowOf(m).getNextStartedActivity();
        } while (!Intent.ACTION_DIAL.equals(llamar.getAction()));
        assertEquals("tel:3109876543", llamar.getDataString());
        // Tapping the driver's name opens the driver profile dialog, which reports the trip count.
        vista(f.frame_layout, "Jorge Iván").performClick();
        PerfilDialog perfil = (PerfilDialog) ShadowDialog.getLatestDialog();
        assertTrue(texto(perfil, R.id.tvRecorridos).endsWith(" recorridos"));
        perfil.findViewById(R.id.bCerrar).performClick();

        esperar(() -> Conexion.getInstancia().VIAJE_ACEPTADO);
        assertFalse(Conexion.getInstancia().ESPERANDO_CONDUCTOR);
        // Once the trip is accepted, the request service has stopped itself and the phone has
        // vibrated for 500 ms.
        assertTrue(shadowOf(solicitar.get()).isStoppedBySelf());
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The driver reaching the user's exact position brings up the arrival dialog.
        posicion("3", LAT, LON);
        dialogo("Su vehículo asignado ha llegado.").findViewById(R.id.bAceptar).performClick();
        conductor("3", viaje, "I");
        dialogo("¿Se encuentra usted dentro del vehículo?").findViewById(R.id.bAceptar).performClick();
        esperar(() -> f.tvTaxi.getText().toString().equals("Viaje en curso \u25cf Taxi \u25cf TAX789"));
        // After the client confirms being inside, the status bar shows the plate and the server
        // record starts with I.
        esperar(() -> Consulta.viaje(server, viaje).startsWith("I||S|"));

        conductor("3", viaje, "T");
        // State T opens the rating dialog, and 4 stars are labelled Muy Bueno.
        esperar(() -> ShadowDialog.getLatestDialog() instanceof CalificacionDialog);
        CalificacionDialog calificacion = (CalificacionDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) calificacion.findViewById(R.id.ratingBar)).setRating(4);
        assertEquals("(Muy Bueno)", texto(calificacion, R.id.tvEstrellas));
        ((EditText) calificacion.findViewById(R.id.etCalificacion)).setText("Muy amable");
        // The driver record is read before closing so the test can see it change when the rating
        // is sent and the driver is freed.
        String antes = Consulta.conductor(server, "3");
        calificacion.findViewById(R.id.bCerrar).performClick();
        esperar(() -> Consulta.viaje(server, viaje).equals("T||S|4.0|Muy amable"));
        assertTrue(Consulta.conductor(server, "3").endsWith("|libre"));
        assertFalse(antes.equals(Consulta.conductor(server, "3")));
        esperar(() -> vista(f.frame_layout, "BUSCAR TAXI") != null);
        sinSalida();
        // Disconnecting is allowed again once the trip is over.
        m.findViewById(R.id.bConexion).performClick();
        esperar(m::isFinishing);
    }

    @Test
    public void cancelarAntesDeRegistrarYMientrasEspera() throws Exception {
        MapFragment f = mapa(principal());
        // Cancel is tried at each step before registering (origin, destination and confirmation
        // windows), and none of them leaves a stored trip id.
        clic(f, "BUSCAR TAXI");
        clic(f, "Cancelar");
        buscarTaxi(f);
        clic(f, "Siguiente");
        clic(f, "Cancelar");
        buscarTaxi(f);
        clic(f, "Siguiente");
        f.etDestino.setText("aeropuerto");
        f.etDestino.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        esperar(() -> f.lista_resultado.getAdapter() != null && f.lista_resultado.getAdapter().getCount() == 1);
        f.lista_resultado.performItemClick(null, 0, 0);
        clic(f, "Siguiente");
        clic(f, "Cancelar");
        assertEquals("", Aplicacion.GetString(app, Aplicacion.APP_VAR_ID_VIAJE));
        String viaje = pedir(f);
        // Cancelling a pending trip is recorded on the server as CU with reason 0.
        clic(f, "Cancelar");
        esperar(() -> Consulta.viaje(server, viaje).startsWith("CU|0|"));
        clic(f, "BUSCAR TAXI");
    }

    @Test
    public void cancelarEnCaminoConUnMotivo() throws Exception {
        MapFragment f = mapa(principal());
        String viaje = pedir(f);
        conductor("2", viaje, "A");
        dialogo("Su Taxi asignado es  TAX456").findViewById(R.id.bAceptar).performClick();
        clic(f, "Cancelar");
        // With a driver assigned, cancelling asks for a reason; Tarifa muy alta is recorded as
        // reason 4, and the driver is freed.
        clic(f, "Tarifa muy alta");
        clic(f, "Si");
        esperar(() -> Consulta.viaje(server, viaje).startsWith("CU|4|"));
        assertTrue(Consulta.conductor(server, "2").endsWith("|libre"));
        clic(f, "BUSCAR TAXI");
    }

    @Test
    public void laBusquedaExpira() throws Exception {
        MapFragment f = mapa(principal());
        String viaje = pedir(f);
        Field contador = MapFragment.class.getDeclaredField("contador_segundos_servicio");
        contador.setAccessible(true);
        // contador_segundos_servicio is private; setting it to 200 makes the search time out,
        // recorded on the server as EX with code 99.
        contador.set(f, 200);
        dialogo("Todos los conductores se encuentran ocupados").findViewById(R.id.bAceptar).performClick();
        esperar(() -> Consulta.viaje(server, viaje).startsWith("EX|99|"));
        clic(f, "BUSCAR TAXI");
    }

    @Test
    public void elConductorCancela() throws Exception {
        MapFragment f = mapa(principal());
        String viaje = pedir(f);
        conductor("1", viaje, "A");
        dialogo("Su Taxi asignado es  TAX123").findViewById(R.id.bAceptar).performClick();
        // A cancellation by the driver (CA) shows a dialog and returns the map to its start.
        conductor("1", viaje, "CA");
        dialogo("Su servicio ha sido cancelado por el conductor.").findViewById(R.id.bAceptar).performClick();
        clic(f, "BUSCAR TAXI");
        // The client's connection poll must list driver 1 again, showing the driver is free after
        // cancelling.
        JSONObject libre = post("clientes/actualizarconexion", "CLAVE_API", Aplicacion.getCliente(app).getClave_api(),
                "ID", "", "LATITUD", String.valueOf(LAT), "LONGITUD", String.valueOf(LON), "IDVIAJE", "");
        assertTrue(libre.getJSONArray("conexiones").toString().contains("\"idconductor\":\"1\""));
    }
}
