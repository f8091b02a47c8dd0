/*
 * Base for the app tests. Before each test it starts one server shared by the whole run, nulls the
 * app's singletons and remembers the REST URL. After each test it detaches the map of each main
 * screen, stops any fixed-answer server, and restores the URL and the security manager. Tests
 * drive screens through abrir and siguiente, advance the main looper with esperar, and talk to the
 * server directly through post, cuenta and nuevoEmail.
 */
package com.elnotia.mitaxi.mitaxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;
import com.elnotia.mitaxi.mitaxi.beans.Cliente;
import com.elnotia.mitaxi.mitaxi.beans.Conexion;
import com.elnotia.mitaxi.mitaxi.beans.ConexionConductor;
import com.elnotia.mitaxi.mitaxi.database.Model;
import com.elnotia.mitaxi.mitaxi.utils.Config;
import com.elnotia.mitaxi.mitaxi.views.ModuloActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import taxiserver.TaxiServer;

/**
 * Runs the app under Robolectric against the stand-in server. Each test gets fresh app singletons;
 * the screens of earlier tests keep their own, and their map is cut off so their ticker idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TaxiTestCase {
    /**
     * Created by the first test to run and kept for all later tests in the same JVM.
     */
    protected static TaxiServer server;
    /**
     * Shared by all tests so that nuevoEmail never repeats a number within a run.
     */
    static final AtomicInteger cuentas = new AtomicInteger();
    protected final List<ActivityController<?>> abiertas = new ArrayList<>();
    protected Application app;
    protected String urlServidor;
    HttpServer fijo;
    /**
     * Paths, without the leading slash, that the fixed server has answered; a concurrent set,
     * because the server's thread adds to it while the test reads it.
     */
    protected final java.util.Set<String> atendidas = java.util.concurrent.ConcurrentHashMap.newKeySet();

    @Before
    public void iniciar() throws Exception {
        // The lock keeps two tests running at once from both starting a server on the same port.
        synchronized (TaxiTestCase.class) {
            if (server == null) {
                server = new TaxiServer(Integer.parseInt(System.getProperty("mitaxi.port", "8080")), "stubs/server/seed.txt");
            }
        }
        // Nulling each static instancia field makes the next getInstancia build a new object, so
        // no state leaks from an earlier test.
        for (Class<?> c : new Class<?>[]{Conexion.class, ConexionConductor.class, Cliente.class, Aplicacion.class}) {
            Field f = c.getDeclaredField("instancia");
            f.setAccessible(true);
            f.set(null, null);
        }
        Model.instancia = null;
        app = RuntimeEnvironment.getApplication();
        // Saved so cerrar can undo servidorFijo, which rewrites Config.URL_REST.
        urlServidor = Config.URL_REST;
        // Gives every media data source a fixed 200 ms length, so sound playback can be prepared
        // without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @After
    public void cerrar() throws Exception {
        for (ActivityController<?> c : abiertas) {
            if (c.get() instanceof ModuloActivity) {
                // Reads ModuloActivity.mapFragment and sets its googleMap field to null; the
                // fragment's class is taken from the field's declared type, so it need not be
                // imported.
                Field f = ModuloActivity.class.getDeclaredField("mapFragment");
                f.setAccessible(true);
                Field mapa = f.getType().getDeclaredField("googleMap");
                mapa.setAccessible(true);
                mapa.set(f.get(c.get()), null);
            }
        }
        ShadowMediaPlayer.resetStaticState();
        if (fijo != null) {
            fijo.stop(0);
        }
        Config.URL_REST = urlServidor;
        if (System.getSecurityManager() instanceof SinSalida) {
            System.setSecurityManager(null);
        }
    }

    /** Lets a test see the app end its process: System.exit throws SecurityException instead. */
    protected static void sinSalida() {
        System.setSecurityManager(new SinSalida());
    }

    /**
     * Allowing every permission check lets the rest of the test run normally; only exit is
     * refused.
     */
    static class SinSalida extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("System.exit(" + status + ")");
        }
    }

    /**
     * Points the app, from now on, at a server on this machine that answers every call with the
     * given HTTP status and body after the given delay, noting in atendidas each call answered.
     */
    protected void servidorFijo(int status, String cuerpo, long demoraMs) throws Exception {
        // Port 0 lets the system pick a free port, read back below when the URL is built.
        fijo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        fijo.createContext("/", ex -> {
            try {
                Thread.sleep(demoraMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
            // The path is recorded only after the answer is sent, so a test that has seen the body
            // may still have to wait before the path appears.
            atendidas.add(ex.getRequestURI().getPath().substring(1));
        });
        fijo.start();
        Config.URL_REST = "http://localhost:" + fijo.getAddress().getPort() + "/";
    }

    protected void permitirTodo() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.VIBRATE, android.Manifest.permission.INTERNET);
    }

    protected <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        ActivityController<T> c = Robolectric.buildActivity(clase, intent).setup();
        abiertas.add(c);
        return c.get();
    }

    /** The activity the given one started last, opened as the system would. */
    protected <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
        Intent i;
        // Each call takes the next started intent off the queue, so intents without a component,
        // such as an ACTION_VIEW, and those for other classes are skipped and lost; running out of
        // intents fails the test.
        do {
            i = shadowOf(desde).getNextStartedActivity();
            assertTrue("no se abrió " + clase.getSimpleName(), i != null);
        } while (i.getComponent() == null || !i.getComponent().getClassName().equals(clase.getName()));
        return abrir(clase, i);
    }

    /** Runs the main looper until the condition holds, letting background tasks and the server work. */
    protected static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 30000;
        while (true) {
            // Each round moves the main looper's clock 20 ms and runs what has come due, then
            // sleeps 20 ms of real time so background threads and the server can answer. The
            // condition is checked after the first round, so even a true one idles once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condicion.getAsBoolean()) return;
            assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a dialog whose text holds the given words, and returns it. */
    protected static Dialog dialogo(String texto) {
        // The latest dialog must be showing and its tvMensaje must contain the words; a dialog
        // without tvMensaje reads as empty and never matches.
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texto(ShadowDialog.getLatestDialog(), R.id.tvMensaje).contains(texto));
        return ShadowDialog.getLatestDialog();
    }

    protected static String texto(Dialog d, int id) {
        TextView v = d.findViewById(id);
        return v == null ? "" : v.getText().toString();
    }

    protected static JSONObject post(String ruta, String... pares) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pares.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(pares[i]).append('=').append(URLEncoder.encode(pares[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(com.elnotia.mitaxi.mitaxi.utils.Config.URL_REST + ruta).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The body is read as UTF-8 and must be a JSON object; an error status makes
        // getInputStream throw, which fails the test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A new account on the server: {email, password}. */
    protected static String[] cuenta(String nombres, String apellidos) throws Exception {
        String email = nuevoEmail();
        post("clientes/registrar", "NOMBRES", nombres, "APELLIDOS", apellidos, "EMAIL", email,
                "PASSWORD", "clave12345", "TELEFONO", "3001112233");
        return new String[]{email, "clave12345"};
    }

    /** From the start, with stored credentials, through the automatic sign-in into the main screen. */
    protected ModuloActivity entrar() throws Exception {
        // The account is created on the server first, then its credentials are stored where the
        // start screen looks for a saved sign-in.
        String[] c = cuenta("Ana María", "Rojas");
        Aplicacion.Put(app, "email_login", c[0]);
        Aplicacion.Put(app, "password_login", c[1]);
        PrincipalActivity inicio = abrir(PrincipalActivity.class, null);
        esperar(() -> inicio.isFinishing());
        return siguiente(inicio, ModuloActivity.class);
    }

    protected static String nuevoEmail() {
        // The counter and nanoTime make each address unique: the third call of a run gives
        // usuario3_, then the current nanoTime, then @correo.com.
        return "usuario" + cuentas.incrementAndGet() + "_" + System.nanoTime() + "@correo.com";
    }
}
