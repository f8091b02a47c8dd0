/*
 * Shows a confirmation dialog with a message and two buttons. The caller sets the button text, the
 * click handling and the cancel button's visibility; each setter only forwards to its view.
 */
package com.elnotia.mitaxi.mitaxi.views;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.R;

public class TaxiDialog extends Dialog {

    Button bAceptar, bCancelar;
    TextView tvMensaje;

    public TaxiDialog(@NonNull Context context) {
        super(context);

        // With cancelling off, the dialog can only close through what the button listeners do.
        setCancelable(false);

        setContentView(R.layout.customedialog);

        bAceptar = findViewById(R.id.bAceptar);
        bCancelar = findViewById(R.id.bCancelar);
        tvMensaje = findViewById(R.id.tvMensaje);

        // Applied after setContentView so the window spans the full width and wraps its content
        // height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setMensaje(String s) {
        tvMensaje.setText(s);
    }

    public void setAceptarClickListener(View.OnClickListener listener) {
        bAceptar.setOnClickListener(listener);
    }

    public void setTextAceptar(String s) {
        bAceptar.setText(s);
    }

    public void setTextCancelar(String s) {
        bCancelar.setText(s);
    }

    public void setCancelarClickListener(View.OnClickListener listener) {
        bCancelar.setOnClickListener(listener);
    }

    /**
     * GONE frees the button's layout space instead of only hiding it.
     */
    public void setBCancelarVisible(boolean visible) {
        bCancelar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
