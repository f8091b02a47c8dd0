/*
 * Tests the screens before the main one: the start screen, registration, e-mail sign-in, the
 * password reminder, Google and Facebook sign-in, and the permission check. Each test opens an
 * activity with abrir, clicks its views, follows the activity it starts with siguiente, and waits
 * with esperar or dialogo. It then checks the views, the app's stored values, or the server's own
 * answers fetched with post. Accounts are made fresh through cuenta and nuevoEmail, so tests do
 * not depend on each other's data.
 */
package com.elnotia.mitaxi.mitaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;
import com.elnotia.mitaxi.mitaxi.database.Model;
import com.elnotia.mitaxi.mitaxi.views.ModuloActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class InicioTest extends TaxiTestCase {

    @Test
    public void abrirLaAppMuestraSusBotones() {
        // Opened with a null intent, the start screen must show all five sign-in controls.
        PrincipalActivity a = abrir(PrincipalActivity.class, null);
        for (int id : new int[]{R.id.bLogin, R.id.bRegister, R.id.tvRecordar, R.id.signinbutton, R.id.login_button}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
    }

    @Test
    public void entraSoloConElEmailYPasswordGuardados() throws Exception {
        ModuloActivity modulo = entrar();
        assertNotNull(modulo);
        // The API key is checked only by its length of 32 characters; the name comes from the
        // account that cuenta created inside entrar.
        assertEquals(32, Aplicacion.getCliente(app).getClave_api().length());
        assertEquals("Ana María", Aplicacion.getCliente(app).getNombres());
    }

    @Test
    public void entraSoloConGoogleOFacebookGuardados() throws Exception {
        // Runs once for tipo G and once for F, each time with a new account registered through the
        // matching route.
        for (String tipo : new String[]{"G", "F"}) {
            String email = nuevoEmail();
            post(tipo.equals("G") ? "clientes/logingoogle" : "clientes/loginfacebook", "NOMBRES", "Pedro", "APELLIDOS", "Gil",
                    "EMAIL", email, tipo.equals("G") ? "IDGOOGLE" : "IDFACEBOOK", "id-" + email);
            // Stores the sign-in locally with the same type letter and id the server got, so the
            // start screen can sign in with no input and finish on its own.
            Model.getInstancia(app).InsertarAutenticacion(email, "", "", tipo, "id-" + email);
            PrincipalActivity inicio = abrir(PrincipalActivity.class, null);
            esperar(() -> inicio.isFinishing());
            siguiente(inicio, ModuloActivity.class);
            assertEquals(email, Aplicacion.getCliente(app).getEmail());
        }
    }

    /**
     * Fills the five registration fields and clicks register, returning without waiting for the
     * answer; callers wait with dialogo or read the field errors.
     */
    RegisterActivity registro(String nombres, String apellidos, String email, String password, String telefono) {
        PrincipalActivity inicio = abrir(PrincipalActivity.class, null);
        inicio.findViewById(R.id.bRegister).performClick();
        RegisterActivity r = siguiente(inicio, RegisterActivity.class);
        ((TextView) r.findViewById(R.id.tNombres)).setText(nombres);
        ((TextView) r.findViewById(R.id.tApellidos)).setText(apellidos);
        ((TextView) r.findViewById(R.id.tEmail)).setText(email);
        ((TextView) r.findViewById(R.id.tPassword)).setText(password);
        ((TextView) r.findViewById(R.id.tTelefono)).setText(telefono);
        r.findViewById(R.id.bRegister).performClick();
        return r;
    }

    @Test
    public void registrarUnaCuenta() throws Exception {
        // Upper-case letters, a hyphen and a multi-part domain must pass validation; nanoTime
        // keeps the address new.
        String email = "laura." + System.nanoTime() + "@Correo-2.empresa.com.co";
        RegisterActivity r = registro("Laura", "Gómez", email, "secreta123", "3005551234");
        dialogo("registrada con éxito").findViewById(R.id.bAceptar).performClick();
        assertTrue(r.isFinishing());
        // Signing in on the server itself proves the account was stored with this password.
        assertEquals("1", post("clientes/login", "EMAIL", email, "PASSWORD", "secreta123").getString("estado"));
    }

    @Test
    public void registroRevisaSusCamposYElEmailRepetido() throws Exception {
        // One call with bad values: the test expects errors on the name "Al", the e-mail without
        // @, the five-letter password and the 16-digit phone, while the surname passes.
        RegisterActivity r = registro("Al", "Gómez", "no-es-email", "corta", "1234567890123456");
        for (int id : new int[]{R.id.tNombres, R.id.tEmail, R.id.tPassword, R.id.tTelefono}) {
            assertNotNull(((TextView) r.findViewById(id)).getError());
        }
        assertNull(((TextView) r.findViewById(R.id.tApellidos)).getError());
        // An address with @ but no dot after it must also be flagged.
        RegisterActivity sinPunto = registro("Laura", "Gómez", "laura@correocom", "secreta123", "");
        assertNotNull(((TextView) sinPunto.findViewById(R.id.tEmail)).getError());
        // An e-mail already registered through cuenta passes the local checks and is refused by
        // the server, which the app shows in a dialog.
        String email = cuenta("Laura", "Gómez")[0];
        registro("Laura", "Gómez", email, "secreta123", "");
        dialogo("ya se encuentra registrado");
    }

    @Test
    public void registroLlevaALaAppDeConductores() {
        RegisterActivity r = abrir(RegisterActivity.class, null);
        r.findViewById(R.id.tvConductorTaxiQuick).performClick();
        // The link must open a view intent whose data holds mitaxiconductor, not an activity of
        // this app.
        Intent i = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getData().toString().contains("mitaxiconductor"));
    }

    /**
     * Same pattern for sign-in: fill the two fields, then click bIngresar.
     */
    LoginActivity ingresar(String email, String password) {
        PrincipalActivity inicio = abrir(PrincipalActivity.class, null);
        inicio.findViewById(R.id.bLogin).performClick();
        LoginActivity l = siguiente(inicio, LoginActivity.class);
        ((EditText) l.findViewById(R.id.tEmail)).setText(email);
        ((EditText) l.findViewById(R.id.tPassword)).setText(password);
        l.findViewById(R.id.bIngresar).performClick();
        return l;
    }

    @Test
    public void ingresarConEmailYPassword() throws Exception {
        String[] c = cuenta("Sofía", "Díaz");
        LoginActivity l = ingresar(c[0], c[1]);
        // The welcome text joins the account's names and surnames; accepting it moves on to
        // ModuloActivity.
        dialogo("Bienvenido Sofía Díaz!").findViewById(R.id.bAceptar).performClick();
        siguiente(l, ModuloActivity.class);
        // A successful manual sign-in stores the credentials under email_login and password_login,
        // the keys entrar fills to skip this screen.
        assertEquals(c[0], Aplicacion.GetString(app, "email_login"));
        assertEquals(c[1], Aplicacion.GetString(app, "password_login"));
        assertEquals("Sofía", Aplicacion.getCliente(app).getNombres());
    }

    @Test
    public void ingresoRechazadoPorCamposEmailPasswordOConexionActiva() throws Exception {
        // An empty e-mail and a five-letter password are both flagged on their fields.
        LoginActivity l = ingresar("", "corta");
        assertNotNull(((EditText) l.findViewById(R.id.tEmail)).getError());
        assertNotNull(((EditText) l.findViewById(R.id.tPassword)).getError());
        String[] c = cuenta("Sofía", "Díaz");
        ingresar(nuevoEmail(), "cualquiera1");
        dialogo("no se encuentra registrado").findViewById(R.id.bAceptar).performClick();
        ingresar(c[0], "equivocada1");
        dialogo("password no es correcto").findViewById(R.id.bAceptar).performClick();
        // Reporting a position for the account on the server makes it count as connected, so a
        // third sign-in with the right password is refused and no credentials are stored.
        String clave = post("clientes/login", "EMAIL", c[0], "PASSWORD", c[1]).getString("clave_api");
        post("clientes/actualizarconexion", "CLAVE_API", clave, "ID", "0", "LATITUD", "10.41", "LONGITUD", "-75.52", "IDVIAJE", "");
        ingresar(c[0], c[1]);
        dialogo("conexion activa");
        assertFalse(Aplicacion.Contains(app, "email_login"));
    }

    @Test
    public void olvidoDeContrasena() throws Exception {
        String email = cuenta("Luis", "Mora")[0];
        PrincipalActivity inicio = abrir(PrincipalActivity.class, null);
        inicio.findViewById(R.id.tvRecordar).performClick();
        // The reminder asks for the address in an AlertDialog whose custom view is a LinearLayout
        // with the e-mail EditText as its first child.
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(alerta).getView()).getChildAt(0)).setText(email);
        alerta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog d = dialogo("solicitud de olvido de contraseña ha sido enviada");
        assertEquals(inicio, d.getOwnerActivity() == null ? inicio : d.getOwnerActivity());
        // The server keeps in recordatorios each address that a reminder was requested for.
        assertTrue(server.recordatorios.contains(email));
    }

    @Test
    public void olvidoDeContrasenaConEmailDesconocidoOSinConexion() throws Exception {
        PrincipalActivity inicio = abrir(PrincipalActivity.class, null);
        for (String mensaje : new String[]{"no se encuentra registrado", "error de conexión"}) {
            // On the second round servidorFijo answers every call with status 500 and no body, so
            // the app reports a connection error; cerrar restores the URL.
            if (mensaje.startsWith("error")) servidorFijo(500, "", 0);
            inicio.findViewById(R.id.tvRecordar).performClick();
            AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((LinearLayout) shadowOf(alerta).getView()).getChildAt(0)).setText(nuevoEmail());
            alerta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialogo(mensaje).findViewById(R.id.bAceptar).performClick();
        }
    }

    @Test
    public void ingresarConGoogle() throws Exception {
        String email = nuevoEmail();
        PrincipalActivity inicio = abrir(PrincipalActivity.class, null);
        inicio.findViewById(R.id.signinbutton).performClick();
        // Pressing the button must start an activity for result with REQUEST_CODE; the test then
        // delivers a result carrying id, email, given_name and family_name extras.
        ShadowActivity.IntentForResult pedido = shadowOf(inicio).getNextStartedActivityForResult();
        assertEquals(PrincipalActivity.REQUEST_CODE, pedido.requestCode);
        Intent cuentaGoogle = new Intent().putExtra("id", "g-" + email).putExtra("email", email)
                .putExtra("given_name", "Marta").putExtra("family_name", "Ruiz");
        shadowOf(inicio).receiveResult(pedido.intent, Activity.RESULT_OK, cuentaGoogle);
        esperar(() -> inicio.isFinishing());
        siguiente(inicio, ModuloActivity.class);
        // The stored sign-in row holds the e-mail at 0, the type letter at 3 and the account id at
        // 4.
        String[] guardada = Model.getInstancia(app).ConsultarAutenticaciones();
        assertEquals(email, guardada[0]);
        assertEquals("G", guardada[3]);
        assertEquals("g-" + email, guardada[4]);
        assertEquals("Marta", Aplicacion.getCliente(app).getNombres());
    }

    @Test
    public void ingresarConFacebook() throws Exception {
        String email = nuevoEmail();
        PrincipalActivity inicio = abrir(PrincipalActivity.class, null);
        inicio.findViewById(R.id.login_button).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(inicio).getNextStartedActivityForResult();
        // Same flow with first_name and last_name extras; the stored type letter must be F.
        Intent perfil = new Intent().putExtra("id", "f-" + email).putExtra("email", email)
                .putExtra("first_name", "Jaime").putExtra("last_name", "León");
        shadowOf(inicio).receiveResult(pedido.intent, Activity.RESULT_OK, perfil);
        esperar(() -> inicio.isFinishing());
        siguiente(inicio, ModuloActivity.class);
        String[] guardada = Model.getInstancia(app).ConsultarAutenticaciones();
        assertEquals("F", guardada[3]);
        assertEquals("f-" + email, guardada[4]);
        assertEquals("Jaime", Aplicacion.getCliente(app).getNombres());
    }

    @Test
    public void permisosHastaLaPantallaPrincipal() throws Exception {
        ModuloActivity sinPermisos = entrar();
        // Without granted permissions, ModuloActivity closes itself and opens PermisosActivity,
        // whose location icon shows the bad drawable.
        assertTrue(sinPermisos.isFinishing());
        PermisosActivity p = siguiente(sinPermisos, PermisosActivity.class);
        assertEquals(R.drawable.bad, shadowOf(((ImageView) p.findViewById(R.id.imUbicacion)).getBackground()).getCreatedFromResId());
        p.findViewById(R.id.bValidar).performClick();
        assertEquals(PermisosActivity.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(p).getLastRequestedPermission().requestCode);
        // With only coarse location granted, Validar still asks again with the same request code.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        p.findViewById(R.id.bValidar).performClick();
        assertEquals(PermisosActivity.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(p).getLastRequestedPermission().requestCode);
        permitirTodo();
        // The test delivers the permission answer itself; once every permission is granted, all
        // four icons switch to good and Validar reaches ModuloActivity.
        p.onRequestPermissionsResult(PermisosActivity.MY_PERMISSIONS_REQUEST_LOCATION,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        for (int id : new int[]{R.id.imUbicacion, R.id.imLlamadas, R.id.imVibrador, R.id.imInternet}) {
            assertEquals(R.drawable.good, shadowOf(((ImageView) p.findViewById(id)).getBackground()).getCreatedFromResId());
        }
        p.findViewById(R.id.bValidar).performClick();
        siguiente(p, ModuloActivity.class);
    }
}
