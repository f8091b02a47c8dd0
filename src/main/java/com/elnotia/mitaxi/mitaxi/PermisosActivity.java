/*
 * Shows a status icon for each of the location, phone-call, internet and vibration permissions,
 * and opens ModuloActivity once all four are granted. refrescamosPermisos checks each permission,
 * sets a good or bad background and raises the matching flag. The button either proceeds when
 * every flag is true or calls validarPermisos. validarPermisos requests only the first missing
 * permission, in the order location, calls, vibration, internet. A granted result refreshes the
 * icons and flags, so each button press advances one step through that chain.
 */
package com.elnotia.mitaxi.mitaxi;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.elnotia.mitaxi.mitaxi.views.ModuloActivity;

public class PermisosActivity extends AppCompatActivity implements View.OnClickListener {
    Button bValidar;
    ImageView imInternet,imVibrador,imLlamadas,imUbicacion;
    boolean internet=false,vibrador=false,llamadas=false,ubicacion=false;
    /**
     * Request codes tag each request, though onRequestPermissionsResult does not inspect them.
     */
    public static final int MY_PERMISSIONS_VIBRATE = 97;
    public static final int MY_PERMISSIONS_CALL_ACTION = 98;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    public static final int MY_PERMISSIONS_INTERNET = 96;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Phone..
        setContentView(R.layout.activity_permisos);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        
        bValidar = findViewById(R.id.bValidar);
        imInternet = findViewById(R.id.imInternet);
        imVibrador = findViewById(R.id.imVibrador);
        imLlamadas = findViewById(R.id.imLlamadas);
        imUbicacion = findViewById(R.id.imUbicacion);
        refrescamosPermisos();
        bValidar.setOnClickListener(this);
    }
    
    /**
     * Flags are only ever set to true here; a permission found missing leaves its flag as it was.
     */
    public void refrescamosPermisos(){
        // Location counts as granted only when both fine and coarse access are held.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            imUbicacion.setBackgroundResource(R.drawable.good);
            ubicacion = true;
        }else {
            imUbicacion.setBackgroundResource(R.drawable.bad);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

            imLlamadas.setBackgroundResource(R.drawable.good);
            llamadas = true;
        }else {
            imLlamadas.setBackgroundResource(R.drawable.bad);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {

            imInternet.setBackgroundResource(R.drawable.good);
            internet = true;
        }else {
            imInternet.setBackgroundResource(R.drawable.bad);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            imVibrador.setBackgroundResource(R.drawable.good);
            vibrador = true;

        }else {
            imVibrador.setBackgroundResource(R.drawable.bad);
        }
    }
    
    public void validarPermisos(){

        
        // Both location permissions are requested together under one code, ahead of any other
        // missing permission.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // No tenemos el permiso, se debe solicitar.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // requestPermissions exists from API 23 (M), so on older versions this branch
                // requests nothing.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }


        }else{
            // The nested else chain means at most one request is made per call.
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                            MY_PERMISSIONS_CALL_ACTION);
                }

            }else{
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {

                    // No tenemos el permiso, se debe solicitar.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        requestPermissions(new String[]{Manifest.permission.VIBRATE},
                                MY_PERMISSIONS_VIBRATE);
                    }

                }else{
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {

                        // No tenemos el permiso, se debe solicitar.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                            requestPermissions(new String[]{Manifest.permission.INTERNET},
                                    MY_PERMISSIONS_INTERNET);
                        }

                    }
                }

            }

        }
        
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; for the location request that is the fine-location
        // entry. Refreshing updates the flags, but the user must press the button again to
        // continue.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // El permiso fue concedido
            refrescamosPermisos();
        }
    }
    @Override
    public void onClick(View v) {
        
        // All four flags must be true; otherwise the next missing permission is requested.
        if(ubicacion&&llamadas&&vibrador&&internet){
            Intent intent=new Intent(getApplicationContext(), ModuloActivity.class);
            // finish before startActivity still launches ModuloActivity, and it keeps this screen
            // out of the back stack.
            finish();
            startActivity(intent);
        }else{
            validarPermisos();
        }
    }
}
