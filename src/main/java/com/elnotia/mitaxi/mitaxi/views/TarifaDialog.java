/*
 * Lets the user pick a fare around a base value. The caller seeds the base with establecerTarifas,
 * and then each seek bar position shifts that base in steps of 500. Each change is written to the
 * public tarifa_final and shown with a dollar sign. The buttons do nothing by themselves: the
 * caller attaches listeners that read tarifa_final and close the dialog.
 */
package com.elnotia.mitaxi.mitaxi.views;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.R;

import java.text.DecimalFormat;

public class TarifaDialog extends Dialog {
    Button bAceptar, bCancelar;
    TextView tvTarifa, tvTarifaInferior, tvTarifaSuperior, tvMensaje;
    SeekBar sTarifario;
    /**
     * tarifa is the base that the seek bar offsets, and the two bounds feed only the range labels.
     */
    int tarifa, tarifaSuperior, tarifaInferior;
    /**
     * Read by the caller as the chosen fare; it is reset to the base by establecerTarifas and
     * overwritten on each bar move.
     */
    public int tarifa_final = 0;

    public TarifaDialog(@NonNull Context context) {
        super(context);

        // Back presses and outside taps cannot dismiss it, so the button listeners must close the
        // dialog.
        setCancelable(false);

        setContentView(R.layout.dialog_tarifa);

        bAceptar = findViewById(R.id.bAceptar);
        bCancelar = findViewById(R.id.bCancelar);
        tvMensaje = findViewById(R.id.tvMensaje);

        tvTarifa = findViewById(R.id.tvTarifa);
        tvTarifaInferior = findViewById(R.id.tvTarifaInferior);
        tvTarifaSuperior = findViewById(R.id.tvTarifaSuperior);

        sTarifario = findViewById(R.id.sTarifario);

        sTarifario.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Grouping uses the default locale's symbols, so 12500 shows as 12,500 where the
                // comma is the separator.
                DecimalFormat formato = new DecimalFormat("###,###.##");
                // Each step of the bar moves the fare by 500, with step 5 being the base fare
                switch(progress) {
                    // Example: with base 8000, position 2 gives 8000 - 1500 = 6500.
                    case 0:
                        tarifa_final = tarifa - 2500;
                        break;
                    case 1:
                        tarifa_final = tarifa - 2000;
                        break;
                    case 2:
                        tarifa_final = tarifa - 1500;
                        break;
                    case 3:
                        tarifa_final = tarifa - 1000;
                        break;
                    case 4:
                        tarifa_final = tarifa - 500;
                        break;
                    case 5:
                        tarifa_final = tarifa;
                        break;
                    case 6:
                        tarifa_final = tarifa + 500;
                        break;
                    case 7:
                        tarifa_final = tarifa + 1000;
                        break;
                    case 8:
                        tarifa_final = tarifa + 1500;
                        break;
                    case 9:
                        tarifa_final = tarifa + 2000;
                        break;
                    case 10:
                        tarifa_final = tarifa + 2500;
                        break;
                }
                // A progress outside 0 to 10 matches no case, so the label shows the previous
                // tarifa_final again.
                tvTarifa.setText("$" + formato.format(tarifa_final));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Applied after setContentView so the window spans the full width and wraps its content
        // height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * This must run before the bar is moved, or the offsets apply to a base of 0; a base of zero
     * becomes 10000. The thumb is not repositioned, so the label can show the base while the thumb
     * sits elsewhere.
     */
    public void establecerTarifas(int tarifa) {
        if (tarifa == 0) {
            tarifa = 10000;
        }
        this.tarifa = tarifa;
        tarifa_final = tarifa;
        // Example: base 8000 gives labels 5500 and 10500, the values at positions 0 and 10.
        tarifaInferior = tarifa - 2500;
        tarifaSuperior = tarifa + 2500;

        DecimalFormat formato = new DecimalFormat("###,###.##");

        tvTarifa.setText("$" + formato.format(this.tarifa));
        tvTarifaInferior.setText("$" + formato.format(tarifaInferior));
        tvTarifaSuperior.setText("$" + formato.format(tarifaSuperior));
    }

    public void setMensaje(String s) {
        tvMensaje.setText(s);
    }

    /**
     * This replaces any earlier listener, and the dialog is not dismissed unless the listener does
     * it.
     */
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

    public void setBCancelarVisible (boolean show) {
        bCancelar.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
