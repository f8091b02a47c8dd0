package com.elnotia.mitaxi.mitaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class InicioTest extends TaxiTestCase {

    @Test
    public void abrirLaAppMuestraSusBotones() {
        PrincipalActivity a = abrir(PrincipalActivity.class, null);
        for (int id : new int[]{R.id.bLogin, R.id.bRegister, R.id.tvRecordar, R.id.signinbutton, R.id.login_button}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
    }
}
