package com.elnotia.mitaxi.mitaxi.process;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;

import com.elnotia.mitaxi.mitaxi.beans.Aplicacion;
import com.elnotia.mitaxi.mitaxi.beans.Conexion;

/**
 * Started when the fare is confirmed. While the request waits for a driver it keeps
 * ESPERANDO_CONDUCTOR set and watches the stored trip state each second; on "A" it marks the trip
 * accepted and vibrates once. It stops when the trip is accepted, the wait is cleared or the trip
 * id is removed.
 */
public class SolicitarService extends Service implements Runnable {

    Conexion AppConexion = Conexion.getInstancia();
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppConexion.ESPERANDO_CONDUCTOR = true;
        handler.removeCallbacks(this);
        handler.postDelayed(this, 1000);
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        if (!AppConexion.ESPERANDO_CONDUCTOR
                || Aplicacion.GetString(this, Aplicacion.APP_VAR_ID_VIAJE).equals("")) {
            stopSelf();
        } else if (Aplicacion.GetString(this, Aplicacion.APP_VAR_ESTADO_VIAJE).equals("A")) {
            AppConexion.ESPERANDO_CONDUCTOR = false;
            AppConexion.VIAJE_ACEPTADO = true;
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(500);
            }
            stopSelf();
        } else {
            handler.postDelayed(this, 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
