/*
 * Exercises the account, history, profile, balance and about screens of the signed-in main
 * activity. It drives them through the bottom navigation and checks results both on screen and
 * against server replies fetched with post. A test's first pestana call grants permissions and
 * signs in, storing the activity in modulo; later calls reuse it, and contenido waits for whatever
 * fragment fills the content area. Server data is often changed directly, for example a whole trip
 * or a profile edit, and a tab switch away and back then gives a fresh fragment that reloads it.
 * servidorFijo swaps in canned replies for the empty and failure cases, and the Fotos provider
 * feeds picked picture paths into the profile's photo handling.
 */
package com.elnotia.mitaxi.mitaxi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.R;
import com.elnotia.mitaxi.mitaxi.TaxiTestCase;
import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;
import com.elnotia.mitaxi.mitaxi.beans.Cliente;
import com.elnotia.mitaxi.mitaxi.utils.Config;
import com.elnotia.mitaxi.mitaxi.views.ModuloActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class CuentaTest extends TaxiTestCase {

    /** The device's picture picker: its content Uri gives the file's path. */
    public static class Fotos extends ContentProvider {
        /**
         * Static so the test can set the path the provider returns without holding the instance
         * Robolectric builds; it must be set before each onActivityResult that reads it.
         */
        static String ruta;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // With a path the cursor has one _data column holding it; with null its only column is
            // _id, so a reader asking for _data finds none. Either way one row is returned,
            // whatever the uri or projection.
            MatrixCursor c = new MatrixCursor(new String[]{ruta == null ? "_id" : "_data"});
            c.addRow(new Object[]{ruta});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Created lazily by the first pestana call; JUnit makes a new instance for each test, so each
     * test signs in once.
     */
    ModuloActivity modulo;

    Fragment pestana(int item) throws Exception {
        // Sign-in happens only on the first call, and permissions are granted before entrar so the
        // main screen starts with them.
        if (modulo == null) {
            permitirTodo();
            modulo = entrar();
        }
        ((BottomNavigationView) modulo.findViewById(R.id.navigation)).setSelectedItemId(item);
        return contenido();
    }

    Fragment contenido() {
        // A tab change may not have built the new fragment's views yet, so this waits for a view
        // before handing the fragment back.
        esperar(() -> modulo.getSupportFragmentManager().findFragmentById(R.id.content).getView() != null);
        return modulo.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    JSONObject refresh() throws Exception {
        // Reads the client record the server holds, using the stored API key, so assertions check
        // what was saved rather than what the screen shows.
        return post("clientes/refresh", "CLAVE_API", Aplicacion.getCliente(app).getClave_api())
                .getJSONObject("cliente");
    }

    String viajeTerminado(String valor, String calificacion) throws Exception {
        Cliente c = Aplicacion.getCliente(app);
        String id = post("viajes/registrar_nuevo_pendiente", "CLAVE_API", c.getClave_api(), "IDCLIENTE", c.getId(),
                "DIRECCIONDE", "Carrera 2, Manga", "DIRECCIONPARA", "Castillo San Felipe", "LATITUD", "10.4096",
                "LONGITUD", "-75.5160", "LATITUD_DESTINO", "10.4228", "LONGITUD_DESTINO", "-75.5395",
                "REFERENCIA", "", "BONO", "", "TIPO", "N").getJSONObject("viaje").getString("id");
        post("viajes/confirmar_tarifa", "CLAVE_API", c.getClave_api(), "IDVIAJE", id, "VALOR", valor);
        // The driver states are posted one per call in trip order, and the rating is sent only
        // after T.
        for (String e : new String[]{"A", "I", "T"}) {
            post("conductores/cambiarestadoviaje", "IDCONDUCTOR", "1", "IDVIAJE", id, "ESTADO", e);
        }
        post("viajes/calificarconductor", "CLAVE_API", c.getClave_api(), "IDVIAJE", id, "CALIFICACION", calificacion, "MOTIVO", "");
        return id;
    }

    @Test
    public void historialDeViajes() throws Exception {
        pestana(R.id.navigation_historial);
        // A fresh account has no history, so the empty message must show before any trip exists.
        esperar(() -> ViajeTest.vista(modulo.getWindow().getDecorView(), "Actualmente no tienes historial") != null);
        viajeTerminado("9000", "4.5");
        // Leaving and coming back gives a new HistorialFragment that fetches the list again, now
        // holding the finished trip.
        pestana(R.id.navigation_other);
        HistorialFragment h = (HistorialFragment) pestana(R.id.navigation_historial);
        esperar(() -> ViajeTest.vista(h.linear_historial, "Carrera 2, Manga") != null);
        // The address text sits directly in the trip card, so its parent is the card, whose
        // children hold the date, the rating and the distance/price row.
        LinearLayout tarjeta = (LinearLayout) ViajeTest.vista(h.linear_historial, "Carrera 2, Manga").getParent();
        // Date and time are separated by two spaces and the hour uses am/pm, e.g. 2026-01-05
        // 01:05pm.
        assertTrue(((TextView) tarjeta.getChildAt(1)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d  \\d\\d:\\d\\d(am|pm)"));
        assertEquals(4.5f, ((RatingBar) tarjeta.getChildAt(2)).getRating(), 0.01);
        LinearLayout fila = (LinearLayout) tarjeta.getChildAt(3);
        // Either decimal separator is accepted, so the check holds whatever separator the locale
        // uses.
        assertTrue(((TextView) fila.getChildAt(0)).getText().toString().matches("2[.,]\\d\\d kms"));
        // A VALOR of 9000 is shown with a grouping comma as $9,000.
        assertEquals("$9,000", ((TextView) fila.getChildAt(1)).getText().toString());

        pestana(R.id.navigation_other);
        // A reply with estado 1 but no trip list must still end in the empty-history message with
        // no cards.
        servidorFijo(200, "{\"estado\":\"1\"}", 0);
        HistorialFragment sinLista = (HistorialFragment) pestana(R.id.navigation_historial);
        esperar(() -> ViajeTest.vista(modulo.getWindow().getDecorView(), "Actualmente no tienes historial") != null);
        assertEquals(0, sinLista.linear_historial.getChildCount());
    }

    /** Leaves the screen before the server's late answer to the call comes, then lets it come. */
    void salirAntesDeLaRespuesta(int pestana, String ruta) throws Exception {
        pestana(pestana);
        // Waits until the server has received the request for ruta, then keeps idling for 500 ms
        // while the other tab is showing.
        esperar(() -> atendidas.contains(ruta));
        long fin = System.currentTimeMillis() + 500;
        esperar(() -> System.currentTimeMillis() > fin);
    }

    @Test
    public void respuestasQueLleganTrasSalirDeLaPantalla() throws Exception {
        pestana(R.id.navigation_other);
        // Every reply becomes a 500 with an empty body, held back by the third argument (1000),
        // before history is opened.
        servidorFijo(500, "", 1000);
        pestana(R.id.navigation_historial);
        salirAntesDeLaRespuesta(R.id.navigation_mapa, "viajes/listarxusuario");
        // Restores the normal server address so the profile screen loads its data before the next
        // canned reply is set.
        Config.URL_REST = urlServidor;
        PerfilFragment p = (PerfilFragment) cuentaYMenu(R.id.linear_micuenta);
        p.bEditar.performClick();
        // The save gets a success reply that also comes late, and the screen is left before it
        // arrives.
        servidorFijo(200, "{\"estado\":\"1\"}", 1000);
        p.bGuardar.performClick();
        salirAntesDeLaRespuesta(R.id.navigation_mapa, "clientes/modificar");
    }

    @Test
    public void menuDeCuentaYSalir() throws Exception {
        CuentaFragment cuenta = (CuentaFragment) pestana(R.id.navigation_other);
        // This is the seeded client's full name, and the seeded account has no profile picture
        // yet.
        assertEquals("Ana María Rojas", cuenta.tNombreCliente.getText().toString());
        assertNull(cuenta.imageView.getDrawable());
        // Name and picture are changed on the server directly, so the app learns of them only
        // through its own refresh.
        post("clientes/modificar", "CLAVE_API", Aplicacion.getCliente(app).getClave_api(), "NOMBRES", "Ana",
                "APELLIDOS", "Rojas Vega", "TELEFONO", "3000000000", "PASSWORD", "");
        post("clientes/imagenperfil", "CLAVE_API", Aplicacion.getCliente(app).getClave_api(), "IMAGEN_DATA",
                java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("src/main/res/drawable/profile.png"))),
                "DOCUMENTO", "", "IMAGEN_NAME", "perfil.png");
        // Leaving the account tab and returning makes it reload the client; the wait below ends
        // once the stored client has the new first name.
        pestana(R.id.navigation_mapa);
        pestana(R.id.navigation_other);
        esperar(() -> Aplicacion.getCliente(app).getNombres().equals("Ana"));
        pestana(R.id.navigation_mapa);
        // A second fresh account fragment builds its header from the updated client, joining first
        // and last names.
        CuentaFragment otra = (CuentaFragment) pestana(R.id.navigation_other);
        assertEquals("Ana Rojas Vega", otra.tNombreCliente.getText().toString());
        esperar(() -> otra.imageView.getDrawable() != null);

        otra.linear_micuenta.performClick();
        assertTrue(contenido() instanceof PerfilFragment);
        // Each menu entry replaces the account fragment, so the tab is reopened to reach the
        // balance entry.
        pestana(R.id.navigation_other).getView().findViewById(R.id.linear_misaldo).performClick();
        assertTrue(contenido() instanceof SaldoFragment);

        // The main screen's first poll comes before signing out, as it does for a user.
        esperar(() -> taxiserver.Consulta.conectado(server, Aplicacion.getCliente(app).getEmail()));
        CuentaFragment salir = (CuentaFragment) pestana(R.id.navigation_other);
        salir.linear_salir.performClick();
        dialogo("\u00bfDesea salir?").findViewById(R.id.bAceptar).performClick();
        // From here on, an exit call is expected to surface as a SecurityException whose message
        // names System.exit(-1), which the catch below checks.
        sinSalida();
        try {
            // A condition that never holds keeps the wait going until the sign-out path attempts
            // to exit.
            esperar(() -> false);
        } catch (SecurityException e) {
            assertEquals("System.exit(-1)", e.getMessage());
        }
        // Signing out clears the saved login password, but the account stays valid: the seeded
        // password still logs in.
        assertEquals("", Aplicacion.GetString(app, "password_login"));
        String email = Aplicacion.getCliente(app).getEmail();
        assertEquals("1", post("clientes/login", "EMAIL", email, "PASSWORD", "clave12345").getString("estado"));
    }

    @Test
    public void perfilEditarYGuardar() throws Exception {
        PerfilFragment p = (PerfilFragment) cuentaYMenu(R.id.linear_micuenta);
        // The profile opens read-only, with only the first names in tNombres.
        assertEquals("Ana María", p.tNombres.getText().toString());
        assertTrue(p.tEmail.getText().toString().endsWith("@correo.com"));
        assertTrue(!p.tNombres.isEnabled());
        p.bEditar.performClick();
        assertTrue(p.tNombres.isEnabled());
        // A five-letter password must leave an error on the field.
        p.tPassword.setText("corta");
        p.bGuardar.performClick();
        assertNotNull(p.tPassword.getError());
        p.tNombres.setText("Ana Lucía");
        p.tTelefono.setText("3201234567");
        p.tPassword.setText("nuevaclave1");
        p.bGuardar.performClick();
        dialogo("Sus datos han sido actualizados.").findViewById(R.id.bAceptar).performClick();
        // Server values are read back after the confirmation, and logging in with the new password
        // proves it was stored.
        assertEquals("Ana Lucía", refresh().getString("nombres"));
        assertEquals("3201234567", refresh().getString("telefono"));
        assertEquals("1", post("clientes/login", "EMAIL", p.tEmail.getText().toString(), "PASSWORD", "nuevaclave1").getString("estado"));
        // The locally stored client is updated too, which may lag the dialog, so this line waits
        // for it.
        esperar(() -> Aplicacion.getCliente(app).getNombres().equals("Ana Lucía"));
    }

    @Test
    public void perfilCambiarYRotarLaFoto() throws Exception {
        PerfilFragment p = (PerfilFragment) cuentaYMenu(R.id.linear_micuenta);
        // Storage permission is granted before any picture is picked.
        shadowOfApp().grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File foto = new File(app.getCacheDir(), "mi_foto.png");
        Files.copy(Paths.get("src/main/res/drawable/profile.png"), foto.toPath());
        // The provider is registered under authority fotos.prueba, which the content uri below
        // names.
        Fotos.ruta = foto.getPath();
        Robolectric.buildContentProvider(Fotos.class).create("fotos.prueba");
        File texto = new File(app.getCacheDir(), "no_es_foto.png");
        Files.write(texto.toPath(), "texto".getBytes());
        // Makes bitmap decoding fail on data that is not a real image, so the text file is
        // refused.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A missing _data column (null path) and a file that is not an image must both leave the
        // profile picture name empty.
        for (String ruta : new String[]{null, texto.getPath()}) {
            Fotos.ruta = ruta;
            p.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://fotos.prueba/1")));
        }
        assertEquals("", Aplicacion.getCliente(app).getImagen_perfil());
        Fotos.ruta = foto.getPath();
        p.imPerfil.performClick();
        // Tapping the photo opens a chooser; its result is then fed straight to onActivityResult
        // with request code 1, as if a picture had been chosen.
        Intent elegir = org.robolectric.Shadows.shadowOf(modulo).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        p.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://fotos.prueba/1")));
        // The stored name ends with _mi_foto.png, so the picked file's name is kept as a suffix.
        esperar(() -> Aplicacion.getCliente(app).getImagen_perfil().endsWith("_mi_foto.png"));
        // The uploaded bytes are fetched from imagen_path plus the stored name, to compare after
        // rotation.
        byte[] subida = leer(Aplicacion.getCliente(app).getImagen_path() + Aplicacion.getCliente(app).getImagen_perfil());
        assertTrue(subida.length > 0);
        // Rotation must change the bytes stored under the profile name; a failed read is rethrown
        // as an AssertionError.
        p.imRotate.performClick();
        esperar(() -> {
            try {
                return !Arrays.equals(subida, leer(Aplicacion.getCliente(app).getImagen_path() + Aplicacion.getCliente(app).getImagen_perfil()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNotNull(p.imPerfil.getDrawable());
    }

    @Test
    public void saldoYBonos() throws Exception {
        SaldoFragment s = (SaldoFragment) cuentaYMenu(R.id.linear_misaldo);
        // The seeded client has two bonuses, and the list is filled from a server reply, so its
        // size is awaited.
        esperar(() -> s.linear_bonos.getChildCount() == 2);
        assertEquals("$0", s.tvSaldo.getText().toString());
        assertEquals("$5,000", s.tvSaldoPromocional.getText().toString());
        // Each bonus row holds the name in child 0 and the amount in child 1; the second bonus is
        // a percentage, shown as 10%.
        LinearLayout bono = (LinearLayout) s.linear_bonos.getChildAt(0);
        assertEquals("Bono de bienvenida", ((TextView) bono.getChildAt(0)).getText().toString());
        assertEquals("$2,000", ((TextView) bono.getChildAt(1)).getText().toString());
        assertEquals("10%", ((TextView) ((LinearLayout) s.linear_bonos.getChildAt(1)).getChildAt(1)).getText().toString());
        bono.performClick();
        // Tapping a bonus shows its name and description in a dialog.
        dialogo("Bono de bienvenida\n\nDescuento de $2,000 en tu próximo viaje.");
        // The promotional balance shown as $5,000 is also stored locally as 5000.
        assertEquals(5000, Aplicacion.GetInt(app, "SaldoPromocional"));

        // A reply with balances but no bonus list must still show both amounts: 7000 as $7,000 and
        // 1500 as $1,500.
        servidorFijo(200, "{\"estado\":1,\"saldo\":7000,\"saldopromocional\":1500}", 0);
        SaldoFragment sinBonos = (SaldoFragment) cuentaYMenu(R.id.linear_misaldo);
        esperar(() -> sinBonos.tvSaldo.getText().toString().equals("$7,000"));
        assertEquals("$1,500", sinBonos.tvSaldoPromocional.getText().toString());
    }

    @Test
    public void acercaDe() throws Exception {
        // Only static texts of the about screen are checked.
        View v = cuentaYMenu(R.id.linear_acerca).getView();
        assertNotNull(ViajeTest.vista(v, "MiTaxi"));
        assertNotNull(ViajeTest.vista(v, "Versión 1.0"));
    }

    Fragment cuentaYMenu(int entrada) throws Exception {
        // Clicks an entry of the account menu, waits until it has replaced the account fragment
        // and returns the new one.
        pestana(R.id.navigation_other).getView().findViewById(entrada).performClick();
        esperar(() -> !(contenido() instanceof CuentaFragment));
        return contenido();
    }

    org.robolectric.shadows.ShadowApplication shadowOfApp() {
        return org.robolectric.Shadows.shadowOf(app);
    }

    /**
     * Reads the whole resource at url; try-with-resources closes the stream even if reading fails.
     */
    static byte[] leer(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
