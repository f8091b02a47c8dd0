/*
 * Shows a rating dialog for a trip that back presses and outside touches cannot dismiss. The
 * constructor inflates dialog_calificacion, binds its views and ties the rating bar to a word
 * label. The caller fills in the name, photo, amounts and stars through the setters and reads the
 * user's input back through the getters. The close button does nothing until the caller hands it a
 * listener through setButtonActionListener.
 */
package com.elnotia.mitaxi.mitaxi.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elnotia.mitaxi.mitaxi.R;
import com.elnotia.mitaxi.mitaxi.utils.Config;

public class CalificacionDialog extends Dialog {

    // Declaracion Datos PerfilTaxista
    TextView tvNombre ;
    TextView tBono ;
    TextView tRecargo ;
    TextView tTotal ;

    TextView tvEstrellas ;
    RatingBar ratingBar ;
    EditText etCalificacion ;
    ImageView imPerfil ;

    Button bCerrar ;


    public String getIDViaje() {
        return IDViaje;
    }

    private String IDViaje="";



    public TextView getTvNombre() {
        return tvNombre;
    }


    public RatingBar getRatingBar() {
        return ratingBar;
    }

    public TextView getTvEstrellas() {
        return tvEstrellas;
    }

    public EditText getEtCalificacion() {
        return etCalificacion;

    }

    public Button getbCerrar() {
        return bCerrar;
    }

    public ImageView getImPerfil() {
        return imPerfil;
    }

    public CalificacionDialog(@NonNull Context context) {
        super(context);
        // With cancelable off, the back key and outside touches never close the dialog.
        this.setCancelable(false);
        this.setContentView(R.layout.dialog_calificacion);


        tvNombre = this.findViewById(R.id.tvNombre) ;
        tBono = this.findViewById(R.id.tBono) ;
        tRecargo = this.findViewById(R.id.tRecargo) ;
        tTotal = this.findViewById(R.id.tTotal) ;


        tvEstrellas = this.findViewById(R.id.tvEstrellas) ;
        ratingBar = this.findViewById(R.id.ratingBar) ;
        etCalificacion = this.findViewById(R.id.etCalificacion) ;
        imPerfil = this.findViewById(R.id.imPerfil) ;
        bCerrar = this.findViewById(R.id.bCerrar) ;

        // Maps whole-star values 0 to 5 to a word label. A fractional rating such as 3.5 matches
        // no branch and leaves the previous label in place.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if(rating == 0)
                    tvEstrellas.setText("(P\u00e9simo)");
                else if(rating == 1)
                    tvEstrellas.setText("(Malo)");
                else if(rating == 2)
                    tvEstrellas.setText("(Regular)");
                else if(rating == 3)
                    tvEstrellas.setText("(Bueno)");
                else if(rating == 4)
                    tvEstrellas.setText("(Muy Bueno)");
                else if(rating == 5)
                    tvEstrellas.setText("(Excelente)");
            }
        });

        // Called after setContentView, so the window spans the screen width while its height
        // follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) ;
    }

    public void setNombre(String nombre) {

        tvNombre.setText(nombre);

    }

    /**
     * Setting the rating also fires the listener above because fromUser is not checked, so the
     * word label follows ratings set in code too.
     */
    public void setCalificacion(float calf) {
        ratingBar.setRating(calf);
    }

    public void setImagen(String imagen) {

        // Strings of ten characters or fewer count as no image and keep the current picture.
        // Longer strings are decoded by Config.StringToBitMap.
        if(imagen!=null && imagen.length()>10){
            imPerfil.setImageBitmap(Config.StringToBitMap(imagen));
        }

    }

    public void setButtonActionListener(View.OnClickListener listener){

        bCerrar.setOnClickListener(listener);

    }

    /**
     * The bonus, surcharge and total strings are shown exactly as given; no formatting is added
     * here.
     */
    public void setBono(String str){
        tBono.setText(str);
    }
    public void setRecargo(String str){
        tRecargo.setText(str);
    }
    public void setTotal(String str){
        tTotal.setText(str);
    }



}
