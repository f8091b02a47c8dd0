/*
 * Registers itself as a location listener with both providers on the first start, then copies each
 * fix into app storage until the service is destroyed.
 */
package com.elnotia.mitaxi.mitaxi.process;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;

/**
 * Location service started by ModuloActivity. Every fix of the device is stored as GPS_LATITUD
 * and GPS_LONGITUD, which the main screen and the map read.
 */
public class SincronizadorService extends Service implements LocationListener {

    /**
     * Null until the first onStartCommand; once it is non-null, updates have already been
     * requested.
     */
    LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later startService calls come here again; the null check keeps them from registering the
        // listener a second time.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                // Both providers report to this same listener, each at most about once a second
                // and with no minimum distance, so the stored position is whichever fix arrived
                // last. A failure is printed and the service stays started.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
            } catch (SecurityException | IllegalArgumentException e) {
                System.out.println("SincronizadorService:" + e);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance starts with a null locationManager, so it registers again.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        Aplicacion.Put(getApplicationContext(), "GPS_LATITUD", location.getLatitude());
        Aplicacion.Put(getApplicationContext(), "GPS_LONGITUD", location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
