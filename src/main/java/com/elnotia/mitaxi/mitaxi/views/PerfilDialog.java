/*
 * Shows a profile card that the user cannot cancel by touching outside or with back: name, trip
 * count, ratings text, a star rating and a picture. The caller creates it, fills it through the
 * setters, then shows it; only the close button dismisses it.
 */
package com.elnotia.mitaxi.mitaxi.views;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.R;
import com.elnotia.mitaxi.mitaxi.utils.Config;

public class PerfilDialog extends Dialog {
    Button bCerrar;
    TextView tvNombre,tvRecorridos,tvCalificaciones;
    RatingBar ratingBar;
    ImageView imPerfil;
    public PerfilDialog(@NonNull Context context) {
        super(context);
        setCancelable(false);
        setContentView(R.layout.dialog_perfil);
        bCerrar = findViewById(R.id.bCerrar);
        tvNombre = findViewById(R.id.tvNombre);
        tvRecorridos = findViewById(R.id.tvRecorridos);
        tvCalificaciones = findViewById(R.id.tvCalificaciones);
        ratingBar = findViewById(R.id.ratingBar);
        imPerfil = findViewById(R.id.imPerfil);
        bCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PerfilDialog.super.dismiss();
            }
        });
        // The width is set after setContentView so the dialog fills the screen's width while its
        // height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setNombre(String string){
        tvNombre.setText(string);
    }
    public void setRecorrido(String string){
        tvRecorridos.setText(string);
    }
    public void setCalificaciones(String string){
        tvCalificaciones.setText(string);
    }
    public void setCalificacion(float value){
        ratingBar.setRating(value);
    }

    public void setImagen(String imagen){ //BitMap
        // Null strings and strings of 10 characters or fewer are ignored, which keeps the layout's
        // default picture; longer ones are turned into a bitmap by Config.StringToBitMap.
        if(imagen != null && imagen.length() > 10){
            imPerfil.setImageBitmap(Config.StringToBitMap(imagen));
        }
    }
}
